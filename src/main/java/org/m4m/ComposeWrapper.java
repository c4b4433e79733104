/*
 * Re-encodes one video to H.264 with mono AAC audio, scaled so its longer side is 640 pixels,
 * while drawing a bitmap across every frame. setPath reads the source's size, rotation, duration
 * and optionally bitrate, and fixes the output size. startCompress then builds a MediaComposer
 * from that shared state and reports progress and completion through onProgressListener. Call
 * setBitmap and setPath before startCompress. If a negative bitrate should be replaced by the
 * source's, call setBitrate before setPath.
 */
package org.m4m;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.MediaUtil;

import java.io.IOException;

import org.m4m.android.AndroidMediaObjectFactory;
import org.m4m.android.AudioFormatAndroid;
import org.m4m.android.VideoFormatAndroid;
import org.m4m.effects.ImageOverlayEffect;

public class ComposeWrapper {

    private onProgressListener onProgressListener;

    private Bitmap mBitmap;

    public void setBitmap(Bitmap bmp) {
        this.mBitmap = bmp;
    }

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
     * Source duration in whole seconds, filled by setPath and handed to onCompleted on success.
     */
    private int duration = 0;

    /**
     * Target video bitrate passed to setVideoBitRateInKBytes; a negative value makes setPath
     * replace it with the source bitrate divided by 1024, or 512 when that is unreadable.
     */
    private int bitrate = 512;

    public ComposeWrapper(Context context) {
        mContext = context;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    /**
     * Valid after setPath; before it, these return the 640 by 360 defaults.
     */
    public int getOutWidth() {
        return outWidth;
    }

    public int getOutHeight() {
        return outHeight;
    }

    public void setPath(String input, String output) {
        this.mInputPath = input;
        this.mOutputPath = output;

        int width = MediaUtil.getMediaProperty(mInputPath, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, 640);
        int height = MediaUtil.getMediaProperty(mInputPath, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, 360);

        rotation = MediaUtil.getMediaProperty(mInputPath, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, 0);

        duration = MediaUtil.getMediaProperty(mInputPath, MediaMetadataRetriever.METADATA_KEY_DURATION, 0) / 1000;

        if (bitrate < 0) {
            bitrate = MediaUtil.getMediaProperty(mInputPath, MediaMetadataRetriever.METADATA_KEY_BITRATE, 512 * 1024) / 1024;
        }

        // Longer side becomes 640 and the other follows by integer division: 1920x1080 gives
        // 640x360 and 1080x1920 gives 360x640, while a square source takes the else branch and
        // gives 640x640.
        if (width > height) {
            outWidth = 640;
            outHeight = outWidth * height / width;
        } else {
            outHeight = 640;
            outWidth = outHeight * width / height;
        }

        // Odd quarter turns swap the sides, so 90 or 270 turns 640x360 into 360x640, while 180
        // leaves it as is.
        if (rotation != 0) {
            int quarterTurns = rotation / 90;
            boolean offset = (quarterTurns % 2) == 1;

            if (offset) {
                int t = outWidth;
                outWidth = outHeight;
                outHeight = t;
            }
        }

        CLog.i("CompressVideo", "Video size : " + outWidth + " X " + outHeight + " rotate : " + rotation);
    }

    /**
     * Progress arrives as 0 to 1 and is passed on as 0 to 100. An IOException during setup is
     * reported to the listener as a failure, as an error during composing is.
     */
    public void startCompress() {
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
                if (onProgressListener != null) {
                    onProgressListener.onCompleted(false, 0);
                }
            }
        });
        try {
            mediaComposer.addSourceFile(new Uri(mInputPath));
            mediaComposer.setTargetFile(mOutputPath);

            // Fixed 25 fps with a key frame every second; size and bitrate come from setPath and
            // setBitrate.
            VideoFormatAndroid videoFormat = new VideoFormatAndroid("video/avc", outWidth, outHeight);
            videoFormat.setVideoBitRateInKBytes(bitrate);
            videoFormat.setVideoFrameRate(25);
            videoFormat.setVideoIFrameInterval(1);
            mediaComposer.setTargetVideoFormat(videoFormat);

            // Audio is always encoded as 44.1 kHz mono AAC-LC, whatever the source carries.
            AudioFormatAndroid aFormat = new AudioFormatAndroid(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1);
            aFormat.setAudioBitrateInBytes(96 * 1024);
            aFormat.setAudioProfile(MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            mediaComposer.setTargetAudioFormat(aFormat);

            // The overlay is always added, using the source rotation and whatever bitmap setBitmap
            // stored.
            mediaComposer.addVideoEffect(new ImageOverlayEffect(rotation, mBitmap,
                    factory.getEglUtil()));
            mediaComposer.start();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            if (onProgressListener != null) {
                onProgressListener.onCompleted(false, 0);
            }
        }
    }

    public interface onProgressListener {
        void onProgress(int progress);
        /**
         * duration is the source length in seconds on success and 0 on failure.
         */
        void onCompleted(boolean status, int duration);
    }
}
