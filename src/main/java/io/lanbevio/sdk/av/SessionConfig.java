/*
 * Holds one broadcast's settings, filled in through the nested Builder: its constructor takes the
 * output path, and each with-method sets one field and returns the builder for chaining. build
 * hands back the builder's own instance rather than a copy, so later with-calls on the same
 * builder still change the config it returned. The package-private setters let code in this
 * package change the path, bitrate, local-file flag, filter and record mode after build; within
 * this class, the other fields are set only through the Builder.
 */
package io.lanbevio.sdk.av;

import java.io.File;

/**
 * The settings of one broadcast session: where the output goes, the video size and bitrate, the
 * filter, the record mode (0 video, 1 audio with a still picture), the media source
 * (MediaEncoder.MEDIA_SOURCE_CAMERA or MEDIA_SOURCE_SCREEN) and whether a local copy is kept.
 */
public class SessionConfig {
    private String mOutputPath;
    /**
     * These values stay when the matching with-method is never called: 1,000,000 for the bitrate
     * and 640 by 360 for the size.
     */
    private int mVideoBitrate = 1000 * 1000;
    private int mVideoWidth = 640;
    private int mVideoHeight = 360;
    private boolean mPrivate;
    private boolean mAttachLocalFile;
    private int mFilter;
    private int mRecordMode;
    private boolean mVerticalVideoCorrection;
    private boolean mUseAdaptiveBitrate;
    private int mMediaSource = MediaEncoder.MEDIA_SOURCE_CAMERA;

    /**
     * Private, so instances come only from Builder.
     */
    private SessionConfig() {
    }

    public String getOutputPath() {
        return mOutputPath;
    }

    /** The folder the output file is written into. */
    public File getOutputDirectory() {
        // getParentFile gives null when the path has no folder part, as with "live.flv" on its
        // own; a null path makes the File constructor throw NullPointerException.
        return new File(mOutputPath).getParentFile();
    }

    /** True when the output is FLV (an RTMP stream), false for HLS. */
    public boolean isFlvOutput() {
        // The match is case-sensitive, so "a.FLV" counts as HLS; a null path throws
        // NullPointerException here too.
        return mOutputPath.endsWith(".flv");
    }

    void setOutputPath(String outputPath) {
        mOutputPath = outputPath;
    }

    public int getVideoBitrate() {
        return mVideoBitrate;
    }

    void setVideoBitrate(int bitrate) {
        mVideoBitrate = bitrate;
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }

    public boolean isPrivate() {
        return mPrivate;
    }

    public boolean isAttachLocalFile() {
        return mAttachLocalFile;
    }

    void setAttachLocalFile(boolean attach) {
        mAttachLocalFile = attach;
    }

    public int getFilter() {
        return mFilter;
    }

    void setFilter(int filter) {
        mFilter = filter;
    }

    public int getRecordMode() {
        return mRecordMode;
    }

    void setRecordMode(int recordMode) {
        mRecordMode = recordMode;
    }

    public boolean isVerticalVideoCorrection() {
        return mVerticalVideoCorrection;
    }

    public boolean isUseAdaptiveBitrate() {
        return mUseAdaptiveBitrate;
    }

    public int getMediaSource() {
        return mMediaSource;
    }

    public static class Builder {
        /**
         * One config per builder, and every with-method writes straight into it.
         */
        private final SessionConfig mConfig = new SessionConfig();

        public Builder(String outputPath) {
            mConfig.mOutputPath = outputPath;
        }

        public Builder withVideoBitrate(int bitrate) {
            mConfig.mVideoBitrate = bitrate;
            return this;
        }

        public Builder withPrivateVisibility(boolean isPrivate) {
            mConfig.mPrivate = isPrivate;
            return this;
        }

        public Builder withLocalFile(boolean attachLocalFile) {
            mConfig.mAttachLocalFile = attachLocalFile;
            return this;
        }

        public Builder withFilter(int filter) {
            mConfig.mFilter = filter;
            return this;
        }

        public Builder withRecordMode(int recordMode) {
            mConfig.mRecordMode = recordMode;
            return this;
        }

        public Builder withVerticalVideoCorrection(boolean correction) {
            mConfig.mVerticalVideoCorrection = correction;
            return this;
        }

        public Builder withVideoResolution(int width, int height) {
            mConfig.mVideoWidth = width;
            mConfig.mVideoHeight = height;
            return this;
        }

        public Builder withUseAdaptiveBit(boolean adaptive) {
            mConfig.mUseAdaptiveBitrate = adaptive;
            return this;
        }

        public Builder withMediaSource(int mediaSource) {
            mConfig.mMediaSource = mediaSource;
            return this;
        }

        public SessionConfig build() {
            // Returns the same object on every call.
            return mConfig;
        }
    }
}
