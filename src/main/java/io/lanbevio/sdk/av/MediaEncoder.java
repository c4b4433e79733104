/*
 * Declares the operations a media recorder offers: starting, stopping, resetting and releasing a
 * recording, routing output to a main muxer and an optional second one, and controlling camera
 * choice, flash, filters, bitrate, rotation and preview from a host activity.
 */
package io.lanbevio.sdk.av;

import android.media.projection.MediaProjection;
import android.widget.VideoView;

import com.squareup.otto.Bus;

import io.lanbevio.sdk.view.GLCameraView;

public interface MediaEncoder {

    void startRecording();

    void switchRecordMode(int record_mode);

    void stopRecording();

    void release();

    void setMuxer(Muxer muxer);

    /**
     * Add secondMuxer to the media recorder.
     *
     * This secondMuxer will work in parallel with the main one.
     */
    void setSecondMuxer(Muxer muxer);

    void reset(SessionConfig config);

    void requestCamera(int cameraID);

    void requestOtherCamera();

    void toggleFlashMode();

    void requestThumbnail(int chunkCount);

    void setPreviewDisplay(GLCameraView cameraView);

    /**
     * Counterpart hooks for the host activity's pause and resume callbacks.
     */
    void onHostActivityPaused();

    void onHostActivityResumed();

    void adjustCameraRotation(int angle);

    void adjustBitrate(int bitrate);

    void applyFilter(int filterID);

    int getCurrentFilter();

    void setVideoView(VideoView videoView);

    void setMediaProjection(MediaProjection mediaProjection);

    void signalVerticalVideo(FullFrameRect.SCREEN_ROTATION orientation);

    void setEventBus(Bus eventBus);

    // Video source of stream
    public static final int MEDIA_SOURCE_CAMERA = 0;
    public static final int MEDIA_SOURCE_SCREEN = 1;

}
