// Plain stand-in for the StatsObserver interface of the WebRTC library (org.webrtc), which the
// package registry does not serve: the part a call client needs from it.
package org.webrtc;

/**
 * Receives the reports asked for with PeerConnection.getStats.
 */
public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
