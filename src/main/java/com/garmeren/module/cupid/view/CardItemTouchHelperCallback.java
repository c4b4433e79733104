/*
 * Turns sideways swipes of the top deck card into data removals and feedback for an
 * OnSwipeListener. ItemTouchHelper calls back here: getMovementFlags allows left and right only
 * under a CardLayoutManager, onChildDraw tilts the dragged card and lifts the cards under it in
 * step with the drag, and onSwiped removes the item from the list it was given, then refreshes the
 * adapter so the layout manager rebuilds the stack. Automatic swipe is off, so a swipe begins only
 * when CardLayoutManager's touch listener calls startSwipe.
 */
package com.garmeren.module.cupid.view;

import android.graphics.Canvas;
import android.view.View;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import java.util.List;

/**
 * Swipe handling of the cupid deck: only the top card moves, sideways; a swiped card is taken out
 * of the data and the listener is told (1 = left, 4 = right), and once more when the deck is empty.
 */
public class CardItemTouchHelperCallback<T> extends ItemTouchHelper.Callback {

    public static final int SWIPED_LEFT = 1;
    public static final int SWIPED_RIGHT = 4;

    private final RecyclerView.Adapter adapter;
    private List<T> dataList;
    private OnSwipeListener<T> mListener;

    public CardItemTouchHelperCallback(RecyclerView.Adapter adapter, List<T> dataList) {
        this.adapter = adapter;
        this.dataList = dataList;
    }

    public void setOnSwipedListener(OnSwipeListener<T> mListener) {
        this.mListener = mListener;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int swipeFlags = 0;
        if (recyclerView.getLayoutManager() instanceof CardLayoutManager) {
            swipeFlags = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        }
        return makeMovementFlags(0, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Drops the touch listener so the leaving card can't start another swipe; the next layout
        // gives the new top card its own.
        viewHolder.itemView.setOnTouchListener(null);
        int layoutPosition = viewHolder.getLayoutPosition();
        // A holder position outside the list ends the call with nothing removed and no listener
        // told.
        if (layoutPosition < 0 || layoutPosition >= dataList.size()) {
            return;
        }
        T remove = dataList.remove(layoutPosition);
        // Refreshing the whole set makes CardLayoutManager lay the remaining stack out again, with
        // the new first item on top.
        adapter.notifyDataSetChanged();
        if (mListener != null) {
            // Any direction other than LEFT is reported as SWIPED_RIGHT (4).
            mListener.onSwiped(viewHolder, remove, direction == ItemTouchHelper.LEFT ? SWIPED_LEFT : SWIPED_RIGHT);
        }
        // Checked after onSwiped, so the listener hears about the last card before it hears that
        // the deck is empty.
        if (adapter.getItemCount() == 0 && mListener != null) {
            mListener.onSwipedClear();
        }
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        // Off so that a touch on the item view doesn't begin a swipe by itself; the swipe is
        // started explicitly from the top card's ACTION_DOWN.
        return false;
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        View itemView = viewHolder.itemView;
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            float threshold = recyclerView.getWidth() * getSwipeThreshold(viewHolder);
            // Example: width 1080 and a 0.5 threshold give 540; dX 270 gives ratio 0.5 and a 7.5
            // degree tilt. Clamping to -1..1 keeps the tilt within ROTATION.
            float ratio = threshold == 0 ? 0 : dX / threshold;
            if (ratio > 1) {
                ratio = 1;
            } else if (ratio < -1) {
                ratio = -1;
            }
            itemView.setRotation(ratio * CardLayoutManager.ROTATION);
            int childCount = recyclerView.getChildCount();
            // the cards below move up as the top one leaves
            for (int position = 0; position < childCount - 1; position++) {
                // index is the card's depth under the top card; the top card itself is the last
                // child, which the loop bound leaves out.
                int index = childCount - position - 1;
                View view = recyclerView.getChildAt(position);
                if (index > CardLayoutManager.MAX_SHOW_COUNT - 1) {
                    continue;
                }
                // Moves each card toward the slot of the one above it: with ratio 0.5 and index 1
                // the scale is 1 - 0.05 + 0.025 = 0.975 and, for a 900 px card, the offset is (1 -
                // 0.5) * 900 / 30 = 15 px; at ratio 1 it reaches 1.0 and 0, the top card's layout.
                float scale = 1 - index * CardLayoutManager.SCALE_GAP + Math.abs(ratio) * CardLayoutManager.SCALE_GAP;
                view.setScaleX(scale);
                view.setScaleY(scale);
                view.setTranslationY((index - Math.abs(ratio)) * itemView.getMeasuredHeight() / CardLayoutManager.TRANS_Y_GAP);
            }
            if (mListener != null) {
                int direction = ratio < 0 ? ItemTouchHelper.LEFT : ratio > 0 ? ItemTouchHelper.RIGHT : 0;
                mListener.onSwiping(viewHolder, ratio, direction);
            }
        }
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Only rotation is reset here; scale and offset of the cards are set again by the next
        // onLayoutChildren.
        viewHolder.itemView.setRotation(0f);
    }
}
