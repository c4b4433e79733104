// Plain stand-in for the VideoRenderer class of the WebRTC library (org.webrtc), which the
// package registry does not serve: only the part of it this app uses.
package org.webrtc;

/**
 * Video frames and the callbacks that receive them. Every frame handed to renderFrame must be
 * given back with renderFrameDone.
 */
public class VideoRenderer {
    public interface Callbacks {
        void renderFrame(I420Frame frame);
    }

    /** A decoded frame; this stand-in carries only its size and rotation. */
    public static class I420Frame {
        public final int width;
        public final int height;
        public final int rotationDegree;

        public I420Frame(int width, int height, int rotationDegree) {
            this.width = width;
            this.height = height;
            this.rotationDegree = rotationDegree;
        }
    }

    /** Gives a frame back; there are no buffers behind these frames. */
    public static void renderFrameDone(I420Frame frame) {
    }
}
