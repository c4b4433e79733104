/*
 * Shows one dating-style profile: it loads an Event by the id passed in the intent, then fills the
 * cover, name line, location, description and avatar from it, along with two groups of answer
 * fields and a grid of story items. initData is the entry point, on create and on each
 * pull-to-refresh. After the event request succeeds it stores profileEvent, which getProfileData,
 * basicProfileData, loadStories and every click listener read. Network replies arrive in callbacks
 * and post their view changes through runOnUiThread. The like, super-like and dislike buttons each
 * send a type-71 chat to the configured likeId, and share builds a ShareEntry from a
 * server-created share item.
 */
package com.garmeren.module.cupid.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.common.location.GeocoderProxy;
import com.garmeren.android.common.location.GpsLocation;
import com.garmeren.android.common.location.SearchAddressCallback;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.ChatListCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.cupid.holder.ItemStoryViewHolder;
import com.garmeren.module.cupid.util.DataUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class CupidProfileDetailActivity extends DefaultActivity {

    private TextView userEducation;
    private TextView userJob;
    private TextView userFace;
    private TextView userAddress;
    private TextView userLanguage;
    private TextView userSports;
    private TextView userMusic;
    private TextView userFood;
    private TextView userMovies;
    private TextView userAuthor;
    private TextView userOutgoing;
    private TextView userName;
    private TextView userDescription;
    private ImageView ivUserIcon;
    private ImageView ivEventCover;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Read from the "PROFILE_ID" intent extra in onCreate; it is 0 when the extra is absent.
     */
    private long profileId;
    /**
     * Set only once the event request in initData succeeds (ret == 1); every later request and
     * every click handler reads its id, account id and fields.
     */
    private Event profileEvent;
    private TextView dislikeBtn, likeBtn, shareBtn,superLike;
    private CardView rlLayout;
    private RecyclerView rcyStoryList;
    private TextView storyTitle;
    /**
     * Backing list of the story grid: StoryAdapter reads its size and items, and both appendData
     * overloads change it.
     */
    List<Chat> chats = new ArrayList<>();
    /**
     * Filled with the same story chats as chats by appendData(List), and handed to every
     * ItemStoryViewHolder the adapter creates.
     */
    List<Chat> datas = new ArrayList<>();

    /**
     * Replaced by a new instance on every successful initData, so it is null until the first event
     * load finishes.
     */
    private StoryAdapter adapter;

    /**
     * Registers on the EventBus before loading; onDestroy undoes this, so the two calls must stay
     * paired.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cupid_profile);
        EventBus.getBus().register(this);
        // getLongExtra returns the default 0 when the caller put no id under this key.
        profileId = getIntent().getLongExtra("PROFILE_ID", 0);
        init();
    }

    /**
     * Views must be looked up first, because both initData's callbacks and the listeners
     * dereference the fields that initVieW assigns.
     */
    private void init() {
        initVieW();
        initData();
        initListener();
    }

    /**
     * Runs on create and on every swipe refresh. A successful reply triggers getProfileData and
     * the story load. A failed one only stops the spinner and puts the "nothing" string in all ten
     * answer fields.
     */
    private void initData() {
        EventProxy.getInstance().getEvent(profileId, true, new EventCallback() {
            @Override
            public void callback(Event event) {
                // ret == 1 is the only value treated as success here; every other value takes the
                // placeholder branch.
                if (ret == 1) {
                    profileEvent = event;
                    // Started before the UI runnable, so the answer fields can be filled by their
                    // own later callbacks in any order relative to basicProfileData.
                    getProfileData();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mSwipeRefreshLayout.setRefreshing(false);
                            //基本信息
                            basicProfileData();
                            // Three-column vertical grid; a new layout manager and adapter are
                            // attached on each refresh instead of reusing the old ones.
                            GridLayoutManager mLayoutManager = new GridLayoutManager(CupidProfileDetailActivity.this, 3, GridLayoutManager.VERTICAL, false);
                            rcyStoryList.setLayoutManager(mLayoutManager);
                            adapter = new StoryAdapter();
                            rcyStoryList.setAdapter(adapter);
                            adapter.appendData(chats);
                            // Passes true for the cache flag that loadStories forwards to the
                            // command call.
                            loadStories(true);
                        }
                    });
                } else {
                    // The ten answer fields are reset here; name, address, cover and avatar are
                    // left as they were.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mSwipeRefreshLayout.setRefreshing(false);
                            userJob.setText(getString(R.string.info_nothing));
                            userEducation.setText(getString(R.string.info_nothing));
                            userFace.setText(getString(R.string.info_nothing));
                            userLanguage.setText(getString(R.string.info_nothing));
                            userSports.setText(getString(R.string.info_nothing));
                            userMusic.setText(getString(R.string.info_nothing));
                            userFood.setText(getString(R.string.info_nothing));
                            userMovies.setText(getString(R.string.info_nothing));
                            userAuthor.setText(getString(R.string.info_nothing));
                            userOutgoing.setText(getString(R.string.info_nothing));
                        }
                    });
                }
            }
        });

    }


    private void loadStories(boolean cache) {
        EventProxy.getInstance().command(profileEvent.getId(), ":@" + profileEvent.getAccountId(), null, null, cache, new CommandCallback() {
            @Override
            public void callback() {
                if (ret == 1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // An empty chats list hides both the grid and its title, so the
                            // section takes no space; any other size shows them.
                            if (chats.size() == 0) {
                                rcyStoryList.setVisibility(View.GONE);
                                storyTitle.setVisibility(View.GONE);
                            } else {
                                rcyStoryList.setVisibility(View.VISIBLE);
                                storyTitle.setVisibility(View.VISIBLE);
                                adapter.appendData(chats);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Fetches the event's chats and looks for TYPE_CUPID entries. The chat with PhotoID 1 feeds
     * job, education, face and language, and the chat with PhotoID 2 feeds sports, music, food,
     * movies, author and outgoing. Inside each group, a comment's own PhotoID picks the field it
     * fills. An empty reply or a non-1 ret leaves the fields untouched.
     */
    private void getProfileData() {
        ChatProxy.getInstance().getList(profileEvent.getId(), null, null, true, new ChatListCallback() {
            @Override
            public void callback(List<Chat> chats) {
                if (ret == 1) {
                    if (chats.size() != 0) {
                        for (int i = 0; i < chats.size(); i++) {
                            // Other chat types are skipped; a TYPE_CUPID chat with a PhotoID other
                            // than 1 or 2 also starts no comment request.
                            if (chats.get(i).Type == Chat.TYPE_CUPID) {
                                if (chats.get(i).PhotoID == 1) {
                                    // One comment request per matching chat, scoped by the event
                                    // id, that chat's id and Comment.TYPE_CHAT.
                                    CommentProxy.getInstance().getList(profileEvent.getId(), chats.get(i).getId(), Comment.TYPE_CHAT, null, true, 10, 1, new CommentListCallback() {
                                        @Override
                                        public void callback(final List<Comment> comments) {
                                            // Both a failed request and an empty comment list fall
                                            // through to the else branch, which writes the
                                            // "nothing" string into all four fields of this group.
                                            if (ret == 1 && comments.size() != 0) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // A comment with PhotoID 3 fills userFace, for
                                                        // example. A blank Message shows the "nothing"
                                                        // string instead of an empty field. Ids outside 1 to
                                                        // 4 are ignored, and if two comments share an id,
                                                        // the later one in the list wins.
                                                        for (int m = 0; m < comments.size(); m++) {
                                                            if (comments.get(m).PhotoID == 1) {
                                                                userJob.setText(TextUtils.isEmpty(comments.get(m).Message) ? getString(R.string.info_nothing) : comments.get(m).Message);
                                                            } else if (comments.get(m).PhotoID == 2) {
                                                                userEducation.setText(TextUtils.isEmpty(comments.get(m).Message) ? getString(R.string.info_nothing) : comments.get(m).Message);
                                                            } else if (comments.get(m).PhotoID == 3) {
                                                                userFace.setText(TextUtils.isEmpty(comments.get(m).Message) ? getString(R.string.info_nothing) : comments.get(m).Message);
                                                            } else if (comments.get(m).PhotoID == 4) {
                                                                userLanguage.setText(TextUtils.isEmpty(comments.get(m).Message) ? getString(R.string.info_nothing) : comments.get(m).Message);
                                                            }
                                                        }
                                                    }
                                                });
                                            } else {
                                                // Fields this group never received keep whatever
                                                // text they had; only this failure path resets all
                                                // four at once.
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        userJob.setText(getString(R.string.info_nothing));
                                                        userEducation.setText(getString(R.string.info_nothing));
                                                        userFace.setText(getString(R.string.info_nothing));
                                                        userLanguage.setText(getString(R.string.info_nothing));
                                                    }
                                                });
                                            }

                                        }
                                    });

                                } else if (chats.get(i).PhotoID == 2) {
                                    // Same request shape as the first group, but for the PhotoID 2
                                    // chat, whose comments map to the six interest fields.
                                    CommentProxy.getInstance().getList(profileEvent.getId(), chats.get(i).getId(), Comment.TYPE_CHAT, null, true, 10, 1, new CommentListCallback() {
                                        @Override
                                        public void callback(final List<Comment> comments) {
                                            if (ret == 1 && comments.size() != 0) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Maps comment PhotoID 1 to 6 onto sports, music,
                                                        // food, movies, author and outgoing in that order.
                                                        // Blank messages become the "nothing" string, and
                                                        // other ids are skipped.
                                                        for (int m = 0; m < comments.size(); m++) {
                                                            if (comments.get(m).PhotoID == 1) {
                                                                userSports.setText(TextUtils.isEmpty(comments.get(m).Message) ? getString(R.string.info_nothing) : comments.get(m).Message);
                                                            } else if (comments.get(m).PhotoID == 2) {
                                                                userMusic.setText(TextUtils.isEmpty(comments.get(m).Message) ? getString(R.string.info_nothing) : comments.get(m).Message);
                                                            } else if (comments.get(m).PhotoID == 3) {
                                                                userFood.setText(TextUtils.isEmpty(comments.get(m).Message) ? getString(R.string.info_nothing) : comments.get(m).Message);
                                                            } else if (comments.get(m).PhotoID == 4) {
                                                                userMovies.setText(TextUtils.isEmpty(comments.get(m).Message) ? getString(R.string.info_nothing) : comments.get(m).Message);
                                                            } else if (comments.get(m).PhotoID == 5) {
                                                                userAuthor.setText(TextUtils.isEmpty(comments.get(m).Message) ? getString(R.string.info_nothing) : comments.get(m).Message);
                                                            } else if (comments.get(m).PhotoID == 6) {
                                                                userOutgoing.setText(TextUtils.isEmpty(comments.get(m).Message) ? getString(R.string.info_nothing) : comments.get(m).Message);
                                                            }
                                                        }
                                                    }
                                                });
                                            } else {
                                                // Clears all six interest fields together when the
                                                // request fails or returns no comments.
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        userSports.setText(getString(R.string.info_nothing));
                                                        userMusic.setText(getString(R.string.info_nothing));
                                                        userFood.setText(getString(R.string.info_nothing));
                                                        userMovies.setText(getString(R.string.info_nothing));
                                                        userAuthor.setText(getString(R.string.info_nothing));
                                                        userOutgoing.setText(getString(R.string.info_nothing));
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }
                }

            }
        });
    }

    /**
     * Fills everything that comes straight from profileEvent. It must run on the UI thread after
     * profileEvent is set, which initData's runnable guarantees. Only the address lookup goes back
     * to the network.
     */
    private void basicProfileData() {
        //封面
        if (!TextUtils.isEmpty(profileEvent.CoverUrl)) {
            // The cover URL is signed before loading and centre-cropped to the screen width by the
            // cover view's layout height, so the view must have a fixed layout height here.
            Picasso.with(this).load(TransferMgr.signUrl(profileEvent.CoverUrl))
                    .centerCrop().resize(SystemUtil.getScreenWidth(CupidProfileDetailActivity.this), ivEventCover.getLayoutParams().height).into(ivEventCover);
        } else {
            // With no cover URL, FaceLoader draws the account's face at screen width, using the
            // short name built from first and last name and a colour derived from the account id.
            FaceLoader.load(this, profileEvent.AccountID, Util.getShortName(profileEvent.FirstName, profileEvent.LastName), Util.getBackgroundColor(profileEvent.AccountID), SystemUtil.getScreenWidth(CupidProfileDetailActivity.this), ivEventCover);
        }
        //用户名
        setActionBarTitle(TextUtils.isEmpty(profileEvent.getAccountName()) ? getString(R.string.user_basic_info) : profileEvent.getAccountName());
        //坐标
        if (Util.validateLocation(profileEvent.getLat(), profileEvent.getLng())) {
            // Reverse-geocodes only coordinates that Util.validateLocation accepts; the callback
            // posts to the UI thread because the address view is changed there.
            GeocoderProxy geocoderProxy = new GeocoderProxy(this);
            geocoderProxy.searchAddressByGeo(profileEvent.getLat(), profileEvent.getLng(), new SearchAddressCallback() {
                @Override
                public void callback(final boolean found, final GpsLocation gpsLocation) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A lookup that fails, or that succeeds with an empty address, shows
                            // the same unknow_planet string as invalid coordinates.
                            if (found) {
                                userAddress.setText(TextUtils.isEmpty(gpsLocation.address) ? getString(R.string.unknow_planet) : gpsLocation.address);
                            } else {
                                userAddress.setText(getString(R.string.unknow_planet));
                            }
                        }
                    });
                }
            });
        } else {
            // Invalid coordinates skip the lookup entirely and show the placeholder at once.
            userAddress.setText(getString(R.string.unknow_planet));
        }
        //描述
        userDescription.setText(profileEvent.Description);
        // 头像
        FaceLoader.load(this, profileEvent.AccountID, Util.getShortName(profileEvent.FirstName, profileEvent.LastName), Util.getBackgroundColor(profileEvent.AccountID), ivUserIcon.getLayoutParams().width, ivUserIcon);
        // Builds the name line from up to three parts joined by " , ". For example, name "Sam"
        // with Rank 3 and FromID 0 gives "Sam , 3". With a FromID above 0 as well, the ethnicity
        // text from DataUtils is appended as a third part. Non-positive values drop their part.
        if (profileEvent.FromID > 0) {
            String ethnicity = DataUtils.getEthnicity(profileEvent.FromID.intValue(), this);
            // A Rank of 0 or below is left out of the line instead of being printed.
            if (profileEvent.Rank > 0) {
                userName.setText(profileEvent.getAccountName() + " , " + profileEvent.Rank + " , " + ethnicity);
            } else {
                userName.setText(profileEvent.getAccountName() + " , " + ethnicity);
            }
        } else {
            if (profileEvent.Rank > 0) {
                userName.setText(profileEvent.getAccountName() + " , " + profileEvent.Rank);
            } else {
                userName.setText(profileEvent.getAccountName());
            }
        }
    }

    /**
     * Binds every view field from activity_cupid_profile; it has to run before any other method
     * here touches those fields.
     */
    private void initVieW() {
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_pull_down_view);
        userName = (TextView) findViewById(R.id.user_name);
        userAddress = (TextView) findViewById(R.id.user_address);
        userDescription = (TextView) findViewById(R.id.user_description);
        ivUserIcon = (ImageView) findViewById(R.id.iv_user_icon);
        ivEventCover = (ImageView) findViewById(R.id.iv_event_cover);
        rcyStoryList = (RecyclerView) findViewById(R.id.rcy_story_list);
        storyTitle = (TextView) findViewById(R.id.story_title);
        userJob = (TextView) findViewById(R.id.user_job);
        userEducation = (TextView) findViewById(R.id.user_education);
        userFace = (TextView) findViewById(R.id.user_face);
        userLanguage = (TextView) findViewById(R.id.user_language);
        userSports = (TextView) findViewById(R.id.user_sports);
        userMusic = (TextView) findViewById(R.id.user_music);
        userFood = (TextView) findViewById(R.id.user_food);
        userMovies = (TextView) findViewById(R.id.user_movies);
        userAuthor = (TextView) findViewById(R.id.user_author);
        userOutgoing = (TextView) findViewById(R.id.user_outgoing);
        dislikeBtn = (TextView) findViewById(R.id.dislike_btn);
        likeBtn = (TextView) findViewById(R.id.like_btn);
        superLike = (TextView) findViewById(R.id.superlike_btn);
        shareBtn = (TextView) findViewById(R.id.share_btn);
        rlLayout = (CardView) findViewById(R.id.rl_layout);
    }

    /**
     * Wires the refresh gesture and every click handler. Each handler reads profileEvent when it
     * fires, so the handlers act on whichever event the latest successful load stored.
     */
    private void initListener() {
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh reruns the whole load, including a new adapter and story request, rather
                // than a partial update.
                initData();
            }
        });
        //头像onClick
        ivUserIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Math.abs turns a negative account id into a positive one before opening the
                // profile, e.g. -42 opens profile 42.
                ActivityHelper.goProfile(v.getContext(), Math.abs(profileEvent.getAccountId()));
            }
        });
        //不喜欢
        dislikeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The three reaction buttons do nothing while AppConfiguration's likeId is 0 or
                // below, because the chat is posted to that id.
                if (AppConfiguration.get().likeId > 0) {
                    List<NameValue> params = NameValue.list();
                    // The message prefix marks the reaction: ":-" here, ":!" for super like and
                    // ":+" for like, each followed by the target account id.
                    params.add(new NameValue("message", ":-" + profileEvent.getAccountId()));

                    // All three reactions share type 71 and the "to" account id; subtype is 2
                    // here, 1 for super like and 0 for like.
                    params.add(new NameValue("type", 71));
                    params.add(new NameValue("subtype", 2));
                    params.add(new NameValue("to", profileEvent.getAccountId()));
                    ChatProxy.getInstance().chatApi(AppConfiguration.get().likeId, null, params, new ChatCallback() {
                        @Override
                        public void callback(Chat chat, List<Comment> comments) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The button turns gray as soon as the callback runs; the
                                    // callback does not check ret before changing the colour.
                                    dislikeBtn.setTextColor(Color.GRAY);
                                }
                            });
                        }
                    });
                }
            }
        });
        //super like
        superLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppConfiguration.get().likeId > 0) {
                    List<NameValue> params = NameValue.list();
                    // Same request as dislike but with ":!" and subtype 1, so the server can tell
                    // the reactions apart by both fields.
                    params.add(new NameValue("message", ":!" + profileEvent.getAccountId()));

                    params.add(new NameValue("type", 71));
                    params.add(new NameValue("subtype", 1));
                    params.add(new NameValue("to", profileEvent.getAccountId()));
                    ChatProxy.getInstance().chatApi(AppConfiguration.get().likeId, null, params, new ChatCallback() {
                        @Override
                        public void callback(Chat chat, List<Comment> comments) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    superLike.setTextColor(Color.GRAY);
                                }
                            });
                        }
                    });
                }
            }
        });
        //喜欢
        likeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppConfiguration.get().likeId > 0) {
                    List<NameValue> params = NameValue.list();
                    // Like uses ":+" and subtype 0; apart from those two values and the button it
                    // greys, it matches the other two reactions.
                    params.add(new NameValue("message", ":+" + profileEvent.getAccountId()));
                    params.add(new NameValue("type", 71));
                    params.add(new NameValue("subtype", 0));
                    params.add(new NameValue("to", profileEvent.getAccountId()));
                    ChatProxy.getInstance().chatApi(AppConfiguration.get().likeId, null, params, new ChatCallback() {
                        @Override
                        public void callback(Chat chat, List<Comment> comments) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    likeBtn.setTextColor(Color.GRAY);
                                }
                            });
                        }
                    });
                }
            }
        });
        //分享
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the server to create an event share item. The share sheet opens only after
                // it returns ret == 1 with a non-null entry, so no dialog appears on failure.
                ChatProxy.getInstance().newShareItem(Event.EVENT_SHARE, profileEvent.ID,
                        profileEvent.getAccountName(), profileEvent.getContent(), Chat.SUBTYPE_LINK_EVENT, new ChatCallback() {
                            @Override
                            public void callback(Chat entry, List<Comment> responses) {
                                // The ShareEntry takes its title from the returned entry's account
                                // name plus the app name, its URL from the entry, and its avatar
                                // from the signed head-icon URL, or null when FaceLoader has none.
                                if (ret == 1 && entry != null) {
                                    final ShareEntry shareEntry = new ShareEntry(5,
                                            entry.getAccountName() + " is live on " + getResources().getString(R.string.app_name),
                                            TextUtils.isEmpty(profileEvent.getAccountName()) ? profileEvent.getContent() : profileEvent.getContent(),
                                            entry.getShareUrl(),
                                            "",
                                            entry.getAccountName(),
                                            TextUtils.isEmpty(FaceLoader.getHeadIconUrl(profileEvent.AccountID)) ? null : TransferMgr.signUrl(FaceLoader.getHeadIconUrl(profileEvent.AccountID)));
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // sendShare is posted to the UI thread because the
                                            // ShareEntry is built inside the network callback.
                                            ShareHelper.sendShare(CupidProfileDetailActivity.this, shareEntry);
                                        }
                                    });
                                }
                            }
                        });
            }
        });
        //封面onclick
        ivEventCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the full-size viewer only for a real cover; a cover drawn by FaceLoader
                // has no URL to show.
                if (!TextUtils.isEmpty(profileEvent.CoverUrl)) {
                    ContainerActivity.go(CupidProfileDetailActivity.this, ContainerActivity.TYPE_LARGE_IMAGE, TransferMgr.signUrl(profileEvent.CoverUrl));
                }
            }
        });
    }

    /**
     * Appends each element's string form followed by the separator, then removes the final
     * character. For example, ["a","b"] with ',' builds "a,b," and returns "a,b". An empty list
     * returns "" before the substring call, which would otherwise fail on length -1.
     */
    public String listToString(List list, char separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            sb.append(list.get(i)).append(separator);
        }
        if (sb.length() == 0) {
            return "";
        }
        return sb.toString().substring(0, sb.toString().length() - 1);
    }

    /**
     * Starts this activity with the given id stored under "PROFILE_ID", the key onCreate reads
     * into profileId.
     */
    public static void goActivity(Context context, Long acountID) {
        Intent intent = new Intent(context, CupidProfileDetailActivity.class);
        intent.putExtra("PROFILE_ID", acountID);
        context.startActivity(intent);
    }

    /**
     * Shows the activity's chats list in the grid with a single item layout, story_card_slim. It
     * reads and writes the outer chats and datas fields directly, not a list of its own.
     */
    private class StoryAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        private static final int ITEMVIEWTYPE_STORY_COTENT = 2;


        /**
         * Inserts at position 2 once the list has two or more items, so the first two stay on top.
         * For example, with five items the new chat becomes the third; with zero or one it goes at
         * the end.
         */
        public void appendData(Chat chat) {
            if (chats.size() >= 2) {
                chats.add(2, chat);
            } else {
                chats.add(chat);
            }
            notifyDataSetChanged();

        }

        /**
         * Clears both outer lists, then copies in only the TYPE_CUPID_STORY chats from data, in
         * order, so chats and datas end up holding the same stories.
         */
        public void appendData(List<Chat> data) {
            chats.clear();
            datas.clear();
            for (int i = 0; i < data.size(); i++) {
                if (data.get(i).Type == Chat.TYPE_CUPID_STORY) {
                    datas.add(data.get(i));
                    chats.add(data.get(i));
                }
            }
            adapter.notifyDataSetChanged();
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            BaseViewHolder stringViewHolder = null;
            switch (viewType) {
                case ITEMVIEWTYPE_STORY_COTENT:
                    stringViewHolder =
                            new ItemStoryViewHolder(LayoutInflater.from(CupidProfileDetailActivity.this).
                                    inflate(R.layout.story_card_slim, parent, false), datas);
                    break;
            }
            // The activity is attached to every holder, so holders can open screens using it as
            // their context.
            stringViewHolder.setActivity(CupidProfileDetailActivity.this);
            return stringViewHolder;

        }


        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            // Binds by adapter position straight from chats, so chats must not change without one
            // of the notify calls above.
            holder.bindData(chats.get(position));
        }

        @Override
        public int getItemCount() {
            return chats.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Every position reports the same type, which makes onCreateViewHolder always take its
            // single case.
            return ITEMVIEWTYPE_STORY_COTENT;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters from the EventBus to match the register call in onCreate.
        EventBus.getBus().unregister(this);
    }
}
