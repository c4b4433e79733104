// Plain stand-in for the IjkMediaPlayer class of the ijkplayer library
// (tv.danmaku.ijk.media.player), which the package registry does not serve: only the part of it
// this app uses. It decodes and shows nothing; it keeps the player's clock and states.
package tv.danmaku.ijk.media.player;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

/**
 * A player without picture or sound: it takes the path, reads the duration from the source's
 * metadata, and then runs a playback clock. Prepared, completion and error are reported to the
 * listeners on the main looper.
 *
 * <p>A local file that does not exist or cannot be read is an error. A network source is always
 * prepared; when its duration cannot be read it counts as live and never completes.
 */
public class IjkMediaPlayer implements IMediaPlayer {
    private static final int STATE_IDLE = 0;
    private static final int STATE_INITIALIZED = 1;
    private static final int STATE_PREPARING = 2;
    private static final int STATE_PREPARED = 3;
    private static final int STATE_STARTED = 4;
    private static final int STATE_PAUSED = 5;
    private static final int STATE_COMPLETED = 6;
    private static final int STATE_STOPPED = 7;
    private static final int STATE_ERROR = 8;
    private static final int STATE_END = 9;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private String mPath;
    private int mState = STATE_IDLE;
    /** Counts resets, so that a prepare still running for an older source is dropped. */
    private int mGeneration;
    private long mDuration;
    /** The position when the clock last stopped or was moved. */
    private long mPosition;
    /** SystemClock.uptimeMillis() when the clock last started. */
    private long mStartedAt;
    private boolean mLooping;

    private OnPreparedListener mOnPreparedListener;
    private OnCompletionListener mOnCompletionListener;
    private OnErrorListener mOnErrorListener;

    private final Runnable mEndTask = new Runnable() {
        @Override
        public void run() {
            onEndReached();
        }
    };

    /** There are no native libraries behind this player, so there is nothing to load. */
    public static void loadLibrariesOnce(Object libLoader) {
    }

    /**
     * Empty in this stub, whereas in ijkplayer this is a native method that starts the native
     * profiler for the named library.
     */
    public static void native_profileBegin(String libName) {
    }

    /**
     * Empty in this stub, whereas in ijkplayer this is a native method that stops the native
     * profiler.
     */
    public static void native_profileEnd() {
    }

    @Override
    public void setDataSource(String path) throws IOException {
        if (mState != STATE_IDLE) {
            throw new IllegalStateException("setDataSource in state " + mState);
        }
        mPath = path;
        mState = STATE_INITIALIZED;
    }

    @Override
    public String getDataSource() {
        return mPath;
    }

