package com.garmeren.android.media.record;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;

import java.io.IOException;

/**
 * The H.264 track. The camera view hands it preview frames (NV21) through frameAvailable; the
 * encoder takes the newest one at its frame rate, scaled to its own size, and repeats the last
 * one (or black, before the first) when no new frame came. Frames come unfiltered: the filter
 * argument is taken for the callers' sake only.
 */
public class MediaVideoEncoder extends MediaEncoder {
    private static final String MIME_TYPE = "video/avc";
    private static final int FRAME_RATE = 25;
    private static final float BPP = 0.25f;

    private final int mWidth;
    private final int mHeight;
    private final byte[] mFrame;
    private int mBitrate;
    private long mNextFrameNanos;

    public MediaVideoEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener, int filter, int width, int height) {
        super(muxer, listener);
        mWidth = width;
        mHeight = height;
        // Bits per second from bits per pixel times pixels per second; e.g. 0.25 * 25 * 640 * 480
        // = 1,920,000.
        mBitrate = (int) (BPP * FRAME_RATE * width * height);
        // One full luma plane plus half as many chroma bytes; e.g. 640x480 needs 460,800 bytes.
        mFrame = new byte[width * height * 3 / 2];
        // black in YUV: luma 0x10, chroma 0x80
        java.util.Arrays.fill(mFrame, 0, width * height, (byte) 0x10);
        java.util.Arrays.fill(mFrame, width * height, mFrame.length, (byte) 0x80);
    }

    @Override
    void prepare() throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);
        // This semi-planar layout is the NV12 order that scaleToNV12 writes.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mBitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        // The interval is in seconds, so a key frame comes every second.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        mMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
        mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mMediaCodec.start();
        if (mListener != null)
            mListener.onPrepared(this);
    }

    /** The bitrate to encode at; a running codec is told at once. */
    public void setBitrate(int bitrate) {
        mBitrate = bitrate;
        MediaCodec codec = mMediaCodec;
        // Before capture starts, only the stored value changes, and prepare configures the codec
        // with it.
        if (codec != null && mIsCapturing) {
            Bundle params = new Bundle();
            params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitrate);
            codec.setParameters(params);
        }
    }

    /**
     * A new preview frame (NV21, width x height) from the camera; it replaces the one waiting.
     */
    public void frameAvailable(byte[] nv21, int width, int height) {
        // Short frames are dropped, so the scaling never reads past the end of the source.
        if (!mIsCapturing || nv21 == null || nv21.length < width * height * 3 / 2)
            return;
        // The lock is shared with feed, so a half-scaled frame is never encoded.
        synchronized (mFrame) {
            scaleToNV12(nv21, width, height);
        }
    }

    @Override
    protected void feed() {
        long now = System.nanoTime();
        // The first call starts the schedule at the current time.
        if (mNextFrameNanos == 0)
            mNextFrameNanos = now;
        if (now < mNextFrameNanos) {
            try {
                // Sleeps in whole milliseconds, at least 1; e.g. 3.4 ms left sleeps 3 ms.
                Thread.sleep(Math.max(1, (mNextFrameNanos - now) / 1000000L));
            } catch (InterruptedException e) {
                // An interrupt skips this frame without advancing the schedule.
                return;
            }
        }
        // Steps 40 ms from the schedule, not from now, so a late frame does not shift later ones;
        // after a stall, frames go out without sleeping until the schedule is caught up.
        mNextFrameNanos += 1000000000L / FRAME_RATE;
        synchronized (mFrame) {
            encode(mFrame, mFrame.length, getPTSUs());
        }
    }

    // Nearest-pixel scale of an NV21 frame into this encoder's NV12 frame (U and V swapped).
    private void scaleToNV12(byte[] src, int srcWidth, int srcHeight) {
        int frameSize = mWidth * mHeight;
        int srcFrameSize = srcWidth * srcHeight;
        for (int y = 0; y < mHeight; y++) {
            int sy = y * srcHeight / mHeight;
            for (int x = 0; x < mWidth; x++) {
                // E.g. a 1280-wide source scaled to 640 takes every second pixel of the row.
                mFrame[y * mWidth + x] = src[sy * srcWidth + x * srcWidth / mWidth];
            }
        }
        // Chroma rows and columns are half size in both frames, so the luma ratio maps them too;
        // sx * 2 steps over whole byte pairs.
        for (int y = 0; y < mHeight / 2; y++) {
            int sy = y * srcHeight / mHeight;
            for (int x = 0; x < mWidth / 2; x++) {
                int sx = x * srcWidth / mWidth;
                int s = srcFrameSize + sy * srcWidth + sx * 2;
                int d = frameSize + y * mWidth + x * 2;
                // NV21 pairs are V then U, but NV12 wants U first.
                mFrame[d] = src[s + 1];
                mFrame[d + 1] = src[s];
            }
        }
    }
}
