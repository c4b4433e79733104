package com.garmeren.android.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView that lays its rows out in a vertical LinearLayoutManager of its own, and scrolls
 * smoothly to a row on request; moving to a row that doesn't exist does nothing.
 */
public class AdvanceRecyclerView extends RecyclerView {

    /**
     * The layout manager is set here so the view can scroll without the host choosing one; a later
     * setLayoutManager replaces it.
     */
    public AdvanceRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context));
    }

    public void smoothMoveToPosition(int position) {
        // A missing adapter counts as no rows, so even position 0 is ignored then.
        if (position < 0 || getAdapter() == null || position >= getAdapter().getItemCount()) {
            return;
        }
        smoothScrollToPosition(position);
    }
}
