/*
 * Shows the camera preview on a SurfaceView and passes each preview frame to a video encoder while
 * one is set. The preview starts only once the camera is open and the surface exists, so both
 * openCamera and surfaceCreated call startPreview, and whichever comes second starts it.
 * openCamera picks the supported preview size nearest to the asked camera size, keeps it in
 * landscape order and asks the parent to lay out again, so offsetLayout can then size the view
 * from it. Sizes given to the static setters reach only views constructed after the call.
 */
package com.garmeren.android.media.record;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * The camera preview of the recording screens. The host calls onResume/onPause with its own
 * lifecycle; the camera is open between them. While a video encoder is set, every preview frame
 * is handed to it. The preview is shown as the camera draws it, without a filter pass: the filter
 * set with setFilter is kept for the recording screens but not drawn.
 */
public class CameraGLView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

    public interface TakePhotoCallback {
        void photoCallback();
    }

    /**
     * Shared by all instances and read only in the constructor, so setVideoSize must come before a
     * view is made to affect it.
     */
    private static int sVideoWidth = 360;
    private static int sVideoHeight = 480;
    private static int sFilter;

    private Camera mCamera;
    /**
     * Passed to Camera.open as the camera index; switchCamera toggles it and the next openCamera
     * uses it.
     */
    private int mCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
    /**
     * The asked size, in portrait order; it is only a target for chooseSize, and the size really
     * used lands in mPreviewWidth/mPreviewHeight.
     */
    private int mCameraWidth, mCameraHeight;
    /**
     * The size the camera really previews at, in landscape order; both stay 0 until a camera has
     * opened, which offsetLayout treats as not ready.
     */
    private int mPreviewWidth, mPreviewHeight;
    /**
     * True between surfaceCreated and surfaceDestroyed; startPreview does nothing while it is
     * false.
     */
    private boolean mHasSurface;
    /**
     * onPreviewFrame reads it once into a local, so a setVideoEncoder(null) in between cannot null
     * it between the check and the call.
     */
    private volatile MediaVideoEncoder mVideoEncoder;

    public CameraGLView(Context context) {
        this(context, null);
    }

    public CameraGLView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Copies the static size at construction; a later setVideoSize leaves this view alone,
        // setCameraSize changes it.
        mCameraWidth = sVideoWidth;
        mCameraHeight = sVideoHeight;
        getHolder().addCallback(this);
    }

    /** The camera size asked for by the views made after this call (portrait order). */
    public static void setVideoSize(int width, int height) {
        sVideoWidth = width;
        sVideoHeight = height;
    }

    public static void setFilter(int filter) {
        sFilter = filter;
    }

    public static int getFilter() {
        return sFilter;
    }

    /** The camera size this view asks for (portrait order, e.g. 360x640). */
    public void setCameraSize(int width, int height) {
        // Takes effect on the next openCamera; an open camera keeps its size until it is released
        // and opened again.
        mCameraWidth = width;
        mCameraHeight = height;
    }

    public void onResume() {
        openCamera();
    }

    public void onPause() {
        releaseCamera();
    }

    public void switchCamera() {
        // With a single camera there is nothing to switch to, and the current camera stays open.
        if (Camera.getNumberOfCameras() < 2)
            return;
        mCameraId = mCameraId == Camera.CameraInfo.CAMERA_FACING_BACK
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        // Release must come first: openCamera returns at once while mCamera is still set.
        releaseCamera();
        openCamera();
    }

    public void setVideoEncoder(MediaVideoEncoder encoder) {
        mVideoEncoder = encoder;
    }

    /**
     * Takes a picture with the camera and writes its JPEG data to path; the callback comes when
     * the file is written (on the camera's callback thread).
     */
    public void takePhoto(final String path, final TakePhotoCallback callback) {
        // Opens on demand so a photo works before onResume; if opening fails, the request is
        // dropped and the callback never comes.
        if (mCamera == null)
            openCamera();
        if (mCamera == null)
            return;
        mCamera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                try {
                    // The file is created or truncated; a null picture leaves it empty.
                    FileOutputStream out = new FileOutputStream(path);
                    try {
                        if (data != null)
                            out.write(data);
                    } finally {
                        out.close();
                    }
                } catch (IOException e) {
                    // A failed write is only logged; the preview restart and the callback still
                    // happen.
                    e.printStackTrace();
                }
                // taking a picture stops the preview
                if (mCamera != null && mHasSurface)
                    mCamera.startPreview();
                if (callback != null)
                    callback.photoCallback();
            }
        });
    }

    /**
     * Centres this view in its parent at the preview's aspect ratio, filling the parent (the part
     * that overflows is cut off by the parent).
     */
    public void offsetLayout() {
        View parent = (View) getParent();
        if (parent == null || mPreviewWidth == 0 || mPreviewHeight == 0)
            return;
        int parentWidth = parent.getWidth();
        int parentHeight = parent.getHeight();
        // preview sizes are in landscape order; the view is portrait
        float scale = Math.max(parentWidth / (float) mPreviewHeight, parentHeight / (float) mPreviewWidth);
        int width = Math.round(mPreviewHeight * scale);
        int height = Math.round(mPreviewWidth * scale);
        int left = (parentWidth - width) / 2;
        int top = (parentHeight - height) / 2;
        layout(left, top, left + width, top + height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHasSurface = true;
        // If the camera opened before the surface existed, its preview starts here.
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHasSurface = false;
        // The camera stays open without a surface; the next surfaceCreated starts its preview
        // again.
        if (mCamera != null)
            mCamera.stopPreview();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        MediaVideoEncoder encoder = mVideoEncoder;
        // Frames are in the camera's default preview format, since openCamera sets none, and at
        // the landscape preview size.
        if (encoder != null)
            encoder.frameAvailable(data, mPreviewWidth, mPreviewHeight);
    }

    private void openCamera() {
        if (mCamera != null)
            return;
        try {
            // Camera.open throws a RuntimeException when the camera is busy or missing; the view
            // then has no camera and later calls skip their work.
            mCamera = Camera.open(mCameraId);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return;
        }
        Camera.Parameters params = mCamera.getParameters();
        Camera.Size size = chooseSize(params.getSupportedPreviewSizes());
        // With no list of supported sizes, the camera keeps its default preview size.
        if (size != null) {
            params.setPreviewSize(size.width, size.height);
            mCamera.setParameters(params);
        }
        // Read back from the camera rather than taken from size, which is null when the default
        // was kept.
        Camera.Size preview = mCamera.getParameters().getPreviewSize();
        mPreviewWidth = preview.width;
        mPreviewHeight = preview.height;
        // Only the displayed preview turns to portrait; the frame bytes given to onPreviewFrame
        // keep the camera's orientation.
        mCamera.setDisplayOrientation(90);
        mCamera.setPreviewCallback(this);
        startPreview();
        // The preview size may have changed, so the parent lays out again and offsetLayout can use
        // the new aspect ratio.
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null)
            parent.requestLayout();
    }

    private void startPreview() {
        if (mCamera == null || !mHasSurface)
            return;
        try {
            mCamera.setPreviewDisplay(getHolder());
            mCamera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void releaseCamera() {
        if (mCamera == null)
            return;
        // The callback is cleared first so no frame reaches the encoder from a camera being
        // released.
        mCamera.setPreviewCallback(null);
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
    }

    // The supported preview size nearest to the asked camera size (compared in landscape order).
    private Camera.Size chooseSize(List<Camera.Size> sizes) {
        if (sizes == null)
            return null;
        // Example: asking 360x640 gives long 640, short 360; a 640x480 entry scores 0+120=120, a
        // 640x360 entry scores 0 and wins.
        int wantLong = Math.max(mCameraWidth, mCameraHeight);
        int wantShort = Math.min(mCameraWidth, mCameraHeight);
        Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            int diff = Math.abs(size.width - wantLong) + Math.abs(size.height - wantShort);
            // Strict less-than keeps the first of equal scores; an empty list returns null.
            if (diff < bestDiff) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }
}
