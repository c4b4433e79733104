// Plain stand-in for the IMediaPlayer interface of the ijkplayer library
// (tv.danmaku.ijk.media.player), which the package registry does not serve: only the part of it
// this app uses.
package tv.danmaku.ijk.media.player;

import java.io.IOException;

/**
 * A media player as the app's video views and listeners see it: it is given a path, prepared,
 * started and paused, and reports prepared, completion and errors to its listeners.
 */
public interface IMediaPlayer {
    /** Error "what" for a source that cannot be opened. */
    int MEDIA_ERROR_UNKNOWN = 1;
    /** Error "extra" for a source that cannot be read. */
    int MEDIA_ERROR_IO = -1004;

    void setDataSource(String path) throws IOException;

    String getDataSource();

    void prepareAsync();

    void start();

    void pause();

    void stop();

    void release();

    void reset();

    boolean isPlaying();

    /** Position in milliseconds. */
    long getCurrentPosition();

    /** Duration in milliseconds, or 0 when unknown (a live stream). */
    long getDuration();

    void seekTo(long msec);

    void setLooping(boolean looping);

    boolean isLooping();

    void setVolume(float leftVolume, float rightVolume);

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnErrorListener(OnErrorListener listener);

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }
}
