// Plain stand-in for the PeerConnection class of the WebRTC library (org.webrtc), which the
// package registry does not serve: the part a call client needs from it. It carries no media; it
// keeps the offer/answer and ICE state of a one-audio-section call.
package org.webrtc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * One side of a call. Offers and answers are made and set through SdpObserver; once a local
 * description is set a host candidate is reported, and the connection counts as connected when
 * both descriptions are set and a remote candidate has been added. All observers are called at
 * once, on the calling thread.
 */
public class PeerConnection {
    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, DISCONNECTED, FAILED, CLOSED
    }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onIceConnectionChange(IceConnectionState newState);
    }

    private static final String MID = "audio";

    private final Observer mObserver;
    private final long mSessionId;
    private final int mPort;
    private SessionDescription mLocalDescription;
    private SessionDescription mRemoteDescription;
    private final List<IceCandidate> mRemoteCandidates = new ArrayList<IceCandidate>();
    private IceConnectionState mIceState = IceConnectionState.NEW;
    private boolean mCandidateGathered;

    PeerConnection(Observer observer) {
        mObserver = observer;
        Random random = new Random();
        mSessionId = random.nextLong() & Long.MAX_VALUE;
        mPort = 49152 + random.nextInt(16384);
    }

    public void createOffer(SdpObserver observer) {
        if (mIceState == IceConnectionState.CLOSED) {
            observer.onCreateFailure("connection closed");
            return;
        }
        observer.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, buildSdp()));
    }

    public void createAnswer(SdpObserver observer) {
        if (mIceState == IceConnectionState.CLOSED) {
            observer.onCreateFailure("connection closed");
            return;
        }
        if (mRemoteDescription == null || mRemoteDescription.type != SessionDescription.Type.OFFER) {
            observer.onCreateFailure("no remote offer to answer");
            return;
        }
        observer.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, buildSdp()));
    }

    public void setLocalDescription(SdpObserver observer, SessionDescription sdp) {
        if (mIceState == IceConnectionState.CLOSED) {
            observer.onSetFailure("connection closed");
            return;
        }
        if (sdp.type == SessionDescription.Type.ANSWER
                && (mRemoteDescription == null || mRemoteDescription.type != SessionDescription.Type.OFFER)) {
            observer.onSetFailure("local answer without a remote offer");
            return;
        }
        mLocalDescription = sdp;
        observer.onSetSuccess();
        if (!mCandidateGathered) {
            mCandidateGathered = true;
            mObserver.onIceCandidate(new IceCandidate(MID, 0,
                    "candidate:1 1 udp 2122260223 127.0.0.1 " + mPort + " typ host"));
        }
        updateIceState();
    }

    public void setRemoteDescription(SdpObserver observer, SessionDescription sdp) {
        if (mIceState == IceConnectionState.CLOSED) {
            observer.onSetFailure("connection closed");
            return;
        }
        if (sdp.type == SessionDescription.Type.ANSWER
                && (mLocalDescription == null || mLocalDescription.type != SessionDescription.Type.OFFER)) {
            observer.onSetFailure("remote answer without a local offer");
            return;
        }
        mRemoteDescription = sdp;
        observer.onSetSuccess();
        updateIceState();
    }

    public SessionDescription getLocalDescription() {
        return mLocalDescription;
    }

    public SessionDescription getRemoteDescription() {
        return mRemoteDescription;
    }

    /**
     * @return false when the connection is closed or has no remote description yet
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        if (mIceState == IceConnectionState.CLOSED || mRemoteDescription == null) {
            return false;
        }
        mRemoteCandidates.add(candidate);
        updateIceState();
        return true;
    }

    public boolean removeIceCandidates(IceCandidate[] candidates) {
        if (mIceState == IceConnectionState.CLOSED) {
            return false;
        }
        for (IceCandidate removed : candidates) {
            Iterator<IceCandidate> it = mRemoteCandidates.iterator();
            while (it.hasNext()) {
                IceCandidate candidate = it.next();
                if (candidate.sdp.equals(removed.sdp) && candidate.sdpMLineIndex == removed.sdpMLineIndex) {
                    it.remove();
                }
            }
        }
        return true;
    }

    /**
     * Reports the candidate pair in use; no media flows, so no bytes are counted.
     *
     * @return false when the connection is closed
     */
    public boolean getStats(StatsObserver observer) {
        if (mIceState == IceConnectionState.CLOSED) {
            return false;
        }
        StatsReport.Value[] values = new StatsReport.Value[]{
                new StatsReport.Value("googActiveConnection", String.valueOf(mIceState == IceConnectionState.CONNECTED)),
                new StatsReport.Value("bytesSent", "0"),
                new StatsReport.Value("bytesReceived", "0"),
        };
        observer.onComplete(new StatsReport[]{
                new StatsReport("Conn-" + MID + "-1-0", "googCandidatePair", System.currentTimeMillis(), values)
        });
        return true;
    }

    public IceConnectionState iceConnectionState() {
        return mIceState;
    }

    public void close() {
        if (mIceState == IceConnectionState.CLOSED) {
            return;
        }
        setIceState(IceConnectionState.CLOSED);
    }

    private void updateIceState() {
        if (mLocalDescription == null || mRemoteDescription == null) {
            return;
        }
        // Any added remote candidate moves the state straight to CONNECTED with no connectivity
        // check, and removing candidates never leaves CONNECTED. In the real library the state
        // follows actual ICE checks and can go to DISCONNECTED or FAILED.
        if (mRemoteCandidates.isEmpty()) {
            if (mIceState == IceConnectionState.NEW) {
                setIceState(IceConnectionState.CHECKING);
            }
        } else if (mIceState != IceConnectionState.CONNECTED) {
            setIceState(IceConnectionState.CONNECTED);
        }
    }

    private void setIceState(IceConnectionState state) {
        mIceState = state;
        mObserver.onIceConnectionChange(state);
    }

    private String buildSdp() {
        // A fixed audio-only description with one Opus codec and no ICE credentials or DTLS
        // fingerprint, both of which the real library's descriptions carry.
        return "v=0\r\n"
                + "o=- " + mSessionId + " 2 IN IP4 127.0.0.1\r\n"
                + "s=-\r\n"
                + "t=0 0\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"
                + "c=IN IP4 0.0.0.0\r\n"
                + "a=mid:" + MID + "\r\n"
                + "a=sendrecv\r\n"
                + "a=rtpmap:111 opus/48000/2\r\n";
    }
}
