package io.lanbevio.sdk.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The camera preview of a broadcast screen; while the broadcast records, its frames go to the
 * broadcaster's video encoder.
 */
public class GLCameraEncoderView extends GLCameraView {

    /**
     * Adds nothing of its own; both constructors pass straight to GLCameraView.
     */
    public GLCameraEncoderView(Context context) {
        super(context);
    }

    public GLCameraEncoderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
