package com.garmeren.android.webrtc;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

import java.util.List;

/**
 * The signalling side of a call: joins a call room, carries the offer, the answer and the ICE
 * candidates between the two peers, and leaves the room.
 */
public interface AppRTCClient {

    /** Joins the room; the outcome comes through SignalingEvents. */
    void connectToRoom(RoomConnectionParameters connectionParameters);

    /**
     * Sent by the side whose SignalingParameters say initiator.
     */
    void sendOfferSdp(SessionDescription sdp);

    void sendAnswerSdp(SessionDescription sdp);

    void sendLocalIceCandidate(IceCandidate candidate);

    /**
     * Withdraws local candidates sent earlier.
     */
    void sendLocalIceCandidateRemovals(IceCandidate[] candidates);

    /** Tells the other peer goodbye and leaves the room. */
    void disconnectFromRoom();

    /** Where the room is: the room server's address, the room's id, and whether to call oneself. */
    class RoomConnectionParameters {
        public final String roomUrl;
        public final String roomId;
        public final boolean loopback;

        public RoomConnectionParameters(String roomUrl, String roomId, boolean loopback) {
            this.roomUrl = roomUrl;
            this.roomId = roomId;
            this.loopback = loopback;
        }
    }

    /**
     * What joining the room told: whether this side makes the offer, and an offer and candidates
     * already waiting in the room (null when none).
     */
    class SignalingParameters {
        /**
         * True: this side creates the offer; false: it answers the other peer's offer.
         */
        public final boolean initiator;
        public final SessionDescription offerSdp;
        public final List<IceCandidate> iceCandidates;

        public SignalingParameters(boolean initiator, SessionDescription offerSdp, List<IceCandidate> iceCandidates) {
            this.initiator = initiator;
            this.offerSdp = offerSdp;
            this.iceCandidates = iceCandidates;
        }
    }

    /** What the room reports; calls come from the client's own threads. */
    interface SignalingEvents {
        /** Both peers are in the room. */
        void onConnectedToRoom(SignalingParameters params);

        /**
         * The other peer's offer or answer.
         */
        void onRemoteDescription(SessionDescription sdp);

        void onRemoteIceCandidate(IceCandidate candidate);

        void onRemoteIceCandidatesRemoved(IceCandidate[] candidates);

        /** The other peer left. */
        void onChannelClose();

        /**
         * A failure of the signalling channel.
         */
        void onChannelError(String description);
    }
}
