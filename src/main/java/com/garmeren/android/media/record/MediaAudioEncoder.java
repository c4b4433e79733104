/*
 * prepare configures and starts an AAC-LC encoder for mono 44.1 kHz at 64 kbit/s, then tells the
 * listener. On the encoder thread, onCaptureStart opens the microphone, and each feed reads one
 * chunk, stamps it from the running sample count, and hands it to encode. onCaptureStop releases
 * the recorder. mMute is volatile because setMute is called from other threads while feed runs.
 */
package com.garmeren.android.media.record;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import java.io.IOException;

/**
 * The AAC track, fed from the microphone through AudioRecord (44.1 kHz mono, 16 bit).
 */
public class MediaAudioEncoder extends MediaEncoder {
    private static final String MIME_TYPE = "audio/mp4a-latm";
    private static final int SAMPLE_RATE = 44100;
    private static final int BIT_RATE = 64000;
    private static final int SAMPLES_PER_FRAME = 1024;

    private AudioRecord mAudioRecord;
    /**
     * 1024 samples of 16-bit mono take 2048 bytes per read.
     */
    private final byte[] mBuffer = new byte[SAMPLES_PER_FRAME * 2];
    /**
     * Samples read so far. Timestamps derive from this count, not from the wall clock.
     */
    private long mSamples;
    private volatile boolean mMute;

    public MediaAudioEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener) {
        super(muxer, listener);
    }

    @Override
    void prepare() throws IOException {
        MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, SAMPLE_RATE, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_MONO);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
        mMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
        mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mMediaCodec.start();
        if (mListener != null)
            mListener.onPrepared(this);
    }

    /** While muted, silence is recorded. */
    public void setMute(boolean mute) {
        mMute = mute;
    }

    @Override
    protected void onCaptureStart() {
        int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // Asks for the platform minimum or four reads (8192 bytes), whichever is larger, so the
        // microphone can buffer ahead of the loop.
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, mBuffer.length * 4));
        mAudioRecord.startRecording();
    }

    @Override
    protected void feed() {
        int read = mAudioRecord.read(mBuffer, 0, mBuffer.length);
        if (read <= 0)
            return;
        // Uses the count from before this read. After 44100 samples the stamp is 1,000,000 µs, and
        // each full read adds 1024 samples, about 23,220 µs.
        long ptsUs = mSamples * 1000000L / SAMPLE_RATE;
        mSamples += read / 2;
        // a source that answers faster than the microphone's clock is held to it
        long aheadUs = ptsUs - getPTSUs();
        if (aheadUs > 0) {
            try {
                // Integer division means a lead under 1000 µs sleeps 0 ms. On interrupt the chunk
                // is dropped, but its samples stay counted.
                Thread.sleep(aheadUs / 1000L);
            } catch (InterruptedException e) {
                return;
            }
        }
        if (mMute)
            java.util.Arrays.fill(mBuffer, 0, read, (byte) 0);
        encode(mBuffer, read, ptsUs);
    }

    @Override
    protected void onCaptureStop() {
        mAudioRecord.stop();
        mAudioRecord.release();
        mAudioRecord = null;
    }
}
