package io.lanbevio.sdk.av;

import com.garmeren.android.media.record.MediaMuxerWrapper;

/**
 * Writes the encoded tracks of a broadcast. The encoders attach to it as to any muxer of the
 * recorder; a subclass decides where the samples end up.
 */
public abstract class Muxer extends MediaMuxerWrapper {

    /** Told of each finished piece of output. */
    public interface SegmentListener {
        void onSegment(java.io.File segment, double durationSeconds);
    }

    /**
     * HlsMuxer calls it from the thread writing samples while holding its own lock.
     */
    protected SegmentListener mSegmentListener;

    public void setSegmentListener(SegmentListener listener) {
        mSegmentListener = listener;
    }
}
