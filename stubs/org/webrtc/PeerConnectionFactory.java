// Plain stand-in for the PeerConnectionFactory class of the WebRTC library (org.webrtc), which
// the package registry does not serve: the part a call client needs from it. There is no media
// engine behind it.
package org.webrtc;

/**
 * Creates the peer connections of a call.
 */
public class PeerConnectionFactory {
    private boolean mDisposed;

    public PeerConnectionFactory() {
    }

    public PeerConnection createPeerConnection(PeerConnection.Observer observer) {
        if (mDisposed) {
            throw new IllegalStateException("factory disposed");
        }
        return new PeerConnection(observer);
    }

    public void dispose() {
        mDisposed = true;
    }
}
