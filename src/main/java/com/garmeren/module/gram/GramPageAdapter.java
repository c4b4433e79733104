/*
 * Pager adapter that shows a list of Chat items as card pages and controls video playback on them.
 * instantiateItem asks CardHolderFactory for a holder per Chat, binds it, and records its CardView
 * in mViews at the page position. getCardViewAt reads from that same list. destroyItem releases
 * the holder and nulls its slot so indices stay aligned with positions. start and pause find each
 * holder again through the CardView tag, and pausing every card first makes only the requested
 * page play.
 */
package com.garmeren.module.gram;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.factory.CardHolderFactory;
import com.garmeren.android.view.timeline.CardDeforeHolder;
import com.garmeren.android.widget.CardAdapter;

import java.util.ArrayList;
import java.util.List;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class GramPageAdapter extends PagerAdapter implements CardAdapter {
    private List<CardView> mViews = new ArrayList<>();
    private List<Chat> mDatas = new ArrayList<>();
    private float mBaseElevation;
    private Activity mActivity;
    private Long mChannelId;
    /**
     * Scratch reference overwritten by each method; it only holds the most recently touched
     * holder.
     */
    private CardDeforeHolder holder;

    public GramPageAdapter(Activity act, Long eventId) {
        this.mActivity = act;
        this.mChannelId = eventId;
        // The native player libraries are loaded up front only when SystemUtil.checkCpuArchInfo
        // returns true.
        if (SystemUtil.checkCpuArchInfo()) {
            IjkMediaPlayer.loadLibrariesOnce(null);
            IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        }
    }

    /**
     * Replaces the whole list rather than adding to it, then refreshes the pager.
     */
    public void appendData(List<Chat> ds) {
        mDatas.clear();
        mDatas.addAll(ds);
        notifyDataSetChanged();
    }

    @Override
    public float getBaseElevation() {
        return mBaseElevation;
    }

    @Override
    public CardView getCardViewAt(int position) {
        // Returns null both for out-of-range positions and for slots whose page was destroyed.
        return position >= 0 && position < mViews.size() ? mViews.get(position) : null;
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        CardHolderFactory factory = new CardHolderFactory();
        holder = factory.getHolder(mDatas.get(position), mActivity, container, mChannelId);
        if (holder != null && holder.getView() != null) {
            container.addView(holder.getView());
            holder.bindData(mDatas.get(position));
            // The base elevation is taken from the first card with a non-zero elevation, and the
            // maximum is set to eight times that, for example 2 gives 16.
            if (mBaseElevation == 0) {
                mBaseElevation = holder.getView().getCardElevation();
            }
            holder.getView().setMaxCardElevation(mBaseElevation * 8.0F);
            // Reuses the slot when the position was seen before; otherwise the card is appended.
            if (mViews.size() > position) {
                mViews.set(position, holder.getView());
            }else {
                mViews.add(holder.getView());
            }
        }

        return holder.getView();
    }


    @Override
    public int getItemPosition(Object object) {
        // Reporting POSITION_NONE makes ViewPager treat every page as stale after
        // notifyDataSetChanged, so all pages are destroyed and rebuilt with the new data.
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        CardView cardView = (CardView) object;
        holder = (CardDeforeHolder) cardView.getTag();
        // Frees the video player before the card leaves the pager.
        holder.release();
        container.removeView((CardView) object);
        // The slot is nulled rather than removed so later positions keep their indices.
        mViews.set(position,null);
    }

    public void start(int position) {

        // Pauses every live card first, so at most the card at position is left playing.
        pause();
        if(mDatas.size()>0&&mViews.size()>0){
            CardView cardView = mViews.get(position);
            holder = (CardDeforeHolder) cardView.getTag();
            holder.start();
        }
    }

    public void pause() {
        for (CardView view: mViews) {
            // Null slots belong to destroyed pages and are skipped.
            if (view!=null) {
                holder = (CardDeforeHolder) view.getTag();
                holder.pause();
            }
        }
    }


}
