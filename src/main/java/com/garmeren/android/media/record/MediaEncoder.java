package com.garmeren.android.media.record;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One track of a recording: a MediaCodec fed by a subclass on the encoder's own thread, whose
 * output goes to the muxer it attached to. The thread runs from startRecording until the stop
 * request, then ends the stream, writes what is left and tells the listener.
 */
public abstract class MediaEncoder implements Runnable {
    protected static final int TIMEOUT_USEC = 10000;

    public interface MediaEncoderListener {
        void onPrepared(MediaEncoder encoder);

        void onStopped(MediaEncoder encoder);
    }

    protected final MediaMuxerWrapper mMuxer;
    protected final MediaEncoderListener mListener;
    protected MediaCodec mMediaCodec;
    protected volatile boolean mIsCapturing;
    protected volatile boolean mRequestStop;
    private int mTrackIndex = -1;
    private boolean mMuxerStarted;
    private long mStartNanos;
    private long mLastPtsUs;
    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();

    public MediaEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener) {
        if (muxer == null)
            throw new NullPointerException("MediaMuxerWrapper is null");
        mMuxer = muxer;
        mListener = listener;
        muxer.addEncoder(this);
    }

    /** Configures and starts the codec, then tells the listener. */
    abstract void prepare() throws IOException;

    /** Hands the codec its next input; called in a loop on the encoder thread while capturing. */
    protected abstract void feed();

    /** Called on the encoder thread before the first feed and after the last one. */
    protected void onCaptureStart() {
    }

    protected void onCaptureStop() {
    }

    void startRecording() {
        mIsCapturing = true;
        mRequestStop = false;
        // The start time for getPTSUs; it is set before the thread starts.
        mStartNanos = System.nanoTime();
        new Thread(this, getClass().getSimpleName()).start();
    }

    void stopRecording() {
        // Only sets a flag; the thread sees it after its current feed and drain.
        mRequestStop = true;
    }

    @Override
    public void run() {
        try {
            onCaptureStart();
            while (!mRequestStop) {
                feed();
                drain();
            }
            onCaptureStop();
            // ends the stream with an empty input buffer flagged end-of-stream
            int index = mMediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
            // If no input buffer frees up in time, no end-of-stream is queued and the loop below
            // ends after one second.
            if (index >= 0)
                mMediaCodec.queueInputBuffer(index, 0, 0, getPTSUs(), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            // Bounded to one second in case the end-of-stream buffer never comes out.
            long until = System.currentTimeMillis() + 1000;
            while (drain() && System.currentTimeMillis() < until) {
                // drains the codec until the end-of-stream buffer comes out
            }
        } finally {
            // Runs even when feed or the codec throws, so the muxer and the listener still learn
            // of the stop.
            mIsCapturing = false;
            release();
        }
    }

    /** Queues one input buffer (cut to the codec's buffer size) with the given time. */
    protected void encode(byte[] data, int length, long presentationTimeUs) {
        int index = mMediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
        if (index < 0)
            return;
        ByteBuffer buffer = mMediaCodec.getInputBuffer(index);
        buffer.clear();
        // Data beyond the buffer's room is dropped.
        int n = Math.min(length, buffer.remaining());
        buffer.put(data, 0, n);
        mMediaCodec.queueInputBuffer(index, 0, n, presentationTimeUs, 0);
    }

    /**
     * Moves the codec's output to the muxer.
     *
     * @return false once the end of the stream has been written
     */
    private boolean drain() {
        while (true) {
            int index = mMediaCodec.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return true;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat format = mMediaCodec.getOutputFormat();
                // Each track is added on its own encoder thread. The first one waits below,
                // checking every 100 ms, until the other has added its track and the muxer has
                // started.
                mTrackIndex = mMuxer.addTrack(format);
                mMuxerStarted = mMuxer.start();
                synchronized (mMuxer) {
                    // A stop request ends the wait, so the thread does not hang when the other
                    // track never arrives.
                    while (!mMuxer.isStarted() && !mRequestStop) {
                        try {
                            mMuxer.wait(100);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                }
                mMuxerStarted = mMuxer.isStarted();
            } else if (index >= 0) {
                ByteBuffer encoded = mMediaCodec.getOutputBuffer(index);
                // The codec config travels in the format given to addTrack, so it is not written
                // as a sample.
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
                    mBufferInfo.size = 0;
                // Output that comes before the muxer starts is dropped.
                if (mBufferInfo.size != 0 && mMuxerStarted && encoded != null) {
                    encoded.position(mBufferInfo.offset);
                    encoded.limit(mBufferInfo.offset + mBufferInfo.size);
                    mMuxer.writeSampleData(mTrackIndex, encoded, mBufferInfo);
                }
                // Released whether or not it was written, so the codec gets the buffer back.
                mMediaCodec.releaseOutputBuffer(index, false);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                    return false;
            } else {
                // Any other negative code ends this drain pass.
                return true;
            }
        }
    }

    private void release() {
        try {
            mMediaCodec.stop();
            mMediaCodec.release();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        mMediaCodec = null;
        // Only an encoder that added a track counts down the muxer.
        if (mTrackIndex >= 0)
            mMuxer.stop();
        if (mListener != null)
            mListener.onStopped(this);
    }

    /** Microseconds since the recording started, never going back. */
    protected long getPTSUs() {
        long result = (System.nanoTime() - mStartNanos) / 1000L;
        // Clamped so that timestamps never go back.
        if (result < mLastPtsUs)
            result = mLastPtsUs;
        mLastPtsUs = result;
        return result;
    }
}
