// Plain stand-in for the VideoFormatAndroid class of the Media for Mobile composer library
// (org.m4m.android), which the package registry does not serve: only the part of it this app uses.
package org.m4m.android;

/**
 * The target video track: MIME type, frame size, bitrate in kilobytes, frame rate and key frame
 * interval in seconds.
 */
public class VideoFormatAndroid {
    private final String mMimeType;
    private final int mWidth;
    private final int mHeight;
    private int mBitRateInKBytes;
    private int mFrameRate;
    private int mIFrameInterval;

    public VideoFormatAndroid(String mimeType, int width, int height) {
        mMimeType = mimeType;
        mWidth = width;
        mHeight = height;
    }

    public void setVideoBitRateInKBytes(int bitRate) {
        mBitRateInKBytes = bitRate;
    }

    public void setVideoFrameRate(int frameRate) {
        mFrameRate = frameRate;
    }

    public void setVideoIFrameInterval(int interval) {
        mIFrameInterval = interval;
    }
}
