// Plain stand-in for the EglBase class of the WebRTC library (org.webrtc), which the package
// registry does not serve: only the part of it this app uses. It holds no EGL context.
package org.webrtc;

/**
 * The shared GL context that renderers and the peer connection are set up with.
 */
public class EglBase {
    /** A handle to the shared context, passed to renderers and the peer connection. */
    public interface Context {
    }

    private final Context mContext = new Context() {
    };

    private EglBase() {
    }

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return mContext;
    }

    public void release() {
    }
}
