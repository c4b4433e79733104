/*
 * Shows a swipeable stack of profile cards for the event whose id arrives in the fragment
 * arguments, and records a like or dislike for each card the user swipes away or dismisses with
 * the two buttons. refreshView first fetches the event and keeps it in mEvent, then asks it for a
 * first page of up to 12 cards. loadMore fetches the next page whenever the stack runs out. A
 * FilterRefresh posted on the bus stores gender and age limits and switches every later load to a
 * filtered command built from the event's ActionUrl. The same cards live in mData and pageData,
 * which both go to the adapter and must be cleared and refilled together, then followed by a
 * notify call. A QR code for the app's share page is also drawn, and a long press on it shares it.
 */
package com.garmeren.module.cupid.fragment;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.events.FilterRefresh;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.module.cupid.activity.FilterHomeDataActivity;
import com.garmeren.module.cupid.adapter.ProfileEventAdapter;
import com.garmeren.module.cupid.holder.ProfileViewHolder;
import com.garmeren.module.cupid.view.CardItemAnimator;
import com.garmeren.module.cupid.view.CardItemTouchHelperCallback;
import com.garmeren.module.cupid.view.CardLayoutManager;
import com.garmeren.module.cupid.view.OnSwipeListener;
import com.squareup.otto.Subscribe;
import com.xys.libzxing.zxing.encoding.EncodingUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HomeCupidFragment extends Fragment {

    private static final String TAG = "HomeCupidFragment";
    private RecyclerView listView;
    /**
     * Card list the adapter and the swipe callback both read; refreshView appends to it, while
     * loadMore replaces it with just the newest page.
     */
    final List<Event> mData = new ArrayList<>();
    /**
     * Scratch copy used only while the orientation changes, to carry the cards across clearing and
     * refilling mData and pageData.
     */
    final List<Event> data = new ArrayList<>();
    /**
     * Second list passed to the adapter; loadMore keeps adding to it instead of replacing it.
     */
    List<Event> pageData = new ArrayList<>();
    private ProfileEventAdapter listAdapter;
    private int tileWidth;
    private CardItemTouchHelperCallback cardCallback;
    private LinearLayout errorLayout;
    /**
     * Event id read from the "eventID" argument; every fetch and command is sent for this event.
     */
    private long eventId;
    private int gender;
    private int maxAge;
    private int minAge;
    private float distance;
    private Bundle savedInstanceState;
    /**
     * Becomes true on the first FilterRefresh event and is never set back to false here, so every
     * later refresh and page load stays filtered.
     */
    private boolean isFilter = false;
    private LinearLayout bottomView;
    /**
     * Event last returned by refreshView; loadMore reads its ActionUrl, so a filtered loadMore
     * needs refreshView to have succeeded first.
     */
    private Event mEvent;
    private int width;
    private SwipeRefreshLayout refreshPullDownView;
    private ImageView ivQrCode;
    private Bitmap qrCodeBitmap;
    /**
     * Puts the generated QR bitmap into ivQrCode when initInfo sends message 0; the message
     * content is ignored.
     */
    private Handler imageHandler = new Handler() {
        public void handleMessage(Message msg) {
            ivQrCode.setImageBitmap(qrCodeBitmap);
        }
    };

    /**
     * The only code here that fills the "eventID" argument that onCreateView reads, so the
     * fragment should be created through this method; a null id throws when it is unboxed for
     * putLong.
     */
    public static HomeCupidFragment newInstance(Long id) {
        HomeCupidFragment fragment = new HomeCupidFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("eventID", id);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
        // Registration lets whenDataNeedFilter receive FilterRefresh events; onDestroy removes it.
        EventBus.getBus().register(this);
        tileWidth = SystemUtil.getScreenWidth(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_cupid, container, false);
        eventId = getArguments().getLong("eventID");
        listView = (RecyclerView) view.findViewById(R.id.list_view);
        WindowManager wm = getActivity().getWindowManager();
        width = wm.getDefaultDisplay().getWidth();
        errorLayout = (LinearLayout) view.findViewById(R.id.error_layout);
        LinearLayout llReviewLayout = (LinearLayout) view.findViewById(R.id.ll_review_layout);
        refreshPullDownView = (SwipeRefreshLayout) view.findViewById(R.id.refresh_pull_down_view);
        bottomView = (LinearLayout) view.findViewById(R.id.bottom_view);
        ivQrCode = (ImageView) view.findViewById(R.id.iv_qr_code);
        // initInfo runs after listView, refreshPullDownView and ivQrCode are looked up, because it
        // uses all three.
        initInfo();
        View vFilter = view.findViewById(R.id.filter_btn);
        View vLeft = view.findViewById(R.id.left_btn);
        View vRight = view.findViewById(R.id.right_btn);
        vFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FilterHomeDataActivity.goActivty(getActivity());
            }
        });
        vLeft.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The left button removes the top card with argument 1 and sends a ":-" message
                // with subtype 2. This matches what a left swipe sends in onSwiped.
                listAdapter.popItem(1, new ProfileEventAdapter.PopItemRemoveCallBack() {
                    @Override
                    public void popItemRemoved(final Event event, boolean isOver) {
                        // isOver means the stack is now empty, so the next page is requested. The
                        // vote for the removed card is still sent.
                        if (isOver) {
                            loadMore(isFilter);
                        }
                        List<NameValue> extraAttr = NameValue.list();
                        // The target account is sent as its absolute value both in the message
                        // text and in "to"; for account -42 the message is ":-42" and "to" is 42.
                        extraAttr.add(new NameValue("message", ":-" + Math.abs(event.getAccountId())));
                        extraAttr.add(new NameValue("type", 71));
                        extraAttr.add(new NameValue("to", Math.abs(event.getAccountId())));
                        extraAttr.add(new NameValue("subtype", 2));
                        ChatProxy.getInstance().chatApi(AppConfiguration.get().likeId, null, extraAttr, new ChatCallback() {
                            @Override
                            public void callback(Chat chat, List<Comment> list) {
                                if (getActivity() == null) return;
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                });
                            }
                        });
                    }

                });
            }
        });

        vRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The right button is the mirror of the left one: argument 0, a ":+" message and
                // subtype 0, as a right swipe sends.
                listAdapter.popItem(0, new ProfileEventAdapter.PopItemRemoveCallBack() {
                    @Override
                    public void popItemRemoved(final Event event, boolean isOver) {
                        if (isOver) {
                            loadMore(isFilter);
                        }
                        List<NameValue> extraAttr = NameValue.list();
                        extraAttr.add(new NameValue("message", ":+" + Math.abs(event.getAccountId())));
                        extraAttr.add(new NameValue("type", 71));
                        extraAttr.add(new NameValue("to", Math.abs(event.getAccountId())));
                        extraAttr.add(new NameValue("subtype", 0));
                        ChatProxy.getInstance().chatApi(AppConfiguration.get().likeId, null, extraAttr, new ChatCallback() {
                            @Override
                            public void callback(Chat chat, List<Comment> list) {
                                if (getActivity() == null) return;
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
        return view;
    }

    private void initInfo() {
        listView.setItemAnimator(new CardItemAnimator());
        listView.getItemAnimator().setRemoveDuration(500);
        // mData and pageData are given to the adapter, so later changes to these lists show up
        // only after a notify call.
        listAdapter = new ProfileEventAdapter(mData, pageData, getActivity());
        //first time to create view pass the boolean to tell adapter load which type layout
        listAdapter.setType(getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        listView.setAdapter(listAdapter);
        // The callback takes the adapter from listView, so setAdapter must run first; it also gets
        // mData so it can pass the swiped Event to onSwiped.
        cardCallback = new CardItemTouchHelperCallback<Event>(listView.getAdapter(), mData);
        // All three swipe callbacks come from the touch helper's gesture handling and run on the
        // UI thread.
        cardCallback.setOnSwipedListener(new OnSwipeListener<Event>() {

            @Override
            public void onSwiping(RecyclerView.ViewHolder viewHolder, float dx, int direction) {

                ProfileViewHolder profileViewHolder = ((ProfileViewHolder) viewHolder);
                if (direction == ItemTouchHelper.LEFT) {
                    // The size of dx sets how visible the indicator is, so dragging the card
                    // further in either direction shows more of the like or dislike overlay.
                    profileViewHolder.ivDislikeRight.setAlpha(Math.abs(dx));
                } else if (direction == ItemTouchHelper.RIGHT) {
                    // get an alpha
                    profileViewHolder.ivLikeLeft.setAlpha(Math.abs(dx));
                } else {
                    // Any direction other than LEFT or RIGHT, such as a vertical drag, hides both
                    // overlays.
                    profileViewHolder.ivLikeLeft.setAlpha(0f);
                    profileViewHolder.ivDislikeRight.setAlpha(0f);
                }

            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, final Event event, int direction) {

                ProfileViewHolder profileViewHolder = ((ProfileViewHolder) viewHolder);
                // Both overlays are reset because the view holder is reused for later cards.
                profileViewHolder.ivLikeLeft.setAlpha(0f);
                profileViewHolder.ivDislikeRight.setAlpha(0f);
                // Swipes send a vote only when likeId is positive. The two buttons send theirs
                // without this check.
                if (AppConfiguration.get().likeId.intValue() > 0) {
                    List<NameValue> extraAttr = NameValue.list();
                    // A left swipe sends ":-" with subtype 2, and any other swipe direction sends
                    // ":+" with subtype 0.
                    extraAttr.add(new NameValue("message", direction == CardItemTouchHelperCallback.SWIPED_LEFT ? ":-" + Math.abs(event.getAccountId()) : ":+" + Math.abs(event.getAccountId())));
                    extraAttr.add(new NameValue("type", 71));
                    extraAttr.add(new NameValue("to", Math.abs(event.getAccountId())));
                    extraAttr.add(new NameValue("subtype", direction == CardItemTouchHelperCallback.SWIPED_LEFT ? 2 : 0));
                    ChatProxy.getInstance().chatApi(AppConfiguration.get().likeId, null, extraAttr, new ChatCallback() {
                        @Override
                        public void callback(Chat chat, List<Comment> list) {
                            if (getActivity() == null) return;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                }
                            });
                        }
                    });
                }
            }

            @Override
            public void onSwipedClear() {
                // Called when the last card has been swiped off; it fetches the next page with the
                // current filter setting.
                loadMore(isFilter);
            }
        });
        ItemTouchHelper touchHelper = new ItemTouchHelper(cardCallback);
        // The layout manager receives the same touch helper that is then attached to listView, so
        // both share the one swipe gesture handler.
        final CardLayoutManager cardLayoutManager = new CardLayoutManager(listView, touchHelper);
        listView.setLayoutManager(cardLayoutManager);

        touchHelper.attachToRecyclerView(listView);
        ivQrCode.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Sharing is possible only after initInfo has built a usable QR bitmap.
                if (qrCodeBitmap != null && !qrCodeBitmap.isRecycled()) {
                    File parent = FileUtil.getDirectory("picture");
                    parent.mkdirs();
                    // Every long press writes to the same qrcode.jpg in the "picture" directory
                    // and overwrites the previous copy.
                    final File file = new File(parent, "qrcode.jpg");
                    FileUtil.saveBitmap(qrCodeBitmap, file);
                    // The current user's own profile is loaded to supply the sender name in the
                    // share title, for example "<name> share <app name> with you".
                    UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
                        @Override
                        public void callback(final Event event) {
                            if (getActivity() == null) return;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // ret is read from the EventCallback; on any value other than
                                    // 1 nothing is shared.
                                    if(ret == 1 && getActivity() != null) {
                                        ShareEntry entry = new ShareEntry(5, event.getAccountName() + " share " +
                                                getActivity().getResources().getString(R.string.app_name) + " with you",
                                                !TextUtils.isEmpty(event.getAccountName()) ? event.getContent() : event.getContent(),
                                                "http://app.share.example/conf/" + AppConfiguration.get().APP + ".html", "",
                                                event.getAccountName(), file.getAbsolutePath());
                                        ShareHelper.sendShare(getActivity(), entry);
                                    }
                                }
                            });
                        }
                    });
                }
                // Returning false leaves the long press unconsumed, so other long-click handling
                // on the view still runs.
                return false;
            }
        });

        refreshPullDownView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The stack is emptied and the adapter told before reloading, so old cards vanish
                // while the first page is fetched again.
                mData.clear();
                pageData.clear();
                listAdapter.notifyDataSetChanged();
                refreshView(true, isFilter);
            }
        });
        // The launcher icon is encoded to PNG at quality 100 and decoded again. The new bitmap is
        // passed as the fourth argument of createQRCode.
        Bitmap bmp = BitmapFactory.decodeResource(getActivity().getResources(), R.mipmap.ic_launcher);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] mByte = baos.toByteArray();
        bmp = BitmapFactory.decodeByteArray(mByte, 0, mByte.length);
        // The QR code is 200dp square, converted to pixels for the current screen density.
        qrCodeBitmap = EncodingUtils.createQRCode("http://app.share.example/conf/" + AppConfiguration.get().APP + ".html",
                Util.dip2px(getContext(), 200), Util.dip2px(getContext(), 200), bmp);
        if(qrCodeBitmap != null && !qrCodeBitmap.isRecycled()) {
            imageHandler.sendEmptyMessage(0);
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // First load of the first page, forced; isFilter is still false unless a FilterRefresh
        // arrived before the view was created.
        refreshView(true, isFilter);
    }

    public void refreshView(final boolean force, final boolean isFilter) {
        // Two requests run in sequence: getEvent loads the event, and its callback sends the card
        // command for that event.
        EventProxy.getInstance().getEvent(eventId, force, new EventCallback() {
            @Override
            public void callback(Event event) {
                // ret comes from the EventCallback; the event must be non-null and the fragment
                // still attached to go on.
                if (ret == 1 && event != null && getActivity() != null) {
                    mEvent = event;
                    String commend = "";
                    if (isFilter) {
                        String actionUrl = event.ActionUrl;
                        // ActionUrl must contain "&r", or lastIndexOf returns -1 and substring
                        // throws. For "a=1&r=2" with gender 1 and ages 20 to 30, the command is
                        // ":@@a=1 AND originalid=1 AND rank>=20 AND rank<=30&r=2".
                        String sql = actionUrl.substring(0, actionUrl.lastIndexOf("&r"));
                        String suffix = actionUrl.substring(actionUrl.lastIndexOf("&r"), actionUrl.length());
                        String last;
                        // Gender 0 adds no originalid clause, so only the rank range is applied.
                        if (gender == 0) {
                            last = " AND rank>=" + minAge + " AND rank<=" + maxAge;
                        } else {
                            last = " AND originalid=" + gender + " AND rank>=" + minAge + " AND rank<=" + maxAge;
                        }
                        commend = ":@@" + sql + last + suffix;
                    }
                    // Without a filter the command is just ":". The two null arguments are where
                    // loadMore passes the last item time and the next page, so this call asks for
                    // the first page of 12.
                    EventProxy.getInstance().command(event.getId(), isFilter? commend : ":", null, null, null, 12, force, new CommandCallback() {
                        @Override
                        public void callback() {
                            if (ret == 1 && getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // If the command returns no events, the spinner stops,
                                        // and a filtered load empties the cards.
                                        if (events.size() > 0) {
                                            // A filtered load replaces the current cards; an
                                            // unfiltered one appends to them.
                                            if(isFilter){
                                                mData.clear();
                                                pageData.clear();
                                            }
                                            mData.addAll(events);
                                            pageData.addAll(events);
                                            refreshPullDownView.setRefreshing(false);
                                            // With cards loaded, the pull-to-refresh container is
                                            // hidden and the like/dislike buttons are shown.
                                            refreshPullDownView.setVisibility(View.GONE);
                                            bottomView.setVisibility(View.VISIBLE);
                                            errorLayout.setVisibility(View.GONE);
                                            listAdapter.notifyDataSetChanged();
                                        } else {
                                            refreshPullDownView.setRefreshing(false);
                                            if (isFilter) {
                                                mData.clear();
                                                pageData.clear();
                                                listAdapter.notifyDataSetChanged();
                                            }
                                        }
                                    }
                                });
                            } else if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshPullDownView.setRefreshing(false);
                                    }
                                });
                            }
                        }
                    });
                } else if (getActivity() != null) {
                    // error is read in the callback before moving to the UI thread. Only the value
                    // "99" shows the error layout; any other failure just stops the spinner.
                    final boolean showError = "99".equals(error);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshPullDownView.setRefreshing(false);
                            if (showError) {
                                errorLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            }
        });
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getBus().unregister(this);
    }

    /**
     * Requests the page after the adapter's last item time and next page index, always forced, and
     * uses the same filter rule as refreshView.
     */
    public void loadMore(boolean isFilter) {
        String commend = "";
        if (isFilter) {
            // Depends on mEvent from an earlier successful refreshView; ActionUrl needs "&r" as in
            // refreshView.
            String actionUrl = mEvent.ActionUrl;
            String sql = actionUrl.substring(0, actionUrl.lastIndexOf("&r"));
            String suffix = actionUrl.substring(actionUrl.lastIndexOf("&r"), actionUrl.length());
            String last;
            if (gender == 0) {
                last = " AND rank>=" + minAge + " AND rank<=" + maxAge;
            } else {
                last = " AND originalid=" + gender + " AND rank>=" + minAge + " AND rank<=" + maxAge;
            }
            commend = ":@@" + sql + last + suffix;
        }
        EventProxy.getInstance().command(eventId, isFilter ? commend : ":", null, listAdapter.getLastItemTime(), listAdapter.getNextDataPage(), 12, true, new CommandCallback() {
                    @Override
                    public void callback() {
                        if (getActivity() != null) {
                            listView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // ret and events come from the CommandCallback. mData is
                                    // cleared so the stack holds only this page, while pageData
                                    // keeps growing.
                                    if (ret == 1 && events.size() > 0 && getActivity() != null) {
                                        mData.clear();
                                        mData.addAll(events);
                                        pageData.addAll(events);
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                listAdapter.notifyDataSetChanged();
                                                refreshPullDownView.setRefreshing(false);
                                                refreshPullDownView.setVisibility(View.GONE);
                                                bottomView.setVisibility(View.VISIBLE);
                                            }
                                        });
                                    } else {
                                        // An empty or failed page brings back the pull-to-refresh
                                        // container and hides the buttons, so the user can pull to
                                        // load again.
                                        refreshPullDownView.setVisibility(View.VISIBLE);
                                        bottomView.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }
                    }
                }
        );
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // data is cleared first because screenChanged adds to it instead of replacing it.
        data.clear();
        screenChanged(newConfig);
    }

    private void screenChanged(Configuration newConfig) {
        // The adapter's cards are copied into data, then mData and pageData are cleared and
        // refilled from that copy, so the same cards appear in the new layout.
        data.addAll(listAdapter.getData());
        mData.clear();
        pageData.clear();
        listAdapter.notifyItemRangeRemoved(0, listAdapter.getItemCount());

        mData.addAll(data);
        pageData.addAll(data);
        // The layout type is switched between landscape and portrait before the full rebind, so
        // each card is inflated with the new layout.
        listAdapter.setType(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
        listAdapter.notifyDataSetChanged();

    }

    /**
     * Otto calls this for each FilterRefresh posted on the bus while the fragment is registered
     * between onCreate and onDestroy.
     */
    @Subscribe
    public void whenDataNeedFilter(FilterRefresh ev) {
        distance = ev.distance;
        gender = ev.gender;
        minAge = ev.minAge;
        maxAge = ev.maxAge;
        // From here on, every refresh and page load builds the filtered command from these values.
        isFilter = true;
        refreshView(true, isFilter);
    }
}
