// Plain stand-in for the SdpObserver interface of the WebRTC library (org.webrtc), which the
// package registry does not serve: the part a call client needs from it.
package org.webrtc;

/**
 * Told the outcome of creating or setting a session description.
 */
public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
