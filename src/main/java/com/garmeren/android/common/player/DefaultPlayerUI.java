/*
 * Supplies the views of the default media controller layout to a PlayerUI consumer. init inflates
 * the layout and looks up the pause button, seek bar, time labels, image and controller bar. Every
 * getter returns null until init has run.
 */
package com.garmeren.android.common.player;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garmeren.android.R;

public class DefaultPlayerUI implements PlayerUI {
    private ProgressBar barController;
    private ImageView barImage;
    private View uiView;
    private TextView mCurrentTime;
    private TextView mEndTime;
    private ImageView mPauseButton;
    private SeekBar mProgress;
    public Context mContext;

    public DefaultPlayerUI(Context context) {
        this.mContext = context;
    }

    @Override
    public void init(String title) {
        int layoutId = R.layout.default_media_controller;
        LayoutInflater inflate = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with a null parent, so the consumer must add the content view to
        // its own hierarchy.
        uiView = inflate.inflate(layoutId, null);

        mPauseButton = (ImageView) uiView.findViewById(R.id.pause);
        mProgress = (SeekBar) uiView.findViewById(R.id.mediacontroller_progress);
        mEndTime = (TextView) uiView.findViewById(R.id.time);
        mCurrentTime = (TextView) uiView.findViewById(R.id.time_current);
        barImage = (ImageView) uiView.findViewById(R.id.image_controller);
        barController = (ProgressBar) uiView.findViewById(R.id.bar_controller);
    }

    @Override
    public void setTitle(String title) {

    }

    @Override
    public void hideSeekBar() {

    }

    @Override
    public View getContentView() {
        return uiView;
    }

    @Override
    public ProgressBar getProgressBar() {
        // The seek bar is returned as its ProgressBar supertype.
        return mProgress;
    }

    @Override
    public TextView getCurrentTimeView() {
        return mCurrentTime;
    }

    @Override
    public TextView getTotalTimeView() {
        return mEndTime;
    }

    @Override
    public ImageView getPauseButton() {
        return mPauseButton;
    }

    @Override
    public ImageView getImageView() {
        return barImage;
    }

    @Override
    public ProgressBar getProgressBar1() {
        // Returns the separate bar_controller progress bar, not the seek bar.
        return barController;
    }

}
