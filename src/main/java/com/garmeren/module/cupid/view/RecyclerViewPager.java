/*
 * Adds page snapping and page-change notification to a RecyclerView. A PagerSnapHelper attached in
 * the constructor settles each fling on one item; when scrolling goes idle under a
 * LinearLayoutManager, the snapped view's adapter position is compared with the stored current
 * position and, if it differs, every registered listener gets the old and new positions.
 */
package com.garmeren.module.cupid.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView that stops on whole pages and tells its listeners when the page changes.
 */
public class RecyclerViewPager extends RecyclerView {

    private final PagerSnapHelper snapHelper = new PagerSnapHelper();
    private final List<OnPageChangedListener> mOnPageChangedListeners = new ArrayList<OnPageChangedListener>();
    /**
     * Starts at 0, so settling on the first page at startup fires no change.
     */
    private int mCurrentPosition = 0;

    public RecyclerViewPager(Context context) {
        this(context, null);
    }

    public RecyclerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        snapHelper.attachToRecyclerView(this);
    }

    public void addOnPageChangedListener(OnPageChangedListener listener) {
        mOnPageChangedListeners.add(listener);
    }

    public int getCurrentPosition() {
        return mCurrentPosition;
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_IDLE && getLayoutManager() instanceof LinearLayoutManager) {
            View snapView = snapHelper.findSnapView(getLayoutManager());
            // No snap view, as with an empty adapter, keeps the current position and tells no one.
            if (snapView == null) {
                return;
            }
            int position = getLayoutManager().getPosition(snapView);
            if (position != mCurrentPosition) {
                // Updated before the listeners run, so getCurrentPosition already returns the new
                // page inside OnPageChanged.
                int old = mCurrentPosition;
                mCurrentPosition = position;
                for (OnPageChangedListener listener : mOnPageChangedListeners) {
                    listener.OnPageChanged(old, position);
                }
            }
        }
    }

    public interface OnPageChangedListener {
        void OnPageChanged(int oldPosition, int newPosition);
    }
}
