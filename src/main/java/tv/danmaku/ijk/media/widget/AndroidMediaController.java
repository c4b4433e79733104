/*
 * Wires the views of a PlayerUI to an IjkVideoView and adds or removes them as an overlay on an
 * anchor view group. setPlayerUI hooks the pause button and the picture to doPauseResume and a
 * seek bar to mSeekListener; setMediaPlayer and setAnchorView supply the player and the parent.
 * show adds the content view, starts a progress refresh that reposts itself about once a second,
 * and schedules mFadeOut; hide cancels both and takes the view off. mShowing and mDragging are the
 * shared flags that decide whether the refresh keeps reposting, and show adds nothing until both
 * an anchor and a PlayerUI are set.
 */
package tv.danmaku.ijk.media.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.garmeren.android.common.player.PlayerUI;

import java.util.Locale;

/**
 * The play controls of an IjkVideoView, drawn by a PlayerUI: pause/resume, the position with its
 * seek bar, and the loading spinner. Shown over the video, they hide again after a
 * few seconds of playing; the host activity's action bar comes and goes with them.
 */
public class AndroidMediaController {
    /**
     * Milliseconds before the controls fade after show(); PROGRESS_MAX is the bar's scale, so a
     * progress of 500 means half the duration.
     */
    private static final int DEFAULT_TIMEOUT = 3000;
    private static final int PROGRESS_MAX = 1000;

    private final Activity mActivity;
    /**
     * Posts to the looper of the thread that built the controller.
     */
    private final Handler mHandler = new Handler();

    private PlayerUI mPlayerUI;
    private IjkVideoView mPlayer;
    private ViewGroup mAnchor;
    private boolean mShowing;
    private boolean mDragging;

    private final Runnable mFadeOut = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    private final Runnable mShowProgress = new Runnable() {
        @Override
        public void run() {
            // Reposts so the next run lands on the next whole second of play: at 12340 ms it waits
            // 1000 - 340 = 660 ms. The loop stops while dragging, once hidden, or when not
            // playing, and show starts it again.
            int pos = setProgress();
            if (!mDragging && mShowing && mPlayer != null && mPlayer.isPlaying()) {
                mHandler.postDelayed(mShowProgress, 1000 - (pos % 1000));
            }
        }
    };

    /** The controls are drawn in the context of their PlayerUI; activity is their host. */
    public AndroidMediaController(Context context, Activity activity) {
        mActivity = activity;
    }

