/*
 * Shows a deck of chat cards for one event as swipeable pages, with optional ad banners above and
 * below. onCreateView reads the event id, following id and source mode from the arguments,
 * connects the ViewPager to a GramPageAdapter, and requests the account profile to decide on ads.
 * onViewCreated and pull-to-refresh then call lodeDate, which refills the shared list and passes
 * it to the adapter. Each selected or settled page triggers isAnswer, which fetches that card's
 * comments and, if the current account has commented, schedules a move to the next page after
 * three seconds. A MoveToNextEvent from the bus schedules the same move.
 */
package com.garmeren.android.fragments;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.common.ads.AdsProxy;
import com.garmeren.android.events.zorro.MoveToNextEvent;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatListCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.widget.HorizitalRefreshLayout;
import com.garmeren.android.widget.ShadowTransformer;
import com.garmeren.module.gram.GramPageAdapter;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class CardFragment extends Fragment {

    private static final String TAG = "CardFragment";
    /**
     * Page index recorded when a drag starts, and -1 otherwise; isAnswer with state 0 compares it
     * with the page that is current once the pager is idle.
     */
    int item = -1;
    /**
     * The cards shown, indexed by pager position, so list.get(mPageView.getCurrentItem()) is the
     * chat on screen.
     */
    private List<Chat> list;
    private ViewPager mPageView;
    private GramPageAdapter mPageAdapter;
    private HorizitalRefreshLayout cardRefresh;
    private AdsProxy adsProxy;
    private LinearLayout topAdLayout;
    private LinearLayout bottomAdLayout;
    private Long eventId;
    private Long followingId;
    private int from;
    private int SlipX;
    private int StartX;
    /**
     * Last page index reported by onPageScrolled; the shown code writes it but never reads it.
     */
    private int scrollPageNum;
    private Cursor cursor;
    private SQLiteDatabase sdb;
    private long changedId = 0;
    /**
     * Runs the delayed page advances, and a drag clears every message pending on it; lodeDate
     * replaces it after each load.
     */
    Handler handler;


    /**
     * Values go into the arguments Bundle, which the fragment keeps when it is recreated. A from
     * value of 1 loads chats directly, and any other value loads through the event command.
     */
    public static CardFragment newInstance(Long id, long followingId,int from) {
        CardFragment fragment = new CardFragment();
        Bundle args = new Bundle();
        args.putLong("eventId", id);
        args.putLong("followingId", followingId);
        args.putInt("from", from);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_card, container, false);
        // Registered here and unregistered in onDestroyView, so whenMoveToNext fires only while the
        // view exists.
        EventBus.getBus().register(this);
        handler = new Handler();
        topAdLayout = (LinearLayout) contentView.findViewById(R.id.ad_container_top);
        bottomAdLayout = (LinearLayout) contentView.findViewById(R.id.ad_container_bottom);
        // Ads appear only when the profile was not created today. For each side, a transfer-info
        // value of "0" always hides the banner, "1" always shows it, and any other value falls
        // back to the AppConfiguration flag. For example, topAds = 1 with no transfer value shows
        // the top banner, but the same flag with "0" hides it.
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, true, new EventCallback() {
            @Override
            public void callback(final Event evt) {
                // The reply can arrive after the fragment has left its activity, so it is dropped
                // then; the views are touched only on the UI thread.
                if (getActivity() == null || evt == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!DateUtil.isCreatToday(evt.CreateTime)) {
                            String topAdsInTransferinfo=evt.getTransferInfo("topAds");
                            if ((!"0".equals(topAdsInTransferinfo)) && (AppConfiguration.get().topAds == 1|| "1".equals(topAdsInTransferinfo))) {
                                topAdLayout.setVisibility(View.VISIBLE);
                                adsProxy = new AdsProxy();
                                adsProxy.insertAds(getActivity(), topAdLayout, 2);
                            }
                            String bottomAdsInTransferinfo=evt.getTransferInfo("bottomAds");
                            if ((!"0".equals(bottomAdsInTransferinfo)) && (AppConfiguration.get().bottomAds == 1||"1".equals(bottomAdsInTransferinfo))) {
                                bottomAdLayout.setVisibility(View.VISIBLE);
                                adsProxy = new AdsProxy();
                                adsProxy.insertAds(getActivity(), bottomAdLayout, 2);
                            }
                        }

                    }
                });
            }
        });
        list = new ArrayList<>();
        cardRefresh = (HorizitalRefreshLayout) contentView.findViewById(R.id.card_refresh);
        // Bundle.getLong returns 0 when the key is absent, so a fragment not built by newInstance
        // loads with id 0.
        eventId = getArguments().getLong("eventId");
        followingId = getArguments().getLong("followingId");
        from = getArguments().getInt("from",0);
        mPageView = (ViewPager) contentView.findViewById(R.id.pager_view);
        mPageAdapter = new GramPageAdapter(getActivity(), eventId);
        ShadowTransformer mCardShadowTransformer = new ShadowTransformer(mPageView, mPageAdapter);
        mPageView.setAdapter(mPageAdapter);
        mPageView.setPageTransformer(false, mCardShadowTransformer);
        // Keeps up to three pages on each side of the current one alive in the pager.
        mPageView.setOffscreenPageLimit(3);
        mCardShadowTransformer.enableScaling(true);
        mPageView.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                Log.i(TAG, "onPageScrolled: ========" + i);
                scrollPageNum = i;
            }

            @Override
            public void onPageSelected(int i) {
                // Tells the adapter which page is now current, then checks the card with state
                // 100, which takes isAnswer's default branch and always schedules an advance when
                // the user has answered.
                mPageAdapter.start(i);
                if (list.size() > 0) {
                    isAnswer(list.get(mPageView.getCurrentItem()), 100);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // State 0 is ViewPager's idle state and 1 is its dragging state. Dragging from
                // page 2 to page 3 sets item to 2, onPageSelected(3) schedules an advance, and
                // then at idle 3 ≠ 2, so no second advance is posted. A drag that snaps back to
                // page 2 never selects a page, so at idle item equals 2 and the advance is posted
                // there.
                switch (state) {
                    case 0:
                        if (list.size() > 0) {
                            isAnswer(list.get(mPageView.getCurrentItem()), 0);
                        }
                        break;
                    case 1:
                        // Cancels any pending auto-advance so it cannot move the pager while the
                        // user is dragging it.
                        handler.removeCallbacksAndMessages(null);
                        item = mPageView.getCurrentItem();
                        break;
                }

            }
        });
        mPageView.addOnAdapterChangeListener(new ViewPager.OnAdapterChangeListener() {
            @Override
            public void onAdapterChanged(@NonNull ViewPager viewPager, @Nullable PagerAdapter pagerAdapter, @Nullable PagerAdapter pagerAdapter1) {
                CLog.e(TAG,"============================================================");
            }
        });
        // Pull-to-refresh reloads everything through refreshView(true).
        cardRefresh.setmListener(new HorizitalRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshView(true);
            }
        });
        return contentView;
    }

    /**
     * Reloads only when the flag is true.
     */
    private void refreshView(boolean b) {
        if (b) {
            lodeDate(followingId, eventId);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        // Initial load. It runs after onCreateView, so the pager, adapter and arguments are
        // already set.
        lodeDate(followingId, eventId);
    }


    /**
     * With from == 1, fetches the chats and keeps only broadcast ones. Otherwise, fetches the
     * event and sends a command with a "lat,lng,radius" geocode. Both paths act only when ret is 1
     * and the activity is still attached.
     */
    private void lodeDate(long follewId, long eventid) {
        if (from == 1){
            LikeProxy.getInstance().getChatsFromServer(follewId, eventid, null, new ChatListCallback() {
                @Override
                public void callback(final List<Chat> chats) {
                    // An empty or failed result leaves the list and adapter unchanged.
                    if (ret == 1 && chats.size() > 0 && getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                list.clear();
                                for (int i = 0; i < chats.size(); i++) {
                                    if (chats.get(i).Type == Chat.TYPE_BROADCAST) {
                                        list.add(chats.get(i));
                                    }
                                }
                                // The whole rebuilt list is passed to the adapter after it is
                                // cleared and refilled.
                                mPageAdapter.appendData(list);
                                startFirst();
                                cardRefresh.setRefreshing(false);
                                handler = new Handler();
                                if (list.size() > 0) {
                                    // Checks the card on screen right after loading, so a first
                                    // card the user already answered also advances.
                                    isAnswer(list.get(mPageView.getCurrentItem()), 100);
                                }
                            }
                        });
                    }
                }
            });
        }else {
            EventProxy.getInstance().getEvent(eventId, new EventCallback() {
                @Override
                public void callback(final Event evt) {
                    if (evt == null || getActivity() == null) return;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // For example, lat 1.5, lng 2.5 and radius 3 give "1.5,2.5,3".
                            String geocode = evt.getLat() + "," + evt.getLng() + "," + evt.Radius;
                            EventProxy.getInstance().command(eventId, ":", geocode, null, true, new CommandCallback() {
                                @Override
                                public void callback() {
                                    if (ret == 1 && getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                list.clear();
                                                list.addAll(chats);
                                                mPageAdapter.appendData(list);
                                                startFirst();
                                                cardRefresh.setRefreshing(false);
                                                handler = new Handler();
                                                if (list.size() > 0) {
                                                    isAnswer(list.get(mPageView.getCurrentItem()), 100);
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    });
                }
            });
        }

    }

    /**
     * Starts the first page after one second. It uses its own Handler rather than the shared one,
     * so a drag does not cancel it.
     */
    private void startFirst() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mPageAdapter != null) {
                    mPageAdapter.start(0);
                }
            }
        }, 1000);
    }

    @Override
    public void onResume() {
        super.onResume();
        // mPageAdapter is null until onCreateView has run.
        if (mPageAdapter != null) {
            mPageAdapter.start(mPageView.getCurrentItem());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mPageAdapter != null) {
            mPageAdapter.pause();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the register call in onCreateView, so bus events stop reaching a fragment
        // that has no view.
        EventBus.getBus().unregister(this);
    }

    @Subscribe
    public void whenMoveToNext(MoveToNextEvent ev) {
        if (ev != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mPageView.setCurrentItem(mPageView.getCurrentItem() + 1);
                }
            }, 3000);
        }
    }

    /**
     * Fetches the comments of linkChat as a chat comment, keyed by its following id and its id.
     * The account check compares absolute values, so an AccountID of -42 matches account 42.
     * States 1 and 2 do nothing. State 0 advances only if the page is unchanged since the drag
     * began, then resets item. Any other state advances unconditionally. With no matching comment,
     * nothing is scheduled.
     */
    private void isAnswer(final Chat linkChat, final int state) {
        CommentProxy.getInstance().getList(linkChat.getFollowingId(), linkChat.getId(), Comment.TYPE_CHAT, null, true, null, null, new CommentListCallback() {
            @Override
            public void callback(final List<Comment> comments) {
                // A failed or empty comment list schedules nothing.
                if (ret == 1 && comments.size() > 0 && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // only the first comment by the current account decides whether to advance
                            for (int j=0; j < comments.size();j++){
                                if (Math.abs(comments.get(j).AccountID) != AppConfiguration.get().ACCOUNT_ID){
                                    continue;
                                }
                                switch (state) {
                                    case 1:
                                    case 2:
                                        break;
                                    case 0:
                                        if (item == mPageView.getCurrentItem()) {
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mPageView.setCurrentItem(mPageView.getCurrentItem() + 1);
                                                }
                                            }, 3000);
                                        }
                                        item = -1;
                                        break;
                                    default:
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                mPageView.setCurrentItem(mPageView.getCurrentItem() + 1);
                                            }
                                        }, 3000);
                                        break;
                                }
                                return;
                            }
                        }
                    });
                }
            }
        });
    }
}
