/*
 * Shows a list of Entry items as swipeable card pages that advance on their own. Each page is
 * built by a BasePageHolder chosen by entry type, and its card is kept in mViews at its position.
 * CardAdapter callers use mViews for elevation lookups, and start and pause use it to control
 * playback. start(position) pauses every live page, starts the holder at that position and
 * schedules a move to the next page after 20 seconds. A card tap moves on at once. setPagerRef
 * must be called before any advance, because playNext moves the ViewPager it stores.
 */
package com.garmeren.android.fragments.helper;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.widget.BasePageHolder;
import com.garmeren.android.widget.CardAdapter;

import java.util.ArrayList;
import java.util.List;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class EntryPageAdapter extends PagerAdapter implements CardAdapter {
    private static final String TAG = "EntryPageAdapter";
    /**
     * Card views indexed by page position. A slot is null until its page is instantiated and again
     * after it is destroyed, so the list can have gaps and can be shorter than mDatas.
     */
    private List<CardView> mViews;
    private List<Entry> mDatas;
    /**
     * Zero until the first page is instantiated, then holds that first card's elevation as the
     * reference for every page's maximum elevation.
     */
    private float mBaseElevation;
    private Activity mActivity;
    private Long mChannelId;
    private ViewPager pagerRef;
    /**
     * Message code of the most recently scheduled auto-advance; pause removes only messages with
     * this code.
     */
    private int lastMessageId = 0;

    /**
     * Any message it receives, whatever its code, moves the pager one page on. The no-argument
     * Handler binds to the constructing thread's Looper, so the adapter must be built on a thread
     * that has one.
     */
    private Handler scheduleHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            playNext();
        }
    };
    /**
     * Tapping any card skips straight to the next page without waiting for the timer.
     */
    private View.OnClickListener onPageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            playNext();
        }
    };

    public EntryPageAdapter(Activity act, Long eventId) {
        mViews = new ArrayList<>();
        mDatas = new ArrayList<>();
        mActivity = act;
        mChannelId = eventId;
        // The player's native libraries are loaded and profiling begun only when
        // SystemUtil.checkCpuArchInfo() returns true; otherwise this step is skipped.
        if (SystemUtil.checkCpuArchInfo()) {
            IjkMediaPlayer.loadLibrariesOnce(null);
            IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        }
    }

    public void setPagerRef(ViewPager pager) {
        this.pagerRef = pager;
    }

    /**
     * Replaces rather than appends: both the entries and the cached card slots are cleared before
     * the new list is added.
     */
    public void setData(List<Entry> ds) {
        mDatas.clear();
        mViews.clear();
        appendData(ds);
    }

    public void appendData(List<Entry> ds) {
        mDatas.addAll(ds);
        // Because getItemPosition reports every page as gone, this makes the ViewPager destroy and
        // rebuild all its pages.
        notifyDataSetChanged();
    }


    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE tells the ViewPager to recreate every page on each data change instead of
        // keeping old ones.
        return PagerAdapter.POSITION_NONE;
    }

    @Override
    public float getBaseElevation() {
        return mBaseElevation;
    }

    @Override
    public CardView getCardViewAt(int position) {
        return position >= 0 && position < mViews.size() ? mViews.get(position) : null;
    }

    public Entry getItemData(int position) {
        // Returns null only for an empty list; otherwise the position is used as given.
        return mDatas.size() > 0 ? mDatas.get(position) : null;
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Events become fund or normal event cards and Chats become media cards. bind receives the
        // 1-based page number and the page count, so the third of five pages binds as 3 of 5.
        Entry entry = mDatas.get(position);
        BasePageHolder holder = null;

        float elevationRate = 1f;

        // holder types: 0 event, 1 fund, 2 chat
        if (entry instanceof Event) {
            Event event = (Event) entry;
            if (event.isFund()) {
                holder = BasePageHolder.createHolder(BasePageHolder.TYPE_EVENT_FUND, mActivity, container, mChannelId);
            } else {
                holder = BasePageHolder.createHolder(BasePageHolder.TYPE_EVENT_NORMAL, mActivity, container, mChannelId);
            }
            holder.bind(event, position + 1, mDatas.size());
        } else if (entry instanceof Chat) {
            Chat chat = (Chat) entry;
            holder = BasePageHolder.createHolder(BasePageHolder.TYPE_CHAT_MEDIA, mActivity, container, mChannelId);
            holder.bind(chat, position + 1, mDatas.size());
            // Chat cards get half the maximum elevation that event cards get.
            elevationRate = 0.5f;
        }

        container.addView(holder.getView());
        if (mBaseElevation == 0) {
            mBaseElevation = holder.getView().getCardElevation();
        }
        // Example: a base elevation of 2 gives a maximum elevation of 16 for event cards and 8 for
        // chat cards.
        holder.getView().setMaxCardElevation(mBaseElevation * 8 * elevationRate);

        // mViews is indexed by position; missing slots are padded with null so pages created in
        // any order land at their own index.
        while (mViews.size() <= position)
            mViews.add(null);
        mViews.set(position, holder.getView());

        holder.getView().setOnClickListener(onPageClickListener);
        return holder.getView();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        CardView cardView = (CardView) object;
        // Relies on the holder being stored as its card's tag.
        BasePageHolder holder = (BasePageHolder) cardView.getTag();
        holder.getView().setOnClickListener(null);
        holder.release();
        container.removeView(cardView);

        if (mViews.size() > position) {
            // Only the slot is set to null; the list is not shrunk, so other positions keep their
            // indices.
            mViews.set(position, null);
        }
    }

    public void start(int position) {
        // Pausing every live page and the pending advance first means at most one holder plays at
        // a time.
        pause();
        // A slot is null until its page is made, and again once it is destroyed.
        if (mDatas.size() > 0 && mViews.size() > position && mViews.get(position) != null) {
            View view = mViews.get(position);
            BasePageHolder holder = (BasePageHolder) view.getTag();
            holder.start();

            // Each schedule gets a fresh message code so pause can cancel exactly the latest one.
            // 20 * 1000 ms keeps the page up for 20 seconds before playNext.
            scheduleHandler.sendEmptyMessageDelayed(++lastMessageId, 20 * 1000);
        }

    }

    public void pause() {
        scheduleHandler.removeMessages(lastMessageId);

        for (View view : mViews) {
            if (view != null) {
                BasePageHolder holder = (BasePageHolder) view.getTag();
                holder.pause();
            }
        }
    }

    private void playNext() {
        // Animates to the next page and wraps from the last page to page 0; with 4 entries, index
        // 3 goes to 0.
        int index = pagerRef.getCurrentItem();
        if (index < mDatas.size() - 1) {
            pagerRef.setCurrentItem(++index, true);
        } else {
            pagerRef.setCurrentItem(0, true);
        }
    }
}
