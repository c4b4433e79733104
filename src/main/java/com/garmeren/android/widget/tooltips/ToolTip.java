package com.garmeren.android.widget.tooltips;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * What a tip shows and where: a message beside an anchor view, inside a root view that holds both.
 * Position 0 puts the tip above the anchor, 1 below it; align 0 centres it on the anchor, 1 lines
 * up the left edges, 2 the right edges.
 */
public class ToolTip {

    private Context mContext;
    private View mAnchorView;
    private ViewGroup mRootView;
    private String mMessage;
    private int mPosition;
    private int mAlign;

    /**
     * Fields are copied, so later builder calls do not change a built tip.
     */
    private ToolTip(Builder builder) {
        mContext = builder.mContext;
        mAnchorView = builder.mAnchorView;
        mRootView = builder.mRootView;
        mMessage = builder.mMessage;
        mPosition = builder.mPosition;
        mAlign = builder.mAlign;
    }

    /**
     * Package-private, so only classes in the tooltips package read a tip.
     */
    Context getContext() {
        return mContext;
    }

    View getAnchorView() {
        return mAnchorView;
    }

    ViewGroup getRootView() {
        return mRootView;
    }

    String getMessage() {
        return mMessage;
    }

    int getPosition() {
        return mPosition;
    }

    int getAlign() {
        return mAlign;
    }

    public static class Builder {
        private Context mContext;
        private View mAnchorView;
        private ViewGroup mRootView;
        private String mMessage;
        private int mPosition;
        private int mAlign;

        /**
         * Align is not asked for here and stays 0, centred on the anchor, unless setAlign is
         * called.
         */
        public Builder(Context context, View anchorView, ViewGroup rootView, String message, int position) {
            mContext = context;
            mAnchorView = anchorView;
            mRootView = rootView;
            mMessage = message;
            mPosition = position;
        }

        /**
         * Returns the builder so calls can be chained.
         */
        public Builder setAlign(int align) {
            mAlign = align;
            return this;
        }

        public ToolTip build() {
            return new ToolTip(this);
        }
    }
}
