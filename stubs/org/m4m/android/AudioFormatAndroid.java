// Plain stand-in for the AudioFormatAndroid class of the Media for Mobile composer library
// (org.m4m.android), which the package registry does not serve: only the part of it this app uses.
package org.m4m.android;

/**
 * The target audio track: MIME type, sample rate, channel count, bitrate in bytes and codec
 * profile.
 */
public class AudioFormatAndroid {
    private final String mMimeType;
    private final int mSampleRate;
    private final int mChannelCount;
    private int mBitrateInBytes;
    private int mProfile;

    public AudioFormatAndroid(String mimeType, int sampleRate, int channelCount) {
        mMimeType = mimeType;
        mSampleRate = sampleRate;
        mChannelCount = channelCount;
    }

    public void setAudioBitrateInBytes(int bitrate) {
        mBitrateInBytes = bitrate;
    }

    public void setAudioProfile(int profile) {
        mProfile = profile;
    }
}
