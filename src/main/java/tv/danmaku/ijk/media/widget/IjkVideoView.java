package tv.danmaku.ijk.media.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * A video view over an IMediaPlayer: it opens the path it is given, starts once prepared when
 * start was asked for early, and shows its media controller on a tap. Its first child is the
 * surface the picture goes to; the controls are laid over it while they show.
 */
public class IjkVideoView extends FrameLayout {

    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;

    private String mPath;
    private IMediaPlayer mMediaPlayer;

    /** The state the player is in, and the one it is asked to reach (start before prepared). */
    private int mCurrentState = STATE_IDLE;
    /**
     * start() before preparing only sets this to PLAYING; onPrepared then starts playback.
     */
    private int mTargetState = STATE_IDLE;

    private AndroidMediaController mMediaController;

    private IMediaPlayer.OnPreparedListener mOnPreparedListener;
    private IMediaPlayer.OnCompletionListener mOnCompletionListener;
    private IMediaPlayer.OnErrorListener mOnErrorListener;

    public IjkVideoView(Context context) {
        super(context);
        initView(context);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public IjkVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        SurfaceView surfaceView = new SurfaceView(context);
        // The surface is added first, so the controller's content, added later, draws above it.
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * Picks the platform decoder, for files and HLS. Neither decoder can be had on this host: the
     * library's player serves both choices, so the choice changes nothing here.
     */
    public void setAndroidPlayer() {
    }

    /** Picks the ijk decoder, for rtsp and rtmp streams (see setAndroidPlayer). */
    public void setIjkPlayer() {
    }

    public void setVideoPath(String path) {
        mPath = path;
        // An empty or null path leaves the current player as it is.
        openVideo();
        requestLayout();
        invalidate();
    }

    private void openVideo() {
        if (TextUtils.isEmpty(mPath)) {
            return;
        }
        // a new path drops the player of the old one, but keeps a start asked for before
        release(false);
        // Always IjkMediaPlayer, whichever of setAndroidPlayer or setIjkPlayer was called.
        mMediaPlayer = new IjkMediaPlayer();
        // Listeners are set before prepareAsync so that no callback goes unheard.
        mMediaPlayer.setOnPreparedListener(mPreparedListener);
        mMediaPlayer.setOnCompletionListener(mCompletionListener);
        mMediaPlayer.setOnErrorListener(mErrorListener);
        try {
            mMediaPlayer.setDataSource(mPath);
            mMediaPlayer.prepareAsync();
            mCurrentState = STATE_PREPARING;
            // Attached while still preparing, so the controller starts disabled with its spinner.
            attachMediaController();
        } catch (IOException e) {
            // A failing setDataSource goes through the same error path, with MEDIA_ERROR_IO as
            // extra. Its return value is not used here.
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            mErrorListener.onError(mMediaPlayer, IMediaPlayer.MEDIA_ERROR_UNKNOWN, IMediaPlayer.MEDIA_ERROR_IO);
        }
    }

    private final IMediaPlayer.OnPreparedListener mPreparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mp) {
            // Set before the outside listener runs, so its calls to getDuration or start see a
            // prepared player.
            mCurrentState = STATE_PREPARED;
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(mp);
            }
            if (mMediaController != null) {
                mMediaController.setEnabled(true);
            }
            if (mTargetState == STATE_PLAYING) {
                start();
            }
        }
    };

    private final IMediaPlayer.OnCompletionListener mCompletionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer mp) {
            mCurrentState = STATE_PLAYBACK_COMPLETED;
            // The target becomes COMPLETED too, so a later prepare does not start on its own.
            mTargetState = STATE_PLAYBACK_COMPLETED;
            if (mMediaController != null) {
                mMediaController.hide();
            }
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(mp);
            }
        }
    };

    /** An error the view's listener does not take ends in completion (the player does that). */
    private final IMediaPlayer.OnErrorListener mErrorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            if (mMediaController != null) {
                mMediaController.hide();
            }
            // With no outside listener this returns false.
            return mOnErrorListener != null && mOnErrorListener.onError(mp, what, extra);
        }
    };

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener l) {
        mOnCompletionListener = l;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener l) {
        mOnErrorListener = l;
    }

    /** Null takes the controller away. */
    public void setMediaController(AndroidMediaController controller) {
        // Hide the old controller so its content is not left over the video.
        if (mMediaController != null) {
            mMediaController.hide();
        }
        mMediaController = controller;
        // Does nothing until a player exists; openVideo attaches it then.
        attachMediaController();
    }

    private void attachMediaController() {
        if (mMediaPlayer != null && mMediaController != null) {
            mMediaController.setMediaPlayer(this);
            mMediaController.setAnchorView(this);
            mMediaController.setEnabled(isInPlaybackState());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN toggles, so one tap toggles once. There is no toggling while preparing
        // or after an error.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && isInPlaybackState() && mMediaController != null) {
            toggleMediaControlsVisibility();
        }
        return super.onTouchEvent(ev);
    }

    private void toggleMediaControlsVisibility() {
        if (mMediaController.isShowing()) {
            mMediaController.hide();
        } else {
            mMediaController.show();
        }
    }

    public void start() {
        // Before preparing, only the target state is recorded.
        if (isInPlaybackState()) {
            mMediaPlayer.start();
            mCurrentState = STATE_PLAYING;
        }
        mTargetState = STATE_PLAYING;
    }

    public void pause() {
        // Pausing a prepared video that is not playing only records the target.
        if (isInPlaybackState() && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mCurrentState = STATE_PAUSED;
        }
        mTargetState = STATE_PAUSED;
    }

    public void stopPlayback() {
        if (mMediaPlayer != null) {
            // After this the view needs a new setVideoPath to play again.
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mCurrentState = STATE_IDLE;
            mTargetState = STATE_IDLE;
        }
    }

    /**
     * Frees the player. cleartargetstate also forgets a start asked for, so that a later prepare
     * does not start playing.
     */
    public void release(boolean cleartargetstate) {
        if (mMediaPlayer != null) {
            // With cleartargetstate false, a PLAYING target survives, so the next prepared player
            // starts.
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mCurrentState = STATE_IDLE;
            if (cleartargetstate) {
                mTargetState = STATE_IDLE;
            }
        }
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mMediaPlayer.isPlaying();
    }

    /** Milliseconds; 0 before the video is prepared. */
    public int getCurrentPosition() {
        if (isInPlaybackState()) {
            return (int) mMediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    /** Milliseconds; 0 for a live stream, -1 before the video is prepared. */
    public int getDuration() {
        if (isInPlaybackState()) {
            // A live stream reports 0, and AndroidMediaController then leaves its bar alone.
            return (int) mMediaPlayer.getDuration();
        }
        return -1;
    }

    public void seekTo(int msec) {
        if (isInPlaybackState()) {
            mMediaPlayer.seekTo(msec);
        }
    }

    /** Prepared, playing, paused or completed. */
    boolean isInPlaybackState() {
        // The null check also guards every mMediaPlayer call made behind this test.
        return mMediaPlayer != null
                && mCurrentState != STATE_ERROR
                && mCurrentState != STATE_IDLE
                && mCurrentState != STATE_PREPARING;
    }
}