    public void setPlayerUI(PlayerUI playerUI) {
        if (mShowing) {
            hide();
        }
        mPlayerUI = playerUI;
        if (playerUI.getPauseButton() != null) {
            playerUI.getPauseButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doPauseResume();
                }
            });
        }
        if (playerUI.getImageView() != null) {
            playerUI.getImageView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doPauseResume();
                }
            });
        }
        ProgressBar progress = playerUI.getProgressBar();
        if (progress != null) {
            progress.setMax(PROGRESS_MAX);
            // Only a SeekBar can be dragged; a plain ProgressBar just shows the position.
            if (progress instanceof SeekBar) {
                ((SeekBar) progress).setOnSeekBarChangeListener(mSeekListener);
            }
        }
        // With no player yet, or one still preparing, the new controls start disabled.
        setEnabled(mPlayer != null && mPlayer.isInPlaybackState());
    }

    public void setMediaPlayer(IjkVideoView player) {
        mPlayer = player;
        updatePausePlay();
    }

    public void setAnchorView(View view) {
        if (mShowing && mAnchor != view) {
            hide();
        }
        // The cast throws ClassCastException when view is not a ViewGroup.
        mAnchor = (ViewGroup) view;
    }

    /** Disabled while the video loads: the spinner shows and the controls do nothing. */
    public void setEnabled(boolean enabled) {
        if (mPlayerUI == null) {
            return;
        }
        if (mPlayerUI.getPauseButton() != null) {
            mPlayerUI.getPauseButton().setEnabled(enabled);
        }
        if (mPlayerUI.getProgressBar() != null) {
            mPlayerUI.getProgressBar().setEnabled(enabled);
        }
        if (mPlayerUI.getProgressBar1() != null) {
            mPlayerUI.getProgressBar1().setVisibility(enabled ? View.GONE : View.VISIBLE);
        }
        updatePausePlay();
    }

    public boolean isShowing() {
        return mShowing;
    }

    public void show() {
        show(DEFAULT_TIMEOUT);
    }

    /** A timeout of 0 keeps the controls up until hide. */
    public void show(int timeout) {
        if (!mShowing && mAnchor != null && mPlayerUI != null) {
            View content = mPlayerUI.getContentView();
            // addView throws IllegalStateException for a view that already has a parent, so any
            // earlier parent lets go of it first.
            if (content.getParent() != null) {
                ((ViewGroup) content.getParent()).removeView(content);
            }
            mAnchor.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, Gravity.BOTTOM));
            mShowing = true;
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
        }
        // Runs even when already showing, so each call restarts the refresh and pushes the fade
        // back by the full timeout.
        updatePausePlay();
        mHandler.removeCallbacks(mShowProgress);
        mHandler.post(mShowProgress);
        mHandler.removeCallbacks(mFadeOut);
        if (timeout != 0) {
            mHandler.postDelayed(mFadeOut, timeout);
        }
    }

    public void hide() {
        mHandler.removeCallbacks(mShowProgress);
        mHandler.removeCallbacks(mFadeOut);
        // mShowing is set only after show has checked mPlayerUI, and setPlayerUI hides before
        // swapping, so the view removed here belongs to the UI that was shown.
        if (mShowing) {
            View content = mPlayerUI.getContentView();
            if (content.getParent() != null) {
                ((ViewGroup) content.getParent()).removeView(content);
            }
            mShowing = false;
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }
    }

    private ActionBar getActionBar() {
        // Only an AppCompatActivity's support action bar follows the controls; any other activity
        // gets null and its bar is left alone.
        if (mActivity instanceof AppCompatActivity) {
            return ((AppCompatActivity) mActivity).getSupportActionBar();
        }
        return null;
    }

    /** A paused video keeps its controls up. */
    private void doPauseResume() {
        if (mPlayer == null) {
            return;
        }
        if (mPlayer.isPlaying()) {
            // Timeout 0 keeps the controls up for as long as the video stays paused, while
            // resuming uses the usual fade.
            mPlayer.pause();
            show(0);
        } else {
            mPlayer.start();
            show(DEFAULT_TIMEOUT);
        }
    }

    private void updatePausePlay() {
        if (mPlayerUI == null) {
            return;
        }
        boolean playing = mPlayer != null && mPlayer.isPlaying();
        ImageView pauseButton = mPlayerUI.getPauseButton();
        if (pauseButton != null) {
            pauseButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        }
        ImageView playImage = mPlayerUI.getImageView();
        if (playImage != null) {
            // The picture shows only for a prepared player that is not playing, not while loading
            // or without a player.
            boolean paused = !playing && mPlayer != null && mPlayer.isInPlaybackState();
            playImage.setVisibility(paused ? View.VISIBLE : View.GONE);
        }
    }

    /** Shows the position and the duration; returns the position. */
    private int setProgress() {
        // Returning early while dragging keeps the refresh from moving the thumb under the user's
        // finger.
        if (mPlayer == null || mDragging || mPlayerUI == null) {
            return 0;
        }
        int position = mPlayer.getCurrentPosition();
        int duration = mPlayer.getDuration();
        ProgressBar progress = mPlayerUI.getProgressBar();
        if (progress != null && duration > 0) {
            // The long cast keeps the product from overflowing int: at 3,000,000 ms it is 3
            // billion, above Integer.MAX_VALUE. Position 30000 of 120000 gives 250. A duration of
            // 0 or -1 leaves the bar where it was.
            progress.setProgress((int) (PROGRESS_MAX * (long) position / duration));
        }
        if (mPlayerUI.getTotalTimeView() != null) {
            mPlayerUI.getTotalTimeView().setText(stringForTime(duration));
        }
        if (mPlayerUI.getCurrentTimeView() != null) {
            mPlayerUI.getCurrentTimeView().setText(stringForTime(position));
        }
        return position;
    }

    /** For example 75000 ms gives "01:15", and 3723000 ms gives "1:02:03". */
    private static String stringForTime(int timeMs) {
        // Negative input, such as the -1 duration before prepare, shows as 00:00. Tracing 3723000:
        // 3723 s, seconds 3, minutes 62 % 60 = 2, hours 1.
        int totalSeconds = Math.max(timeMs, 0) / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device locale.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            // show(0) drops the fade timer and posts a refresh, which the removeCallbacks below
            // cancels so it cannot fight the drag.
            show(0);
            mDragging = true;
            mHandler.removeCallbacks(mShowProgress);
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // setProgress also fires this listener, with fromUser false, so only user drags seek.
            if (!fromUser || mPlayer == null) {
                return;
            }
            int duration = mPlayer.getDuration();
            if (duration > 0) {
                // Maps the bar back to milliseconds: 250 in a 120000 ms video seeks to 30000.
                // Every step of a drag seeks at once.
                int newPosition = (int) ((long) duration * progress / PROGRESS_MAX);
                mPlayer.seekTo(newPosition);
                if (mPlayerUI.getCurrentTimeView() != null) {
                    mPlayerUI.getCurrentTimeView().setText(stringForTime(newPosition));
                }
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            // Cleared before setProgress, which returns early while it is set; show then restarts
            // the refresh and a fresh fade timer.
            mDragging = false;
            setProgress();
            updatePausePlay();
            show(DEFAULT_TIMEOUT);
        }
    };
}
