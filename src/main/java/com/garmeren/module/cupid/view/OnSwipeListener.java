package com.garmeren.module.cupid.view;

import android.support.v7.widget.RecyclerView;

/**
 * Told about the swipes on the top card of the cupid deck.
 */
public interface OnSwipeListener<T> {

    /**
     * The top card is being dragged; ratio is the signed drag fraction (-1..1), direction is
     * ItemTouchHelper.LEFT, ItemTouchHelper.RIGHT or 0 when not sideways yet.
     */
    void onSwiping(RecyclerView.ViewHolder viewHolder, float ratio, int direction);

    /**
     * The card left the deck; direction is CardItemTouchHelperCallback.SWIPED_LEFT (1) or SWIPED_RIGHT (4).
     */
    void onSwiped(RecyclerView.ViewHolder viewHolder, T t, int direction);

    /**
     * The last card was swiped away.
     */
    void onSwipedClear();
}