    @Override
    public void prepareAsync() {
        if (mState != STATE_INITIALIZED && mState != STATE_STOPPED) {
            throw new IllegalStateException("prepareAsync in state " + mState);
        }
        mState = STATE_PREPARING;
        final int generation = mGeneration;
        final String path = mPath;
        // Unlike ijkplayer, which opens every source with its own native engine, this stub
        // prepares through the platform's MediaMetadataRetriever and plays no frames or sound.
        if (isLocal(path)) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        long duration = readLocalDuration(path);
                        onPrepared(generation, duration);
                    } catch (IOException e) {
                        onError(generation, MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO);
                    }
                }
            });
        } else {
            // Reading a network source's metadata blocks, so it runs off the main thread.
            new Thread("IjkMediaPlayer-prepare") {
                @Override
                public void run() {
                    final long duration = readNetworkDuration(path);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onPrepared(generation, duration);
                        }
                    });
                }
            }.start();
        }
    }

    @Override
    public void start() {
        switch (mState) {
            case STATE_COMPLETED:
                mPosition = 0;
                // fall through
            case STATE_PREPARED:
            case STATE_PAUSED:
                mStartedAt = SystemClock.uptimeMillis();
                mState = STATE_STARTED;
                scheduleEnd();
                break;
            default:
                break;
        }
    }

    @Override
    public void pause() {
        if (mState == STATE_STARTED) {
            mPosition = getCurrentPosition();
            mState = STATE_PAUSED;
            mHandler.removeCallbacks(mEndTask);
        }
    }

    @Override
    public void stop() {
        if (mState == STATE_PREPARED || mState == STATE_STARTED || mState == STATE_PAUSED
                || mState == STATE_COMPLETED) {
            mHandler.removeCallbacks(mEndTask);
            mPosition = 0;
            mState = STATE_STOPPED;
        }
    }

    @Override
    public void release() {
        reset();
        mOnPreparedListener = null;
        mOnCompletionListener = null;
        mOnErrorListener = null;
        mState = STATE_END;
    }

    @Override
    public void reset() {
        mHandler.removeCallbacks(mEndTask);
        mGeneration++;
        mPath = null;
        mDuration = 0;
        mPosition = 0;
        mState = STATE_IDLE;
    }

    @Override
    public boolean isPlaying() {
        return mState == STATE_STARTED;
    }

    @Override
    public long getCurrentPosition() {
        if (mState != STATE_STARTED) {
            return mPosition;
        }
        long position = mPosition + SystemClock.uptimeMillis() - mStartedAt;
        return mDuration > 0 ? Math.min(position, mDuration) : position;
    }

    @Override
    public long getDuration() {
        return mDuration;
    }

    @Override
    public void seekTo(long msec) {
        if (mState != STATE_PREPARED && mState != STATE_STARTED && mState != STATE_PAUSED
                && mState != STATE_COMPLETED) {
            return;
        }
        long position = Math.max(0, msec);
        if (mDuration > 0) {
            position = Math.min(position, mDuration);
        }
        mPosition = position;
        if (mState == STATE_COMPLETED) {
            mState = STATE_PAUSED;
        } else if (mState == STATE_STARTED) {
            mStartedAt = SystemClock.uptimeMillis();
            scheduleEnd();
        }
    }

    @Override
    public void setLooping(boolean looping) {
        mLooping = looping;
    }

    @Override
    public boolean isLooping() {
        return mLooping;
    }

    /** There is no sound, so the volume changes nothing. */
    @Override
    public void setVolume(float leftVolume, float rightVolume) {
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    private void onPrepared(int generation, long duration) {
        if (generation != mGeneration || mState != STATE_PREPARING) {
            return;
        }
        mDuration = duration;
        mPosition = 0;
        mState = STATE_PREPARED;
        if (mOnPreparedListener != null) {
            mOnPreparedListener.onPrepared(this);
        }
    }

    private void onError(int generation, int what, int extra) {
        if (generation != mGeneration || mState != STATE_PREPARING) {
            return;
        }
        mState = STATE_ERROR;
        boolean handled = mOnErrorListener != null && mOnErrorListener.onError(this, what, extra);
        // As with the platform player, an error nobody handled ends in completion.
        if (!handled && mOnCompletionListener != null) {
            mOnCompletionListener.onCompletion(this);
        }
    }

    private void scheduleEnd() {
        mHandler.removeCallbacks(mEndTask);
        if (mDuration > 0) {
            mHandler.postDelayed(mEndTask, Math.max(0, mDuration - mPosition));
        }
    }

    private void onEndReached() {
        if (mState != STATE_STARTED) {
            return;
        }
        if (mLooping) {
            mPosition = 0;
            mStartedAt = SystemClock.uptimeMillis();
            scheduleEnd();
            return;
        }
        mPosition = mDuration;
        mState = STATE_COMPLETED;
        if (mOnCompletionListener != null) {
            mOnCompletionListener.onCompletion(this);
        }
    }

    private static boolean isLocal(String path) {
        if (path == null) {
            return true;
        }
        String scheme = Uri.parse(path).getScheme();
        return scheme == null || "file".equals(scheme);
    }

    private static long readLocalDuration(String path) throws IOException {
        if (path == null) {
            throw new FileNotFoundException("no data source");
        }
        String filePath = path.startsWith("file:") ? Uri.parse(path).getPath() : path;
        File file = new File(filePath);
        if (!file.isFile() || !file.canRead()) {
            throw new FileNotFoundException(filePath);
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filePath);
            return parseDuration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (RuntimeException e) {
            throw new IOException("cannot open " + filePath, e);
        } finally {
            releaseQuietly(retriever);
        }
    }

    private static long readNetworkDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path, new HashMap<String, String>());
            return parseDuration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (RuntimeException e) {
            // Streams such as HLS live often carry no readable duration.
            return 0;
        } finally {
            releaseQuietly(retriever);
        }
    }

    private static long parseDuration(String value) {
        if (value == null) {
            return 0;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void releaseQuietly(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception ignored) {
        }
    }
}
