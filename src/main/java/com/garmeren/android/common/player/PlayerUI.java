package com.garmeren.android.common.player;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The look of a media controller: init inflates it, and the getters hand its widgets to the
 * controller that drives them (AndroidMediaController.setPlayerUI).
 */
public interface PlayerUI {

    /**
     * init inflates the view. It must run before getContentView or any widget getter, which have
     * nothing to return until then.
     */
    void init(String title);

    /**
     * Changes the title shown after init has run.
     */
    void setTitle(String title);

    /** Hides the time and seek row, for streams that cannot seek. */
    void hideSeekBar();

    View getContentView();

    /** The seek bar of the playback position. */
    ProgressBar getProgressBar();

    TextView getCurrentTimeView();

    TextView getTotalTimeView();

    ImageView getPauseButton();

    /** The large play image shown while playback is paused. */
    ImageView getImageView();

    /** The spinner shown while the video is loading. */
    ProgressBar getProgressBar1();
}
