/*
 * Shows one account's profile page and lets its owner edit it. onViewCreated starts refresh, which
 * loads the account's profile event. When none exists, refresh builds one from UserProxy data and
 * asks EventProxy to create it. Once profileEvent is set, initChatInfo draws the header and
 * CreateUserInfo makes sure the profile's chats of type Chat.TYPE_CUPID exist, creating a
 * basic-info chat and an interests chat when none are found. refreshView then fills the detail
 * rows from those chats' comments and loads the story grid. Callbacks hand view work to the UI
 * thread through runOnUiThread and skip it once getActivity() is null. Changes made on other
 * screens come back as bus events handled by the @Subscribe methods.
 */
package com.garmeren.module.cupid.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.activities.PinMapActivity;
import com.garmeren.android.activities.UserInfoActivity;
import com.garmeren.android.common.location.GeocoderProxy;
import com.garmeren.android.common.location.GpsLocation;
import com.garmeren.android.common.location.SearchAddressCallback;
import com.garmeren.android.events.CupidProfileRefreshEvent;
import com.garmeren.android.events.RefreshProfileItem;
import com.garmeren.android.events.story.StoryCreateEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.ChatListCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.CustomizedDialog;
import com.garmeren.module.cupid.activity.PickCoverActivity;
import com.garmeren.module.cupid.activity.UpdateBasicProfileActivity;
import com.garmeren.module.cupid.activity.UpdateProfileActivity;
import com.garmeren.module.cupid.adapter.StoryAdapter;
import com.garmeren.module.cupid.util.DataUtils;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CupidProfileFragment extends Fragment {
    /**
     * The account whose profile is loaded. refresh sends it as a string (15 becomes "15"), and it
     * is the only field written to and read back from the saved-state Bundle, under "ACCOUNT_ID".
     */
    public Long accountId;
    /**
     * Receives profileEvent each time refresh settles on one. It can be null, because a fragment
     * re-created by the system keeps only accountId, so each call site checks it first.
     */
    private UserInfoActivity.LoadUserCallback loadUserCallback;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * The profile event the rest of the page depends on. It is null until refresh, or the creation
     * path inside it, succeeds, and loadNewCover replaces it after a cover change; most click
     * handlers check it before use.
     */
    private Event profileEvent;
    private TextView userAddress, userJob, userEducation, userFace, userLanguage, userSports, userMusic, userFood, userMovies, userAuthor, userOutgoing;
    private ImageView ivUserIcon;
    private ImageView ivEditInfo;
    private FrameLayout flLayout;
    private EditText userDescription;
    private TextView userName;
    private ImageView ivCommitContent;
    private ImageView ivEventCover;
    /**
     * Holds the cover prompt so its two button listeners can close it; each tap on the cover
     * builds a new one.
     */
    private CustomizedDialog myDialog;

    private RecyclerView rcyStoryList;
    private RadioButton userSexMale, userSexFemale;
    private RadioGroup userSex;
    private StoryAdapter adapter;
    private LinearLayout ll_1;
    private LinearLayout ll_2;
    private LinearLayout ll_3;
    private LinearLayout ll_4;
    private LinearLayout ll_5;
    private LinearLayout ll_6;
    private LinearLayout ll_7;
    private LinearLayout ll_8;
    private LinearLayout ll_9;
    private LinearLayout ll_10;
    private boolean isToBack = false;
    private View mContentView;
    private Fragment userInfoFragment;
    /**
     * Counts successful chat creations in CreateChatData. The first success only raises it from 0
     * to 1, and every later success calls refreshView, so after both starter chats are created the
     * page is drawn once. No code resets it.
     */
    int Current = 0;

    /**
     * Sets the fields directly instead of through fragment arguments, so the callback and isToBack
     * belong to this instance only. A system re-creation goes through the no-arg constructor and
     * recovers just accountId, through onSaveInstanceState and onCreate.
     */
    public static CupidProfileFragment newInstance(final Long userId, final UserInfoActivity.LoadUserCallback callback) {
        CupidProfileFragment instance = new CupidProfileFragment();
        instance.accountId = userId;
        instance.loadUserCallback = callback;
        return instance;
    }

    /**
     * Same as the two-argument factory, plus isToBack, which initVieW reads to decide the back
     * button's visibility when the host is MainActivity.
     */
    public static CupidProfileFragment newInstance(final Long userId, final UserInfoActivity.LoadUserCallback callback, boolean isToBack) {
        CupidProfileFragment instance = new CupidProfileFragment();
        instance.accountId = userId;
        instance.loadUserCallback = callback;
        instance.isToBack = isToBack;
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The key is present only when onSaveInstanceState has run for an earlier instance; a
        // fresh instance keeps the accountId set by newInstance.
        if (savedInstanceState != null && savedInstanceState.containsKey("ACCOUNT_ID")) {
            accountId = savedInstanceState.getLong("ACCOUNT_ID");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mContentView = inflater.inflate(R.layout.fragment_cupid_profile, container, false);
        // Paired with the unregister call in onDestroy. While registered, the @Subscribe methods
        // receive RefreshProfileItem, StoryCreateEvent and CupidProfileRefreshEvent posts.
        EventBus.getBus().register(this);
        mContentView.setBackgroundColor(getResources().getColor(R.color.backLight));
        // Must run after mContentView is set, since initVieW looks up every widget inside it and
        // initListener needs those widgets to be non-null.
        init();
        return mContentView;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        // Starts the load chain once the view exists, with the same true argument that
        // pull-to-refresh and the bus handlers pass.
        refresh(true);
    }

    private void init() {
        initVieW();
        initListener();
    }

    private void initListener() {

        //下拉刷新监听
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            //刷新请求接口
            @Override
            public void onRefresh() {
                // Pull-to-refresh reruns the whole load; the spinner is turned off inside
                // refresh's callback when the list arrives with ret 1.
                refresh(true);
            }
        });

        //地址
        userAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the map picker for any viewer; there is no ownership or load check here.
                PinMapActivity.pinMap(getActivity());
            }
        });

        //edit
        ivEditInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), UpdateBasicProfileActivity.class);
                // profileEvent is set only after refresh returns, so taps are ignored until the
                // profile load has finished.
                if (profileEvent == null) {
                    return;
                }
                intent.putExtra("EVENT_ID", profileEvent.getId());
                startActivity(intent);
            }
        });

        //user icon
        ivUserIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Always opens the signed-in account from AppConfiguration, not accountId, so on
                // someone else's profile the icon leads to the viewer's own page.
                UserInfoActivity.goActivity(getActivity(), AppConfiguration.get().ACCOUNT_ID, true);
            }
        });

        // beforeTextChanged hides the commit icon and onTextChanged shows it again. After any
        // change, including the setText in setBasicProfileData, the icon therefore ends up visible
        // until a save succeeds.
        userDescription.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                ivCommitContent.setVisibility(View.GONE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ivCommitContent.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        ivCommitContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the trimmed text as the event's "description", so "  hi " is stored as
                // "hi". The icon is hidden again only when the update returns ret 1 while the page
                // is still attached.
                List<NameValue> params = NameValue.list();
                params.add(new NameValue("description", userDescription.getText().toString().trim()));
                EventProxy.getInstance().eventApi(profileEvent.getId(), params, new EventCallback() {
                    @Override
                    public void callback(Event event) {
                        if (ret == 1 && getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ivCommitContent.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                });

            }
        });

        ivEventCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the owner of the loaded profile gets the prompt. Taps on another account's
                // cover, or taps made before the load finishes, do nothing.
                if (profileEvent != null && profileEvent.getAccountId().longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()) {
                    myDialog = new CustomizedDialog();
                    // The prompt text comes from tip_upload_perfect_cover. Cancel only closes the
                    // dialog; the confirm button also opens the photo picker.
                    myDialog.initView(getActivity(), getString(R.string.tip_upload_perfect_cover));
                    myDialog.getCancleBtn().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            myDialog.cancleDialog();
                        }
                    });

                    myDialog.getSureBtn().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            myDialog.cancleDialog();
                            // Request code 30 is the one onActivityResult checks for the "photos"
                            // array; with that code the first picked path is uploaded as the new
                            // cover.
                            PickCoverActivity.pickPhoto(getActivity(), 30, 1);


                        }
                    });
                }
            }
        });

        userSex.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The profileEvent guard makes changes before the load do nothing. Once the
                // profile is loaded, the setChecked call in setBasicProfileData also reaches this
                // listener, so originalid is sent again with the value just read.
                if (profileEvent != null) {
                    if (checkedId == R.id.user_sex_male) {//选择男
                        submitUserSex(true);
                    } else if (checkedId == R.id.user_sex_female) {//选择女
                        submitUserSex(false);
                    }
                }
            }
        });

        // Each of the ten rows opens UpdateProfileActivity only for the owner, passing the event
        // id, an ITEM number from 1 to 10 and a title. RefreshPager's itemId cases use the same
        // numbering, so ITEM 1 maps to userJob and ITEM 10 to userOutgoing.
        ll_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (profileEvent != null && profileEvent.getAccountId().intValue() == AppConfiguration.get().ACCOUNT_ID.intValue()) {
                    Intent intent = new Intent(getActivity(), UpdateProfileActivity.class);
                    intent.putExtra("EVENT_ID", profileEvent.getId());
                    intent.putExtra("ITEM", 1);
                    intent.putExtra("ITEM_TITLE", "编辑工作信息");
                    startActivity(intent);
                }
            }
        });

        ll_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (profileEvent != null && profileEvent.getAccountId().intValue() == AppConfiguration.get().ACCOUNT_ID.intValue()) {
                    Intent intent = new Intent(getActivity(), UpdateProfileActivity.class);
                    intent.putExtra("EVENT_ID", profileEvent.getId());
                    intent.putExtra("ITEM", 2);
                    intent.putExtra("ITEM_TITLE", "填写教育信息");
                    startActivity(intent);
                }
            }
        });

        ll_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (profileEvent != null && profileEvent.getAccountId().intValue() == AppConfiguration.get().ACCOUNT_ID.intValue()) {
                    Intent intent = new Intent(getActivity(), UpdateProfileActivity.class);
                    intent.putExtra("EVENT_ID", profileEvent.getId());
                    intent.putExtra("ITEM", 3);
                    intent.putExtra("ITEM_TITLE", "描述外貌信息");
                    startActivity(intent);
                }
            }
        });

        ll_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (profileEvent != null && profileEvent.getAccountId().intValue() == AppConfiguration.get().ACCOUNT_ID.intValue()) {
                    Intent intent = new Intent(getActivity(), UpdateProfileActivity.class);
                    intent.putExtra("EVENT_ID", profileEvent.getId());
                    intent.putExtra("ITEM", 4);
                    intent.putExtra("ITEM_TITLE", "添加语言技能");
                    startActivity(intent);
                }
            }
        });

        // Rows 5 to 10 are the interest rows. Their ITEM equals the interests chat comment's
        // PhotoID plus 4, so ITEM 5 and PhotoID 1 both land on userSports.
        ll_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (profileEvent != null && profileEvent.getAccountId().intValue() == AppConfiguration.get().ACCOUNT_ID.intValue()) {
                    Intent intent = new Intent(getActivity(), UpdateProfileActivity.class);
                    intent.putExtra("EVENT_ID", profileEvent.getId());
                    intent.putExtra("ITEM", 5);
                    intent.putExtra("ITEM_TITLE", "添加运动信息");
                    startActivity(intent);
                }
            }
        });

        ll_6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (profileEvent != null && profileEvent.getAccountId().intValue() == AppConfiguration.get().ACCOUNT_ID.intValue()) {
                    Intent intent = new Intent(getActivity(), UpdateProfileActivity.class);
                    intent.putExtra("EVENT_ID", profileEvent.getId());
                    intent.putExtra("ITEM", 6);
                    intent.putExtra("ITEM_TITLE", "音乐爱好");
                    startActivity(intent);
                }
            }
        });
        ll_7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (profileEvent != null && profileEvent.getAccountId().intValue() == AppConfiguration.get().ACCOUNT_ID.intValue()) {
                    Intent intent = new Intent(getActivity(), UpdateProfileActivity.class);
                    intent.putExtra("EVENT_ID", profileEvent.getId());
                    intent.putExtra("ITEM", 7);
                    intent.putExtra("ITEM_TITLE", "美食喜好");
                    startActivity(intent);
                }
            }
        });

        ll_8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (profileEvent != null && profileEvent.getAccountId().intValue() == AppConfiguration.get().ACCOUNT_ID.intValue()) {
                    Intent intent = new Intent(getActivity(), UpdateProfileActivity.class);
                    intent.putExtra("EVENT_ID", profileEvent.getId());
                    intent.putExtra("ITEM", 8);
                    intent.putExtra("ITEM_TITLE", "喜爱的电影");
                    startActivity(intent);
                }
            }
        });

        ll_9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (profileEvent != null && profileEvent.getAccountId().intValue() == AppConfiguration.get().ACCOUNT_ID.intValue()) {
                    Intent intent = new Intent(getActivity(), UpdateProfileActivity.class);
                    intent.putExtra("EVENT_ID", profileEvent.getId());
                    intent.putExtra("ITEM", 9);
                    intent.putExtra("ITEM_TITLE", "阅读过的书籍");
                    startActivity(intent);
                }
            }
        });

        ll_10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (profileEvent != null && profileEvent.getAccountId().intValue() == AppConfiguration.get().ACCOUNT_ID.intValue()) {
                    Intent intent = new Intent(getActivity(), UpdateProfileActivity.class);
                    intent.putExtra("EVENT_ID", profileEvent.getId());
                    intent.putExtra("ITEM", 10);
                    intent.putExtra("ITEM_TITLE", "去过的地方");
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * 更新性别
     *
     * @param isMale
     */
    private void submitUserSex(boolean isMale) {
        // Maps the choice to originalid 1 for male and 2 for female. setBasicProfileData reads it
        // back, treating 1 as male and any other value as female. The server's reply is ignored.
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("originalid", isMale ? 1 : 2));
        EventProxy.getInstance().eventApi(profileEvent.getId(), params, new EventCallback() {
            @Override
            public void callback(Event event) {

            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);

        // Both branches require RESULT_OK, so a cancelled picker leaves the page unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 30) {
                // Only the first path is used; an empty array uploads nothing.
                String[] pathes = result.getStringArrayExtra("photos");
                if (pathes.length > 0) {
                    String path = pathes[0];
                    uploadNewCover(path);
                }
            }
            if (requestCode == 4) {
                // Missing extras default to 0.0. The label is filled by reverse geocoding while
                // the coordinates are saved separately as "geocode" text, so lat 31.2 and lng
                // 121.5 give "31.2,121.5". The two calls are independent, and a failed geocode
                // does not stop the save.
                final double lat = result.getDoubleExtra("lat", 0);
                final double lng = result.getDoubleExtra("lng", 0);
                GeocoderProxy geocoderProxy = new GeocoderProxy(getContext());
                geocoderProxy.searchAddressByGeo(lat, lng, new SearchAddressCallback() {
                    @Override
                    public void callback(boolean ret, final GpsLocation location) {
                        // The label changes only when geocoding succeeds and the page is still
                        // attached; otherwise it keeps its old text.
                        if (ret && getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    userAddress.setText(location.address);
                                }
                            });
                        }
                    }
                });
                List<NameValue> params = NameValue.list();
                params.add(new NameValue("geocode", lat + "," + lng));
                EventProxy.getInstance().eventApi(profileEvent.getId(), params, new EventCallback() {

                    @Override
                    public void callback(Event event) {
                        super.callback(event);
                    }
                });
            }
        }
    }

    /**
     * 更换本地封面
     *
     * @param localpath
     */
    private void uploadNewCover(String localpath) {
        TransferMgr transferMgr = new TransferMgr(getActivity());
        // Builds the upload key from the event id and the last four digits of the millisecond
        // clock. With ID 42 at time 123456789 the key is "cover/c42-6789.jpg".
        String key = "cover/c" + profileEvent.ID + "-" + System.currentTimeMillis() % 10000 + ".jpg";
        transferMgr.upload(key, localpath, new TransferUploadListener() {
            @Override
            public void onSuccess(Long id, String path, String key) {
                // On success the local file at path is deleted before the new URL is saved.
                // onFailure does nothing, so after a failed upload the file stays and the cover is
                // unchanged.
                File tmpFile = new File(path);
                if (tmpFile.exists()) {
                    tmpFile.delete();
                }
                loadNewCover(key);
            }

            @Override
            public void onFailure(Long id) {

            }
        });
    }


    private void loadNewCover(String key) {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("coverurl", "http://" + TransferConfig.get().getS3Domain() + "/" + key));
        EventProxy.getInstance().eventApi(profileEvent.ID, params, new EventCallback() {
            @Override
            public void callback(Event event) {
                if (ret == 1) {
                    EventProxy.getInstance().getEvent(profileEvent.ID, true, new EventCallback() {
                        @Override
                        public void callback(Event event) {
                            if (ret == 1 && event != null && getActivity() != null) {
                                // Replaces the shared profileEvent before drawing, so later clicks
                                // and reloads use the updated event.
                                profileEvent = event;

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {//给封面设置图片
                                        if (!TextUtils.isEmpty(profileEvent.CoverUrl)) {
                                            // Centre-cropped to the screen width and the cover
                                            // view's layout height. An empty CoverUrl falls back
                                            // to the bundled cover_bg image.
                                            Picasso.with(getActivity()).load(TransferMgr.signUrl(profileEvent.CoverUrl))
                                                    .centerCrop().resize(SystemUtil.getScreenWidth(getActivity()), ivEventCover.getLayoutParams().height).into(ivEventCover);
                                        } else {
                                            ivEventCover.setImageResource(R.mipmap.cover_bg);
                                        }
                                    }
                                });

                            }
                        }
                    });
                }
            }
        });
    }

    @Subscribe
    public void RefreshPager(RefreshProfileItem event) {
        // Uses the same 1 to 10 numbering as the ITEM extra sent by rows ll_1 to ll_10, and
        // ignores any other id. Text is set directly, without runOnUiThread, so these posts have
        // to arrive on the main thread.
        switch (event.itemId) {
            case 1:
                userJob.setText(event.message);
                break;
            case 2:
                userEducation.setText(event.message);
                break;
            case 3:
                userFace.setText(event.message);
                break;
            case 4:
                userLanguage.setText(event.message);
                break;
            case 5:
                userSports.setText(event.message);
                break;
            case 6:
                userMusic.setText(event.message);
                break;
            case 7:
                userFood.setText(event.message);
                break;
            case 8:
                userMovies.setText(event.message);
                break;
            case 9:
                userAuthor.setText(event.message);
                break;
            case 10:
                userOutgoing.setText(event.message);
                break;

            default:
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // putLong takes a primitive, so accountId has to be set by newInstance or onCreate before
        // this runs.
        bundle.putLong("ACCOUNT_ID", accountId);
    }

    private void refresh(boolean formServer) {
        //获取个人主页数据
        EventProxy.getInstance().getList("" + accountId, 7, formServer, new EventCallback() {
            @Override
            public void callback(final List<Event> events) {
                if (ret == 1 && CupidProfileFragment.this.getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only the spinner change is posted to the UI thread; the rest of this
                            // callback keeps running on the callback's own thread.
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    });
                    //如果event为空，创建一个个人主页
                    if (events.size() == 0) {
                        // With no profile event yet, the account's user profile supplies the
                        // description, the sex as originalid and the account name as the title.
                        // eventApi with a null id creates the event, which then follows the same
                        // path as a loaded one.
                        UserProxy.getInstance().getProfile(accountId, new EventCallback() {
                            @Override
                            public void callback(final Event userprofile) {
                                if (ret == 1) {
                                    List<NameValue> params = NameValue.list();
                                    // "startup" carries AppConfiguration's appProfile value,
                                    // alongside the fields copied from the user profile.
                                    params.add(new NameValue("startup", AppConfiguration.get().appProfile));
                                    params.add(new NameValue("description", userprofile.Description));
                                    params.add(new NameValue("originalid", userprofile.m_Sex));
                                    params.add(new NameValue("title", userprofile.getAccountName()));

                                    EventProxy.getInstance().eventApi(null, params, new EventCallback() {


                                        @Override
                                        public void callback(Event event) {
                                            if (ret == 1) {
                                                // Set before loadUserCallback and initChatInfo run,
                                                // because setBasicProfileData and the chat calls all
                                                // read the shared field.
                                                profileEvent = event;
                                                if (loadUserCallback != null) {
                                                    loadUserCallback.callback(profileEvent);
                                                }
                                                initChatInfo(event);
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    } else {
                        // When several events come back, only the one at index 0 is used.
                        profileEvent = events.get(0);
                        if (loadUserCallback != null) {
                            loadUserCallback.callback(profileEvent);
                        }
                        initChatInfo(events.get(0));
                    }
                }
            }
        });
    }

    /**
     * 创建Chat, 已存在则刷新chat列表 （只创建或刷新基本信息+兴趣爱好）
     */
    private void initChatInfo(final Event event) {
        // The header is drawn on the UI thread, while CreateUserInfo starts its network call
        // straight away from the current thread, so the two proceed independently.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setBasicProfileData();//加载基本数据
                }
            });
        }
        CreateUserInfo(event);
    }

    /**
     * 创建用户资料Chat
     *
     * @param event
     */
    private void CreateUserInfo(final Event event) {
        ChatProxy.getInstance().getList(event.getId(), null, null, true, new ChatListCallback() {

            @Override
            public void callback(List<Chat> chats) {
                // Keeps only chats whose Type is Chat.TYPE_CUPID. Any such chat, even just one of
                // the two, counts as existing and leads straight to refreshView.
                List<Chat> userInfoChats = new ArrayList<Chat>();
                for (int position = 0; position < chats.size(); position++) {
                    if (chats.get(position).Type == Chat.TYPE_CUPID) {
                        userInfoChats.add(chats.get(position));
                    }
                }
                if (userInfoChats.size() == 0) {
                    //type: 72, photoid:1 用户基本信息
                    List<NameValue> params = NameValue.list();
                    // The basic-info chat is photoid 1 and the interests chat photoid 2;
                    // getProfileDetailData later tells them apart by the same PhotoID values. Both
                    // requests run in parallel, and Current makes the redraw wait for the second
                    // success.
                    params.add(new NameValue("type", 72));
                    params.add(new NameValue("photoid", 1));
                    params.add(new NameValue("title", getString(R.string.user_basic_info)));

                    List<NameValue> params1 = NameValue.list();
                    params1.add(new NameValue("type", 72));
                    params1.add(new NameValue("photoid", 2));
                    params1.add(new NameValue("title", getString(R.string.profile_favorite)));
                    CreateChatData(event, params);
                    CreateChatData(event, params1);

                } else {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshView();
                            }
                        });
                    }

                }
            }
        });
    }

    /**
     * 创建Chat
     *
     * @param event
     * @param params
     */

    private void CreateChatData(final Event event, final List<NameValue> params) {
        ChatProxy.getInstance().chatApi(event.getId(), null, params, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                if (ret == 1) {
                    // The first success only counts. The next one triggers refreshView, so the
                    // detail lookup starts only once both new chats exist.
                    if (Current == 0) {
                        Current++;
                    } else if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshView();
                            }
                        });
                    }
                } else if (getActivity() != null) {
                    // A failed creation is tried again with the same params after a pause, while
                    // the page is still shown.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null) {
                                CreateChatData(event, params);
                            }
                        }
                    }, 5000);
                }
            }
        });
    }


    /**
     * 刷新页面数据
     */
    private void refreshView() {
        // Reads the chat list again for the detail rows. It then replaces the story grid's layout
        // manager and adapter with fresh ones (3 columns) before loading stories, so each call
        // starts the grid empty and refills it.
        getProfileDetailData();

        GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), 3, GridLayoutManager.VERTICAL, false);
        rcyStoryList.setLayoutManager(mLayoutManager);
        adapter = new StoryAdapter(getActivity(), profileEvent.getAccountId(), profileEvent.getId());
        rcyStoryList.setAdapter(adapter);

        loadStories(true);
    }

    /**
     * 获取story
     *
     * @param formServer
     */
    private void loadStories(boolean formServer) {
        // Does nothing until profileEvent exists with a positive id.
        if (profileEvent != null && profileEvent.getId() > 0) {
            // The command text is ":@" followed by the owner's account id, for example ":@15". On
            // ret 1 the callback's chats are appended to the current adapter, so refreshView must
            // have created one before this runs.
            EventProxy.getInstance().command(profileEvent.getId(), ":@" + profileEvent.getAccountId(), null, null, formServer, new CommandCallback() {
                @Override
                public void callback() {
                    if (ret == 1 && CupidProfileFragment.this.getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.appendData(chats);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * 获取页面顶层的数据， 主要是设置Profile detail数据 ，例如：兴趣爱好（Chat [Type:72 ,PhotoId: ]）
     */
    private void getProfileDetailData() {
        ChatProxy.getInstance().getList(profileEvent.getId(), null, null, true, new ChatListCallback() {
            @Override
            public void callback(List<Chat> chats) {
                // Each cupid chat is routed by PhotoID: 1 fills the basic rows and 2 the interest
                // rows, each through its own comment request. Other PhotoIDs and an empty list are
                // skipped.
                if (ret == 1 && chats.size() != 0) {
                    for (int position = 0; position < chats.size(); position++) {
                        if (chats.get(position).Type == Chat.TYPE_CUPID) {
                            if (chats.get(position).PhotoID == 1) {
                                loadUserBasicInfo(chats, position);
                            } else if (chats.get(position).PhotoID == 2) {
                                loadUserInterestInfo(chats, position);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * 加载兴趣爱好
     *
     * @param chats
     * @param position
     */
    private void loadUserInterestInfo(List<Chat> chats, int position) {
        // Comments with PhotoID 1 to 6 go, in order, to userSports, userMusic, userFood,
        // userMovies, userAuthor and userOutgoing, and an empty Message shows the add_title
        // placeholder. A row with no matching comment keeps its current text.
        CommentProxy.getInstance().getList(profileEvent.getId(), chats.get(position).getId(), Comment.TYPE_CHAT, null, true, 10, 1, new CommentListCallback() {
            @Override
            public void callback(final List<Comment> comments) {
                if (ret == 1 && comments.size() != 0 && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            for (int position = 0; position < comments.size(); position++) {
                                if (comments.get(position).PhotoID == 1) {
                                    userSports.setText(TextUtils.isEmpty(comments.get(position).Message) ? getActivity().getString(R.string.add_title) : comments.get(position).Message);
                                } else if (comments.get(position).PhotoID == 2) {
                                    userMusic.setText(TextUtils.isEmpty(comments.get(position).Message) ? getActivity().getString(R.string.add_title) : comments.get(position).Message);
                                } else if (comments.get(position).PhotoID == 3) {
                                    userFood.setText(TextUtils.isEmpty(comments.get(position).Message) ? getActivity().getString(R.string.add_title) : comments.get(position).Message);
                                } else if (comments.get(position).PhotoID == 4) {
                                    userMovies.setText(TextUtils.isEmpty(comments.get(position).Message) ? getActivity().getString(R.string.add_title) : comments.get(position).Message);
                                } else if (comments.get(position).PhotoID == 5) {
                                    userAuthor.setText(TextUtils.isEmpty(comments.get(position).Message) ? getActivity().getString(R.string.add_title) : comments.get(position).Message);
                                } else if (comments.get(position).PhotoID == 6) {
                                    userOutgoing.setText(TextUtils.isEmpty(comments.get(position).Message) ? getActivity().getString(R.string.add_title) : comments.get(position).Message);
                                }
                            }
                        }
                    });
                } else {
                    // When the request fails or returns no comments, all six interest rows show
                    // the add_title placeholder.
                    if (getActivity() != null)
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                userSports.setText(getActivity().getString(R.string.add_title));
                                userMusic.setText(getActivity().getString(R.string.add_title));
                                userFood.setText(getActivity().getString(R.string.add_title));
                                userMovies.setText(getActivity().getString(R.string.add_title));
                                userAuthor.setText(getActivity().getString(R.string.add_title));
                                userOutgoing.setText(getActivity().getString(R.string.add_title));
                            }
                        });
                }
            }
        });
    }

    /**
     * 加载用户基本信息
     *
     * @param chats
     * @param position
     */
    private void loadUserBasicInfo(List<Chat> chats, int position) {
        // Comments with PhotoID 1 to 4 go to userJob, userEducation, userFace and userLanguage,
        // and an empty Message shows the add_title placeholder. Unlike the interests request, this
        // one checks for an attached page only inside each branch.
        CommentProxy.getInstance().getList(profileEvent.getId(), chats.get(position).getId(), Comment.TYPE_CHAT, null, true, 10, 1, new CommentListCallback() {
            @Override
            public void callback(final List<Comment> comments) {
                if (ret == 1 && comments.size() != 0) {
                    if (getActivity() != null)
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                for (int position = 0; position < comments.size(); position++) {
                                    if (comments.get(position).PhotoID == 1) {
                                        userJob.setText(TextUtils.isEmpty(comments.get(position).Message) ? getActivity().getString(R.string.add_title) : comments.get(position).Message);
                                    } else if (comments.get(position).PhotoID == 2) {
                                        userEducation.setText(TextUtils.isEmpty(comments.get(position).Message) ? getActivity().getString(R.string.add_title) : comments.get(position).Message);
                                    } else if (comments.get(position).PhotoID == 3) {
                                        userFace.setText(TextUtils.isEmpty(comments.get(position).Message) ? getActivity().getString(R.string.add_title) : comments.get(position).Message);
                                    } else if (comments.get(position).PhotoID == 4) {
                                        userLanguage.setText(TextUtils.isEmpty(comments.get(position).Message) ? getActivity().getString(R.string.add_title) : comments.get(position).Message);
                                    }
                                }
                            }
                        });
                } else {
                    // When the request fails or returns no comments, all four basic rows show the
                    // add_title placeholder.
                    if (getActivity() != null)
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                userJob.setText(getActivity().getString(R.string.add_title));
                                userEducation.setText(getActivity().getString(R.string.add_title));
                                userFace.setText(getActivity().getString(R.string.add_title));
                                userLanguage.setText(getActivity().getString(R.string.add_title));
                            }
                        });
                }
            }
        });
    }

    /**
     * 设置基本信息以及详细数据
     */
    private void setBasicProfileData() {
        //给封面设置图片
        if (!TextUtils.isEmpty(profileEvent.CoverUrl)) {
            // The cover is drawn only when CoverUrl is non-empty; otherwise the view keeps
            // whatever image it already had.
            Picasso.with(getActivity()).load(TransferMgr.signUrl(profileEvent.CoverUrl))
                    .centerCrop().resize(SystemUtil.getScreenWidth(getActivity()), ivEventCover.getLayoutParams().height).into(ivEventCover);
        }
        //地址，如果没有地址，加星球，有则加入地址
        if (Util.validateLocation(profileEvent.getLat(), profileEvent.getLng())) {
            GeocoderProxy geocoderProxy = new GeocoderProxy(getActivity());
            geocoderProxy.searchAddressByGeo(profileEvent.getLat(), profileEvent.getLng(), new SearchAddressCallback() {
                @Override
                public void callback(final boolean b, final GpsLocation gpsLocation) {
                    if (getActivity() == null) return;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (b) {
                                userAddress.setText(TextUtils.isEmpty(gpsLocation.address) ? getActivity().getString(R.string.unknow_planet) : gpsLocation.address);
                            } else {
                                userAddress.setText(getActivity().getString(R.string.unknow_planet));
                            }
                        }
                    });
                }
            });
        } else {
            userAddress.setText(getActivity().getString(R.string.unknow_planet));
        }

        // This setText also passes through the description TextWatcher, which leaves the commit
        // icon visible after the load.
        userDescription.setText(profileEvent.Description);

        // The avatar comes from FaceLoader, using a short name built from the first and last
        // names, a colour derived from the account id, and the icon's layout width as its size.
        FaceLoader.load(getActivity(), profileEvent.AccountID, Util.getShortName(profileEvent.FirstName, profileEvent.LastName), Util.getBackgroundColor(profileEvent.AccountID.longValue()), ivUserIcon.getLayoutParams().width, ivUserIcon);

        // 1 checks the male button; any other value, including 0, checks the female one.
        Integer m_sex = profileEvent.OriginalID.intValue();
        if (m_sex == 1) {
            userSexMale.setChecked(true);
        } else {
            userSexFemale.setChecked(true);
        }

        // The name line joins its parts with " , ". For account name Ann, Rank 25 and ethnicity
        // text E it reads "Ann , 25 , E". A Rank or FromID of 0 or less drops that part, leaving
        // just "Ann" when both are dropped.
        if (profileEvent.FromID > 0) {
            String ethnicity = DataUtils.getEthnicity(profileEvent.FromID.intValue(), getActivity());
            if (profileEvent.Rank > 0) {
                userName.setText(profileEvent.getAccountName() + " , " + profileEvent.Rank + " , " + ethnicity);
            } else {
                userName.setText(profileEvent.getAccountName() + " , " + ethnicity);
            }
        } else {
            if (profileEvent.Rank > 0)
                userName.setText(profileEvent.getAccountName() + " , " + profileEvent.Rank);
            else
                userName.setText(profileEvent.getAccountName());
        }

    }

    /**
     * 初始化控件
     */
    private void initVieW() {
        mSwipeRefreshLayout = (SwipeRefreshLayout) mContentView.findViewById(R.id.refresh_pull_down_view);
        userAddress = (TextView) mContentView.findViewById(R.id.user_address);
        ivEditInfo = (ImageView) mContentView.findViewById(R.id.iv_edit_info);
        flLayout = (FrameLayout) mContentView.findViewById(R.id.fl_layout);
        userDescription = (EditText) mContentView.findViewById(R.id.user_description);
        userName = (TextView) mContentView.findViewById(R.id.user_name);
        ivUserIcon = (ImageView) mContentView.findViewById(R.id.iv_user_icon);

        ivCommitContent = (ImageView) mContentView.findViewById(R.id.iv_commit_content);
        // The commit icon starts hidden and appears only through the description TextWatcher.
        ivCommitContent.setVisibility(View.GONE);
        ivEventCover = (ImageView) mContentView.findViewById(R.id.iv_event_cover);

        rcyStoryList = (RecyclerView) mContentView.findViewById(R.id.rcy_story_list);

        userSexMale = (RadioButton) mContentView.findViewById(R.id.user_sex_male);
        userSexFemale = (RadioButton) mContentView.findViewById(R.id.user_sex_female);
        userSex = (RadioGroup) mContentView.findViewById(R.id.user_sex);

        userJob = (TextView) mContentView.findViewById(R.id.user_job);
        userEducation = (TextView) mContentView.findViewById(R.id.user_education);
        userFace = (TextView) mContentView.findViewById(R.id.user_face);
        userLanguage = (TextView) mContentView.findViewById(R.id.user_language);

        userSports = (TextView) mContentView.findViewById(R.id.user_sports);
        userMusic = (TextView) mContentView.findViewById(R.id.user_music);
        userFood = (TextView) mContentView.findViewById(R.id.user_food);
        userMovies = (TextView) mContentView.findViewById(R.id.user_movies);
        userAuthor = (TextView) mContentView.findViewById(R.id.user_author);
        userOutgoing = (TextView) mContentView.findViewById(R.id.user_outgoing);
        View backBtn = mContentView.findViewById(R.id.actionbar_back_btn);
        // Inside MainActivity the back button follows isToBack; in any other host it is always
        // shown. Tapping it finishes the host activity, not just this fragment.
        if (getActivity() instanceof MainActivity) {
            if (isToBack) {
                backBtn.setVisibility(View.VISIBLE);
            } else {
                backBtn.setVisibility(View.GONE);
            }
        } else {
            backBtn.setVisibility(View.VISIBLE);
        }

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });


        ll_1 = (LinearLayout) mContentView.findViewById(R.id.ll_1);
        ll_2 = (LinearLayout) mContentView.findViewById(R.id.ll_2);
        ll_3 = (LinearLayout) mContentView.findViewById(R.id.ll_3);
        ll_4 = (LinearLayout) mContentView.findViewById(R.id.ll_4);

        ll_5 = (LinearLayout) mContentView.findViewById(R.id.ll_5);
        ll_6 = (LinearLayout) mContentView.findViewById(R.id.ll_6);
        ll_7 = (LinearLayout) mContentView.findViewById(R.id.ll_7);
        ll_8 = (LinearLayout) mContentView.findViewById(R.id.ll_8);
        ll_9 = (LinearLayout) mContentView.findViewById(R.id.ll_9);
        ll_10 = (LinearLayout) mContentView.findViewById(R.id.ll_10);

    }

    @Subscribe
    public void whenStoryCreated(final StoryCreateEvent ev) {
        // A new story reloads the story list and appends it to the existing adapter without
        // rebuilding the grid.
        loadStories(true);
    }

    /**
     * 跟新数据
     *
     * @param ev
     */
    @Subscribe
    public void whenDataCreated(final CupidProfileRefreshEvent ev) {
        // Reruns the whole chain from refresh, from the event list down to the detail rows and
        // stories.
        refresh(true);
    }

    @Override
    public void onDestroy() {
        // Paired with the register call in onCreateView, so subscriber methods stop receiving
        // posts once the fragment is destroyed.
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
