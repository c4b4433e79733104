package com.garmeren.android.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView that lays its rows out in a vertical LinearLayoutManager of its own, and scrolls
 * smoothly to a row on request.
 */
public class AdvanceRecyclerView extends RecyclerView {

    public AdvanceRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context));
    }

    public void smoothMoveToPosition(int position) {
        smoothScrollToPosition(position);
    }
}
