package io.lanbevio.sdk.view;

import android.content.Context;
import android.util.AttributeSet;

import com.garmeren.android.media.record.CameraGLView;

/**
 * The camera preview a broadcaster records from: the app's camera view, opened and closed by the
 * broadcaster with its host's lifecycle.
 */
public class GLCameraView extends CameraGLView {

    public GLCameraView(Context context) {
        super(context);
    }

    /**
     * This is the constructor that layout inflation calls when the view is declared in XML.
     */
    public GLCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
