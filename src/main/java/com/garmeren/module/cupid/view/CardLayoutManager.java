/*
 * Stacks the first MAX_SHOW_COUNT adapter items centred on top of each other, the first item in
 * front, each card further down scaled by SCALE_GAP and moved down by a fraction of its height.
 * Only the front card gets the touch listener, whose ACTION_DOWN hands the holder to the given
 * ItemTouchHelper; the drag itself is drawn by CardItemTouchHelperCallback, which reads the same
 * constants so a dragged stack lines up with the laid out one.
 */
package com.garmeren.module.cupid.view;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;

/**
 * Lays the cupid deck out as a stack: the first card on top, up to MAX_SHOW_COUNT cards shown,
 * each lower one a little smaller and lower. Touching the top card starts its swipe.
 */
public class CardLayoutManager extends RecyclerView.LayoutManager {

    public static final int MAX_SHOW_COUNT = 3;
    public static final float SCALE_GAP = 0.05f;
    public static final int TRANS_Y_GAP = 30;
    public static final float ROTATION = 15f;

    private final RecyclerView mRecyclerView;
    private final ItemTouchHelper mItemTouchHelper;

    public CardLayoutManager(RecyclerView recyclerView, ItemTouchHelper itemTouchHelper) {
        this.mRecyclerView = recyclerView;
        this.mItemTouchHelper = itemTouchHelper;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onLayoutChildren(final RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Every layout starts from scratch: all attached views go to scrap and the visible cards
        // are added again, so a data change rebuilds the whole stack; with no items nothing is
        // added.
        detachAndScrapAttachedViews(recycler);
        int itemCount = getItemCount();
        int shown = Math.min(itemCount, MAX_SHOW_COUNT);
        // the lowest card first, so the top card is drawn last
        for (int position = shown - 1; position >= 0; position--) {
            final View view = recycler.getViewForPosition(position);
            addView(view);
            measureChildWithMargins(view, 0, 0);
            int widthSpace = getWidth() - getDecoratedMeasuredWidth(view);
            int heightSpace = getHeight() - getDecoratedMeasuredHeight(view);
            layoutDecoratedWithMargins(view, widthSpace / 2, heightSpace / 2,
                    widthSpace / 2 + getDecoratedMeasuredWidth(view),
                    heightSpace / 2 + getDecoratedMeasuredHeight(view));
            view.setRotation(0f);
            // Example for a 900 px card: position 1 gets scale 0.95 and offset 1 * 900 / 30 = 30
            // px, position 2 gets 0.90 and 60 px; the offset uses int division.
            view.setScaleX(1 - position * SCALE_GAP);
            view.setScaleY(1 - position * SCALE_GAP);
            view.setTranslationY(position * view.getMeasuredHeight() / TRANS_Y_GAP);
            // Listeners are set on every layout because views are recycled; a card that moved down
            // must lose the listener it had on top.
            if (position == 0) {
                view.setOnTouchListener(mOnTouchListener);
            } else {
                view.setOnTouchListener(null);
            }
        }
    }

    private final View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            RecyclerView.ViewHolder childViewHolder = mRecyclerView.getChildViewHolder(v);
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                mItemTouchHelper.startSwipe(childViewHolder);
            }
            // Returns false so the touch is not consumed and the view still gets its own click
            // handling.
            return false;
        }
    };
}
