// Plain stand-in for the IceCandidate class of the WebRTC library (org.webrtc), which the package
// registry does not serve: only the part of it this app uses.
package org.webrtc;

/**
 * One ICE candidate as signalled between the peers: the media section's id and index, and the
 * candidate line.
 */
public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }

    @Override
    public String toString() {
        return sdpMid + ":" + sdpMLineIndex + ":" + sdp;
    }
}
