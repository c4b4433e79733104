// Plain stand-in for the SurfaceViewRenderer view of the WebRTC library (org.webrtc), which the
// package registry does not serve: only the part of it this app uses. It draws no frames.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * The view a call's local or remote video is shown in. Frames are given back at once.
 */
public class SurfaceViewRenderer extends SurfaceView implements VideoRenderer.Callbacks {
    private EglBase.Context mSharedContext;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(EglBase.Context sharedContext) {
        mSharedContext = sharedContext;
    }

    public void release() {
        mSharedContext = null;
    }

    @Override
    public void renderFrame(VideoRenderer.I420Frame frame) {
        VideoRenderer.renderFrameDone(frame);
    }
}
