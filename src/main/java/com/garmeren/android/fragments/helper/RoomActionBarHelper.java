/*
 * Wires the four buttons of a multi-select action bar to one listener, which receives an integer
 * action code. initView must run before clicks or setVisible can work, because it stores the
 * content view and looks up the buttons. The helper registers itself as the click listener for all
 * four buttons.
 */
package com.garmeren.android.fragments.helper;

import android.app.Activity;
import android.view.View;

import com.garmeren.android.R;

public class RoomActionBarHelper implements View.OnClickListener {
    private Activity mActivity;
    private View forwardBtn;
    private View favoriteBtn;
    private View deleteBtn;
    private View moreBtn;
    private View mContentView;
    private OnActionListener mListener;

    public RoomActionBarHelper(Activity act, OnActionListener listener) {
        mActivity = act;
        mListener = listener;
    }

    public RoomActionBarHelper initView(View contentView) {
        mContentView = contentView;

        forwardBtn = mContentView.findViewById(R.id.forward_multi_btn);
        forwardBtn.setOnClickListener(this);
        favoriteBtn = mContentView.findViewById(R.id.favorite_multi_btn);
        favoriteBtn.setOnClickListener(this);
        deleteBtn = mContentView.findViewById(R.id.delete_multi_btn);
        deleteBtn.setOnClickListener(this);
        moreBtn = mContentView.findViewById(R.id.more_multi_btn);
        moreBtn.setOnClickListener(this);
        return this;
    }

    @Override
    public void onClick(View v) {
        // With no listener, clicks are ignored.
        if (mListener == null) return;

        // Action codes: forward is 0, favorite is 1, delete is 2, more is 3.
        if (v.getId() == R.id.forward_multi_btn) {
            mListener.onAction(0);
        } else if (v.getId() == R.id.favorite_multi_btn) {
            mListener.onAction(1);
        } else if (v.getId() == R.id.delete_multi_btn) {
            mListener.onAction(2);
        } else if (v.getId() == R.id.more_multi_btn) {
            mListener.onAction(3);
        }
    }

    public void setVisible(boolean v) {
        // GONE also removes the bar from the layout, so the surrounding views take up its space.
        mContentView.setVisibility(v ? View.VISIBLE : View.GONE);
    }


    public interface OnActionListener {

        /**
         * Receives 0 to 3, matching the button order used in onClick.
         */
        void onAction(int act);
    }
}
