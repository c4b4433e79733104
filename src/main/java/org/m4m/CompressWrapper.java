/*
 * Shrinks one video to H.264 at a caller-chosen bitrate with its longer side scaled to 640 pixels,
 * or copies the file unchanged when the source bitrate is not far enough above the target. setPath
 * reads size, rotation, duration and sample rate, and fixes the output size. startCompress then
 * either builds a MediaComposer from that state or copies, and each path ends in
 * onProgressListener.onCompleted. setPath must run before startCompress.
 */
package org.m4m;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.MediaUtil;

import java.io.File;
import java.io.IOException;

import org.m4m.android.AndroidMediaObjectFactory;
import org.m4m.android.AudioFormatAndroid;
import org.m4m.android.VideoFormatAndroid;
import org.m4m.effects.RotateEffect;

public class CompressWrapper {

    private onProgressListener onProgressListener;

    public void setOnProgressListener(onProgressListener onProgressListener) {
        this.onProgressListener = onProgressListener;
    }

    private MediaComposer mediaComposer;

    private String mInputPath;
    private String mOutputPath;

    private int outWidth = 640;
    private int outHeight = 360;
    private int rotation = 0;

    private Context mContext;

    /**
     * Source duration in whole seconds, reported to onCompleted on success.
     */
    private int duration = 0;

    /**
     * Target bitrate; it is compared against the source bitrate in kbit/s and passed to
     * setVideoBitRateInKBytes.
     */
    private int bitrate = 512;

    private int samplerate;

    public CompressWrapper(Context context) {
        mContext = context;
    }

    /**
     * Takes effect only when called before startCompress.
     */
    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setPath(String input, String output) {
        this.mInputPath = input;
        this.mOutputPath = output;

        int width = MediaUtil.getMediaProperty(mInputPath, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, 640);
        int height = MediaUtil.getMediaProperty(mInputPath, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, 360);

        rotation = MediaUtil.getMediaProperty(mInputPath, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, 0);

        duration = MediaUtil.getMediaProperty(mInputPath, MediaMetadataRetriever.METADATA_KEY_DURATION, 0) / 1000;

        samplerate = MediaUtil.getAudioSampleRate(mInputPath, 44100);

        // Longer side becomes 640 by integer division: a 1280x720 source gives 640x360 and a
        // 720x1280 one gives 360x640.
        if (width > height) {
            outWidth = 640;
            outHeight = outWidth * height / width;
        } else {
            outHeight = 640;
            outWidth = outHeight * width / height;
        }

        // Odd quarter turns (90, 270) swap width and height; 180 keeps them.
        if (rotation != 0) {
            int quarterTurns = rotation / 90;
            boolean offset = (quarterTurns % 2) == 1;

            if (offset) {
                int t = outWidth;
                outWidth = outHeight;
                outHeight = t;
            }
        }
    }

    public void startCompress() {
        // Source bitrate in kbit/s; it is 0 when unreadable, which leads to the copy branch for
        // any target of -300 or more.
        int sourceBitrate = MediaUtil.getMediaProperty(mInputPath, MediaMetadataRetriever.METADATA_KEY_BITRATE, 0) / 1000;

        CLog.e(this.getClass().getSimpleName(), sourceBitrate + " - " + bitrate);

        // Only re-encode when the source bitrate is well above the target; otherwise copy as is
        if (sourceBitrate - bitrate > 300) {
            // Re-encode path: a 2000 kbit/s source against a 512 target differs by 1488 and lands
            // here, while an 800 kbit/s source differs by 288 and is copied instead.
            final AndroidMediaObjectFactory factory = new AndroidMediaObjectFactory(mContext);
            mediaComposer = new MediaComposer(factory, new IProgressListener() {
                @Override
                public void onMediaStart() {

                }

                @Override
                public void onMediaProgress(float progress) {
                    if (onProgressListener != null) {
                        onProgressListener.onProgress((int) (progress * 100));
                    }
                }

                @Override
                public void onMediaDone() {
                    if (onProgressListener != null) {
                        onProgressListener.onCompleted(true, duration);
                    }
                }

                @Override
                public void onMediaPause() {

                }

                @Override
                public void onMediaStop() {

                }

                @Override
                public void onError(Exception exception) {
                    // Errors during composing are logged and reported as failure with duration 0.
                    exception.printStackTrace();
                    if (onProgressListener != null) {
                        onProgressListener.onCompleted(false, 0);
                    }
                }
            });
            // An IOException while adding the source or setting formats ends here as a failure
            // with duration 0, and start is then never reached.
            try {
                mediaComposer.addSourceFile(new Uri(mInputPath));
                mediaComposer.setTargetFile(mOutputPath);

                VideoFormatAndroid videoFormat = new VideoFormatAndroid("video/avc", outWidth, outHeight);
                videoFormat.setVideoBitRateInKBytes(bitrate);
                videoFormat.setVideoFrameRate(25);
                videoFormat.setVideoIFrameInterval(1);
                mediaComposer.setTargetVideoFormat(videoFormat);

                // Audio keeps the source's sample rate and channel count, encoded as AAC-LC at
                // 96*1024; when no audio format can be read, no target audio is set.
                MediaFormat mediaFormat = MediaUtil.getAudioFormat(mInputPath);
                if (mediaFormat != null) {
                    CLog.e("CompressWrapper", mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE) + "    " + mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
                    AudioFormatAndroid aFormat = new AudioFormatAndroid(MediaFormat.MIMETYPE_AUDIO_AAC, mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE), mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
                    aFormat.setAudioBitrateInBytes(96 * 1024);
                    aFormat.setAudioProfile(MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                    mediaComposer.setTargetAudioFormat(aFormat);
                }

                // Rotation is applied as a video effect only when the source has one; width and
                // height were already swapped in setPath.
                if (rotation != 0) {
                    mediaComposer.addVideoEffect(new RotateEffect(rotation,
                            factory.getEglUtil()));
                }
                mediaComposer.start();
            } catch (IOException ioe) {
                ioe.printStackTrace();
                if (onProgressListener != null) {
                    onProgressListener.onCompleted(false, 0);
                }
            }
        } else {
            // The copy branch reports success synchronously, before startCompress returns, with
            // the source duration.
            if (onProgressListener != null) {
                FileUtil.copy(new File(mInputPath), new File(mOutputPath));
                onProgressListener.onCompleted(true, duration);
            }
        }


    }


    public interface onProgressListener {
        void onProgress(int progress);

        /**
         * duration is seconds on success and 0 on failure.
         */
        void onCompleted(boolean status, int duration);
    }
}
