/*
 * Shows a swipeable deck of Event cards for one home ID and pages more cards in as the deck runs
 * low. initData fetches the home event, and configContent runs that event's command and fills two
 * lists: mData, the cards still in the deck, and mTotalData, every entry loaded so far, which
 * drives the paging cursor and page number. Swipe callbacks remove the front card, call
 * confirmFollow on a right swipe, and call loadMore when the deck is near empty. The buttons swipe
 * the front card or open a chat room for it. Network callbacks hop to the UI thread before they
 * touch the lists or the adapter.
 */
package com.garmeren.android.fragments.style.stylefive;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garmeren.android.R;
import com.garmeren.android.activities.RoomActivity;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Geo;
import com.garmeren.android.model.Like;
import com.garmeren.android.model.Quiz;
import com.garmeren.android.utils.SpellUtil;
import com.garmeren.android.utils.stylecupid.CardAdapter;
import com.garmeren.android.view.flingswipe.SwipeFlingAdapterView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CenterHomeFragment extends Fragment implements View.OnClickListener {


    /**
     * Natural height of the button row, measured in onCreateView and passed to CardAdapter
     * together with mTopHeight.
     */
    private int mBottomHeight;
    /**
     * Static, so the value from the latest newInstance call is shared by every instance, including
     * one the system rebuilds through the empty constructor.
     */
    private static  int mTopHeight;

    private ImageView leftUnlike;
    private ImageView rightLike;
    private LinearLayout llBtnLayout;
    private ImageView enterChat;

    private View contentView;
    private ViewPager vpContent;
    private List<Fragment> dataPagers;
    /**
     * Cards still in the deck: the front card is removed on each swipe, and an empty page clears
     * the whole list.
     */
    private ArrayList<Event> mData;
    /**
     * Every entry loaded so far, never cleared in this class; the paging cursor and page number
     * come from it, so cards already swiped still count.
     */
    private ArrayList<Event> mTotalData;
    private Handler uiHandler = new Handler();



    private SwipeFlingAdapterView frameCardInfo;
    private CardAdapter adapter;
    /**
     * Event of the last card swiped right, read by addUserFollow.
     */
    private Event currentPersonData;

    private int i;
    /**
     * Kept after the first load so loadMore sends the same command for each later page.
     */
    private String cmd;
    private Event mEvent;
    private Long homeId;
    private LoadCupidCallback loadCupidCallback;
    /**
     * Set before each paging request and cleared in its callback, either on the UI thread or at
     * once when the fragment has no activity.
     */
    private boolean loadingMore;

    private FragmentActivity activity;

    /**
     * homeId also goes into the arguments Bundle, so onCreateView can read it back after the
     * system recreates the fragment; the callback and top height live only in fields.
     */
    public static CenterHomeFragment newInstance(Long homeId, LoadCupidCallback loadCupidCallback,int topHeight) {
        CenterHomeFragment fragment = new CenterHomeFragment();
        fragment.homeId = homeId;
        Bundle args = new Bundle();
        args.putSerializable("homeId", homeId);
        fragment.setArguments(args);
        mTopHeight = topHeight;
        fragment.loadCupidCallback = loadCupidCallback;
        return fragment;
    }

    public CenterHomeFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments take precedence over the field, which is null on a fragment built by the
        // empty constructor.
        if (getArguments() != null) {
            homeId = (Long) getArguments().getSerializable("homeId");
        }
        contentView = inflater.inflate(R.layout.fragment_livecupid_center, container, false);

        frameCardInfo = (SwipeFlingAdapterView) contentView.findViewById(R.id.frame_card_info);

        activity = getActivity();
        leftUnlike = (ImageView)contentView.findViewById(R.id.left);
        rightLike = (ImageView)contentView.findViewById(R.id.right);
        enterChat = (ImageView) contentView.findViewById(R.id.chat);
        llBtnLayout = (LinearLayout) contentView.findViewById(R.id.ll_btn_layout);
        // Measuring with UNSPECIFIED specs before layout gives the row's wanted height, so
        // CardAdapter can be given it now.
        int w = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        llBtnLayout.measure(w, h);
        mBottomHeight = llBtnLayout.getMeasuredHeight();

        // Starts the network load here; the deck adapter itself is bound later, in onViewCreated
        // through init.
        initData();

        return contentView;
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    private void init() {

        initListener();

        initAdapter();

    }

    private void initData() {
        // A null event ends the load with no cards shown.
        EventProxy.getInstance().getEvent(homeId, false,new EventCallback() {
            @Override
            public void callback(Event event) {
                if (event == null) return;
                configContent(event,false);
            }
        });
    }

    private void configContent(final Event event, final boolean refresh) {
        // Kept so loadMore can derive the command again if cmd is still null or ":".
        mEvent = event;
        cmd = null;
        // The home event's "iCMD" is the command, or ":" without one.
        if (cmd == null || ":".equals(cmd)) {
            cmd = event.hasTransferInfo("iCMD") ? event.getTransferInfo("iCMD") : ":";
        }
        // Requests the first page with no cursor; ret, likes and getAll() used in the callback
        // belong to CommandCallback.
        EventProxy.getInstance().command(homeId,
                cmd, null, null, false, new CommandCallback() {

                    @Override
                    public void callback() {
                        // The reply may arrive after the fragment is detached; with no activity
                        // the result is dropped.
                        if (CenterHomeFragment.this.getActivity() != null) {
                            CenterHomeFragment.this.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The activity is checked again because it may detach between
                                    // posting and running, and ret must be 1 for the result to be
                                    // used.
                                    if (ret == 1 && CenterHomeFragment.this.getActivity() != null) {
                                        // Only for this one event ID are the likes sorted, by
                                        // their spelled form of Title, ignoring case.
                                        if (event.ID == Event.EVENT_CONTACT && likes.size() > 0) {
                                            for (Like like : likes) {
                                                like.t_Spell = SpellUtil.getSpells(like.Title);
                                            }
                                            // Example: spelled forms "b" and "A" sort as "A", "b".
                                            Collections.sort(likes, new Comparator<Like>() {
                                                @Override
                                                public int compare(Like lhs, Like rhs) {
                                                    return lhs.t_Spell.compareToIgnoreCase(rhs.t_Spell);
                                                }
                                            });
                                        }
                                        if (mData == null) {
                                            mData = new ArrayList<>();
                                        }
                                        if (mTotalData == null) {
                                            mTotalData = new ArrayList<>();
                                        }
                                        List<Entry> all = getAll();
                                        // mData is cleared so the deck restarts with this page,
                                        // but mTotalData is only appended to, so after a reload it
                                        // holds the earlier entries as well.
                                        mData.clear();

                                        for (int i = 0; i < all.size(); i++) {
                                            // Each entry is cast to Event, so the page must hold
                                            // Events only.
                                            mData.add((Event) all.get(i));
                                            mTotalData.add((Event) all.get(i));
                                        }

                                        // An adapter made here is not yet set on frameCardInfo;
                                        // initAdapter reuses it and binds it when it runs.
                                        if (adapter == null) {
                                            adapter = new CardAdapter(frameCardInfo.getContext(), activity, mData,mTopHeight,mBottomHeight);
                                        }

                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            });
                        }
                    }
                });
    }

    /**
     * Makes sure both lists and the adapter exist, whichever of this and configContent runs first,
     * then binds the adapter. CardAdapter is given mData itself, so list changes show after
     * notifyDataSetChanged.
     */
    private void initAdapter() {

        if (mTotalData == null){
            mTotalData = new ArrayList<>();
        }

        if (mData == null){
            mData = new ArrayList<>();
        }

        if (adapter == null){
            adapter = new CardAdapter(leftUnlike.getContext(),activity,mData,mTopHeight,mBottomHeight);
        }

        frameCardInfo.setAdapter(adapter);

        initCardInfoListener();


    }

    /**CardInfo 的 滑动监听
     *
     */
    private void initCardInfoListener() {
        // The card view calls these methods as cards leave or the deck runs low.
        frameCardInfo.setFlingListener(new SwipeFlingAdapterView.onFlingListener() {
            @Override
            public void removeFirstObjectInAdapter() {
                // Only the deck loses the card; mTotalData keeps it, so the cursor and page number
                // never move back.
                mData.remove(0);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onLeftCardExit(Object dataObject) {
            }

            @Override
            public void onRightCardExit(Object dataObject) {
                // The card object is cast to Event and kept for addUserFollow.
                currentPersonData = (Event) dataObject;
                addUserFollow();
            }

            @Override
            public void onAdapterAboutToEmpty(int itemsInAdapter) {
                // This may fire more than once while a page is still loading; loadMore ignores
                // calls until the pending command returns.
                loadMore();
            }

            @Override
            public void onScroll(float scrollProgressPercent) {

            }
        });

        // Optionally add an OnItemClickListener
        frameCardInfo.setOnItemClickListener(new SwipeFlingAdapterView.OnItemClickListener() {
            @Override
            public void onItemClicked(int itemPosition, Object dataObject) {

            }
        });
    }

    /**
     * 初始化监听事件
     */
    private void initListener() {
        leftUnlike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // swipe the top card to the left (unlike)
                frameCardInfo.getTopCardListener().selectLeft();
            }
        });

        rightLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // swipe the top card to the right (like)
                frameCardInfo.getTopCardListener().selectRight();
            }
        });

        enterChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                EnterToChat();
            }
        });
    }

    /**进入聊天界面
     *
     */
    private void EnterToChat() {

        // The chat target is the front card, mData.get(0); with an empty deck nothing is sent.
        if (!mData.isEmpty() && mData.get(0) != null){

            // Builds a command from the front card's AccountID and sends it to the chat event.
            EventProxy.getInstance().command(Event.EVENT_CHAT, ":?@" + mData.get(0).AccountID, null, null, new CommandCallback() {
                @Override
                public void callback() {
                    if (ret == 1) {
                        if (likes != null && likes.size() > 0) {
                            // The first like in the reply is the room whose ID is passed to
                            // RoomActivity; activity was stored in onCreateView.
                            final Like room = likes.get(0);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    RoomActivity.goActivity(leftUnlike.getContext(), room.ID);
                                }
                            });

                        }
                    }
                }
            });

        }

    }


    /**
     * Calls confirmFollow with the ID of currentPersonData and true.
     */
    private void addUserFollow() {
        UserProxy.getInstance().confirmFollow(currentPersonData.ID, true, new BaseCallback() {
            @Override
            public void callback() {
                if (ret == 1) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            }
        });
    }

    public void loadMore() {
        // Paging goes on from the first page that initData loads; until it is in, the empty deck
        // asking for more would fetch that same page again and show every card twice.
        if (loadingMore || mTotalData == null || mTotalData.isEmpty()) return;
        loadingMore = true;
        // cmd is recomputed only while it is null or ":"; after the first load it holds the home
        // event's command.
        if (cmd == null || ":".equals(cmd)) {

            if (mEvent != null) {
                cmd = mEvent.hasTransferInfo("iCMD") ? mEvent.getTransferInfo("iCMD") : ":";
            }
        }
        // Sends the newest positive entry time as the cursor and a page value counted from
        // mTotalData; with 10 entries loaded, the page value is 11.
        EventProxy.getInstance().command(homeId,
                cmd, null, getLastItemTime(), getNextDataPage(), new CommandCallback() {
                    @Override
                    public void callback() {
                        if (CenterHomeFragment.this.getActivity() != null) {
                            CenterHomeFragment.this.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Cleared first, even when ret is not 1, so a failed page does
                                    // not block later calls.
                                    loadingMore = false;
                                    if (ret == 1) {
                                        List<Entry> l = getAll();
                                        // An empty page clears mData and then reloads from the
                                        // start through initData. mTotalData keeps every earlier
                                        // entry, so later cursors still come from the old items.
                                        if (l.size() > 0) {
                                            for (int i = 0; i < l.size(); i++) {
                                                mData.add((Event)l.get(i));
                                                mTotalData.add((Event) l.get(i));
                                            }
                                            adapter.notifyDataSetChanged();
                                        } else {
                                            //data is ending.
                                            mData.clear();
                                            adapter.notifyDataSetChanged();
                                            initData();
                                        }
                                    }
                                }
                            });
                        } else {
                            // The reply is dropped without an activity, but the flag is still
                            // cleared so paging can resume later.
                            loadingMore = false;
                        }
                    }
                });

    }

    /**
     * Walks back from the newest entry for the first positive time and returns it as the paging
     * cursor, or 0 if none is found. Every entry, the oldest included, is checked.
     */
    Long getLastItemTime() {
        // Example: times 5, 0 and null, from oldest to newest, give 5, because the newest two are
        // skipped.
        for (int i = 1; i <= mTotalData.size(); i++) {
            Entry entry = mTotalData.get(mTotalData.size() - i);
            if (entry.getTime() != null && entry.getTime() > 0)
                return entry.getTime();
        }
        return 0L;
    }

    /**
     * Counts entries of the six listed types, then adds one when any were found: 10 counted gives
     * 11, and none gives 0. Only Events are added to mTotalData here, so the count equals its
     * size.
     */
    int getNextDataPage() {
        int nt = 0;
        for (Entry entry : mTotalData) {
            if (entry instanceof Event
                    || entry instanceof Chat
                    || entry instanceof Geo
                    || entry instanceof Comment
                    || entry instanceof Like
                    || entry instanceof Quiz)
                nt++;
        }
        if (nt > 0)
            ++nt;
        return nt;
    }

    /**
     * Takes an Event; newInstance stores the given one in loadCupidCallback.
     */
    public interface LoadCupidCallback {
        void callback(Event event);
    }
}
