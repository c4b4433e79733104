// Plain stand-in for the VideoCapturer interface of the WebRTC library (org.webrtc), which the
// package registry does not serve: only the part of it this app uses (as a parameter type).
package org.webrtc;

/**
 * A source of local video frames.
 */
public interface VideoCapturer {
}
