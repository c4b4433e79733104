package com.garmeren.android.media.record;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writes the tracks of a video and an audio encoder into one MPEG-4 file. The encoders attach
 * themselves when they are built; the file is started once every attached encoder has added its
 * track and stopped once every one of them has finished.
 */
public class MediaMuxerWrapper {
    private final String mOutputPath;
    private MediaMuxer mMediaMuxer;
    private int mEncoderCount, mStartedCount;
    private boolean mIsStarted;
    private MediaEncoder mVideoEncoder, mAudioEncoder;

    public MediaMuxerWrapper(String path) throws IOException {
        mOutputPath = path;
        // One muxer per file; a MediaMuxer cannot be restarted after stop.
        mMediaMuxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    /** For subclasses that write the tracks somewhere else than one file. */
    protected MediaMuxerWrapper() {
        mOutputPath = null;
    }

    public String getOutputPath() {
        return mOutputPath;
    }

    public void prepare() throws IOException {
        if (mVideoEncoder != null)
            mVideoEncoder.prepare();
        if (mAudioEncoder != null)
            mAudioEncoder.prepare();
    }

    public void startRecording() {
        if (mVideoEncoder != null)
            mVideoEncoder.startRecording();
        if (mAudioEncoder != null)
            mAudioEncoder.startRecording();
    }

    public void stopRecording() {
        if (mVideoEncoder != null)
            mVideoEncoder.stopRecording();
        // The references are dropped, so later prepare or startRecording calls do nothing;
        // mEncoderCount is kept for stop.
        mVideoEncoder = null;
        if (mAudioEncoder != null)
            mAudioEncoder.stopRecording();
        mAudioEncoder = null;
    }

    public synchronized boolean isStarted() {
        return mIsStarted;
    }

    void addEncoder(MediaEncoder encoder) {
        if (encoder instanceof MediaVideoEncoder) {
            if (mVideoEncoder != null)
                throw new IllegalArgumentException("Video encoder already added.");
            mVideoEncoder = encoder;
        } else if (encoder instanceof MediaAudioEncoder) {
            if (mAudioEncoder != null)
                throw new IllegalArgumentException("Audio encoder already added.");
            mAudioEncoder = encoder;
        } else {
            throw new IllegalArgumentException("unsupported encoder");
        }
        // This is 1 or 2; the output starts once that many tracks are added.
        mEncoderCount = (mVideoEncoder != null ? 1 : 0) + (mAudioEncoder != null ? 1 : 0);
    }

    /**
     * Called by each encoder once its track is added; the output starts when the last one comes.
     *
     * @return true when the output has started
     */
    protected synchronized boolean start() {
        mStartedCount++;
        // With video and audio, the first call returns false and the second starts the file and
        // wakes the waiting encoder.
        if (mEncoderCount > 0 && mStartedCount == mEncoderCount) {
            startOutput();
            mIsStarted = true;
            notifyAll();
        }
        return mIsStarted;
    }

    /** Called by each encoder when it has written its last sample. */
    protected synchronized void stop() {
        mStartedCount--;
        // The file is finished when the last track stops; a muxer that never started is not
        // stopped.
        if (mEncoderCount > 0 && mStartedCount <= 0) {
            if (mIsStarted)
                stopOutput();
            mIsStarted = false;
        }
    }

    protected synchronized int addTrack(MediaFormat format) {
        // All tracks must be added before MediaMuxer.start.
        if (mIsStarted)
            throw new IllegalStateException("muxer already started");
        return mMediaMuxer.addTrack(format);
    }

    protected synchronized void writeSampleData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo) {
        // Samples are dropped once every track has stopped.
        if (mStartedCount > 0)
            mMediaMuxer.writeSampleData(trackIndex, byteBuf, bufferInfo);
    }

    /**
     * Overridden together with stopOutput by subclasses built with the no-argument constructor,
     * where mMediaMuxer is null.
     */
    protected void startOutput() {
        mMediaMuxer.start();
    }

    protected void stopOutput() {
        mMediaMuxer.stop();
        mMediaMuxer.release();
        mMediaMuxer = null;
    }
}
