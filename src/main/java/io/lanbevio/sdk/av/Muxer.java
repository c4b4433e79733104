package io.lanbevio.sdk.av;

import com.garmeren.android.media.record.MediaMuxerWrapper;

/**
 * Writes the encoded tracks of a broadcast. The encoders attach to it as to any muxer of the
 * recorder; a subclass decides where the samples end up.
 */
public abstract class Muxer extends MediaMuxerWrapper {

    /** Told of each finished piece of output, and of a piece that can't be written. */
    public interface SegmentListener {
        void onSegment(java.io.File segment, double durationSeconds);

        void onSegmentError(java.io.IOException e);
    }

    protected SegmentListener mSegmentListener;

    public void setSegmentListener(SegmentListener listener) {
        mSegmentListener = listener;
    }
}
