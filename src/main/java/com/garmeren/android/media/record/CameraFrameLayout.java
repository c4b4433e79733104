/*
 * A FrameLayout that, after each layout pass, asks its attached CameraGLView to adjust its
 * position through offsetLayout. setCameraView must be called before the first layout, because
 * onLayout uses the view without a null check.
 */
package com.garmeren.android.media.record;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 重写onLayout，布局完成后让相机视图重新调整位置。
 */
public class CameraFrameLayout extends FrameLayout{
    private  CameraGLView cameraView;
    public CameraFrameLayout(@NonNull Context context) {
        super(context);
    }

    public CameraFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCameraView(CameraGLView cameraView) {
        this.cameraView = cameraView;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs after super.onLayout, so the child bounds are final when the camera view moves. A
        // null cameraView here throws NullPointerException.
        cameraView.offsetLayout();
    }

}
