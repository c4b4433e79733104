/*
 * Wraps one PeerConnection so that every use of the factory and the connection runs on a single
 * executor thread, in the order the public methods were called. The caller goes through
 * createPeerConnectionFactory, then createPeerConnection, then createOffer, or
 * setRemoteDescription followed by createAnswer. Each queued task checks that what it needs exists
 * and that no error has been latched, so a step out of order is skipped without a report.
 * SDPObserver sets each created description as the local one and only then reports it, PCObserver
 * forwards candidates and ICE state, and reportError latches isError until the next
 * createPeerConnectionFactory. close tears everything down on the same thread and then reports
 * onPeerConnectionClosed.
 */
package com.garmeren.android.webrtc;

import android.content.Context;

import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The media side of a call: one peer connection of the process, made and driven on a thread of its
 * own. Offers, answers and candidates are handed to it by the call screen and come back through
 * PeerConnectionEvents. The engine behind it carries no media, so the renderers and the capturer
 * given are not fed, and mute and bitrate are only remembered.
 */
public class PeerConnectionClient {
    /**
     * Made eagerly; every call in the process goes through this one object, and
     * createPeerConnectionFactory resets its per-call state.
     */
    private static final PeerConnectionClient instance = new PeerConnectionClient();

    /**
     * Never shut down, so the same thread serves every call for the life of the process.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    private PeerConnectionParameters peerConnectionParameters;
    private PeerConnectionEvents events;
    /**
     * Latched by reportError and cleared only in createPeerConnectionFactory's task.
     */
    private boolean isError;
    private boolean audioEnabled = true;
    private Integer videoMaxBitrate;
    /**
     * Used from the caller's thread in enableStatsEvents, not from the executor.
     */
    private Timer statsTimer;
    /**
     * One observer serves every create and set, so its localSdp follows only the latest create.
     */
    private final SDPObserver sdpObserver = new SDPObserver();
    private final PCObserver pcObserver = new PCObserver();

    /** The settings of the data channel of a call. */
    public static class DataChannelParameters {
        public final boolean ordered;
        public final int maxRetransmitTimeMs;
        public final int maxRetransmits;
        public final String protocol;
        public final boolean negotiated;
        public final int id;

        public DataChannelParameters(boolean ordered, int maxRetransmitTimeMs, int maxRetransmits, String protocol,
                                     boolean negotiated, int id) {
            this.ordered = ordered;
            this.maxRetransmitTimeMs = maxRetransmitTimeMs;
            this.maxRetransmits = maxRetransmits;
            this.protocol = protocol;
            this.negotiated = negotiated;
            this.id = id;
        }
    }

    /** The settings of a call: video on or off, sizes, codecs, bitrates and audio processing. */
    public static class PeerConnectionParameters {
        public final boolean videoCallEnabled;
        public final boolean loopback;
        public final boolean tracing;
        public final int videoWidth;
        public final int videoHeight;
        public final int videoFps;
        public final int videoMaxBitrate;
        public final String videoCodec;
        public final boolean videoCodecHwAcceleration;
        public final boolean videoFlexfecEnabled;
        public final int audioStartBitrate;
        public final String audioCodec;
        public final boolean noAudioProcessing;
        public final boolean aecDump;
        public final boolean useOpenSLES;
        public final boolean disableBuiltInAEC;
        public final boolean disableBuiltInAGC;
        public final boolean disableBuiltInNS;
        public final boolean enableLevelControl;
        public final DataChannelParameters dataChannelParameters;

        public PeerConnectionParameters(boolean videoCallEnabled, boolean loopback, boolean tracing, int videoWidth,
                                        int videoHeight, int videoFps, int videoMaxBitrate, String videoCodec,
                                        boolean videoCodecHwAcceleration, boolean videoFlexfecEnabled, int audioStartBitrate,
                                        String audioCodec, boolean noAudioProcessing, boolean aecDump, boolean useOpenSLES,
                                        boolean disableBuiltInAEC, boolean disableBuiltInAGC, boolean disableBuiltInNS,
                                        boolean enableLevelControl, DataChannelParameters dataChannelParameters) {
            this.videoCallEnabled = videoCallEnabled;
            this.loopback = loopback;
            this.tracing = tracing;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.videoFps = videoFps;
            this.videoMaxBitrate = videoMaxBitrate;
            this.videoCodec = videoCodec;
            this.videoCodecHwAcceleration = videoCodecHwAcceleration;
            this.videoFlexfecEnabled = videoFlexfecEnabled;
            this.audioStartBitrate = audioStartBitrate;
            this.audioCodec = audioCodec;
            this.noAudioProcessing = noAudioProcessing;
            this.aecDump = aecDump;
            this.useOpenSLES = useOpenSLES;
            this.disableBuiltInAEC = disableBuiltInAEC;
            this.disableBuiltInAGC = disableBuiltInAGC;
            this.disableBuiltInNS = disableBuiltInNS;
            this.enableLevelControl = enableLevelControl;
            this.dataChannelParameters = dataChannelParameters;
        }
    }

    /** What the peer connection reports; calls come from the client's thread. */
    public interface PeerConnectionEvents {
        /** A local offer or answer is ready to be sent to the other peer. */
        void onLocalDescription(SessionDescription sdp);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onIceConnected();

        /**
         * Covers both the DISCONNECTED and the FAILED state.
         */
        void onIceDisconnected();

        /**
         * Sent by close once the connection and the factory are disposed, even if none was open.
         */
        void onPeerConnectionClosed();

        /**
         * Called from getStats' StatsObserver callback.
         */
        void onPeerConnectionStatsReady(StatsReport[] reports);

        /**
         * At most once between two createPeerConnectionFactory calls, because reportError latches
         * isError.
         */
        void onPeerConnectionError(String description);
    }

    /**
     * Private, so getInstance is the only way in.
     */
    private PeerConnectionClient() {
    }

    public static PeerConnectionClient getInstance() {
        return instance;
    }

    public void createPeerConnectionFactory(Context context, final PeerConnectionParameters parameters,
                                            final PeerConnectionEvents events) {
        // Set at once on the caller's thread, not in the task, so they also apply to tasks still
        // queued from before.
        this.peerConnectionParameters = parameters;
        this.events = events;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Clears the previous call's state so an error from it cannot block this call.
                isError = false;
                audioEnabled = true;
                videoMaxBitrate = null;
                factory = new PeerConnectionFactory();
            }
        });
    }

    public void createPeerConnection(EglBase.Context renderEGLContext, final VideoRenderer.Callbacks localRender,
                                     final List<VideoRenderer.Callbacks> remoteRenders, VideoCapturer videoCapturer,
                                     final AppRTCClient.SignalingParameters signalingParameters) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Skipped before the factory exists or after an error; tasks run in call order, so
                // calling createPeerConnectionFactory first is enough.
                if (factory == null || isError)
                    return;
                try {
                    // pcObserver receives this connection's candidates and ICE state changes.
                    peerConnection = factory.createPeerConnection(pcObserver);
                } catch (IllegalStateException e) {
                    reportError("cannot create the peer connection: " + e.getMessage());
                }
            }
        });
    }

    /**
     * The offer arrives in sdpObserver.onCreateSuccess, which sets it as local before events hear
     * of it.
     */
    public void createOffer() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null && !isError)
                    peerConnection.createOffer(sdpObserver);
            }
        });
    }

    /**
     * Comes after setRemoteDescription of the offer; both go through the executor, so calling them
     * in that order is enough.
     */
    public void createAnswer() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null && !isError)
                    peerConnection.createAnswer(sdpObserver);
            }
        });
    }

    /**
     * Success lands in sdpObserver.onSetSuccess as well, where it is not reported because it is
     * not a local description.
     */
    public void setRemoteDescription(final SessionDescription sdp) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null && !isError)
                    peerConnection.setRemoteDescription(sdpObserver, sdp);
            }
        });
    }

    /**
     * A candidate that arrives before createPeerConnection has run finds peerConnection null and
     * is dropped, not held.
     */
    public void addRemoteIceCandidate(final IceCandidate candidate) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null && !isError)
                    peerConnection.addIceCandidate(candidate);
            }
        });
    }

    public void removeRemoteIceCandidates(final IceCandidate[] candidates) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null && !isError)
                    peerConnection.removeIceCandidates(candidates);
            }
        });
    }

    /** Sends or holds back this side's sound. */
    public void setAudioEnabled(final boolean enable) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                audioEnabled = enable;
            }
        });
    }

    /** Caps the bitrate of the video this side sends (kbps). */
    public void setVideoMaxBitrate(final Integer maxBitrateKbps) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                videoMaxBitrate = maxBitrateKbps;
            }
        });
    }

    /** Reports the connection's statistics every periodMs while enabled. */
    public void enableStatsEvents(boolean enable, int periodMs) {
        // The earlier timer is cancelled first, so two calls with true leave one timer running.
        if (statsTimer != null) {
            statsTimer.cancel();
            statsTimer = null;
        }
        if (!enable)
            return;
        // A daemon timer never keeps the process alive.
        statsTimer = new Timer("PeerConnectionStats", true);
        statsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer thread only queues the request, so getStats runs on the same thread as
                // every other use of the connection.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (peerConnection == null || isError)
                            return;
                        peerConnection.getStats(new StatsObserver() {
                            @Override
                            public void onComplete(StatsReport[] reports) {
                                events.onPeerConnectionStatsReady(reports);
                            }
                        });
                    }
                });
            }
        }, 0, periodMs);
    }

    public void close() {
        // Stops queueing stats requests; any already queued find peerConnection null after this
        // task and return.
        enableStatsEvents(false, 0);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null) {
                    peerConnection.close();
                    peerConnection = null;
                }
                if (factory != null) {
                    factory.dispose();
                    factory = null;
                }
                // Reported even when nothing had been opened.
                events.onPeerConnectionClosed();
            }
        });
    }

    /**
     * Runs on the executor thread; only the first error of a call reaches events.
     */
    private void reportError(String description) {
        if (!isError) {
            isError = true;
            events.onPeerConnectionError(description);
        }
    }

    private class PCObserver implements PeerConnection.Observer {
        @Override
        public void onIceCandidate(IceCandidate candidate) {
            events.onIceCandidate(candidate);
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
            events.onIceCandidatesRemoved(candidates);
        }

        /**
         * NEW, CHECKING and COMPLETED report nothing, so onIceConnected comes once per reach of
         * CONNECTED.
         */
        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            // CLOSED only follows our own close(), which reports onPeerConnectionClosed
            if (newState == PeerConnection.IceConnectionState.CONNECTED)
                events.onIceConnected();
            else if (newState == PeerConnection.IceConnectionState.DISCONNECTED
                    || newState == PeerConnection.IceConnectionState.FAILED)
                events.onIceDisconnected();
        }
    }

    // Sets each description made here as the local one and tells the events once it is set.
    private class SDPObserver implements SdpObserver {
        /**
         * The last description created here and not yet reported; null once reported.
         */
        private SessionDescription localSdp;

        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            localSdp = sdp;
            // The set finishes asynchronously, and its result comes back to onSetSuccess of this
            // same observer.
            peerConnection.setLocalDescription(this, sdp);
        }

        @Override
        public void onSetSuccess() {
            if (peerConnection == null || isError)
                return;
            // a set after our own create is the local description; a remote set needs no report
            if (localSdp != null && peerConnection.getLocalDescription() == localSdp) {
                // Cleared before reporting, so a later remote set, which also lands in
                // onSetSuccess, cannot report it a second time.
                SessionDescription sdp = localSdp;
                localSdp = null;
                events.onLocalDescription(sdp);
            }
        }

        @Override
        public void onCreateFailure(String error) {
            // Any create or set failure stops the rest of the negotiation, because isError makes
            // the queued tasks skip.
            reportError("createSDP error: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            reportError("setSDP error: " + error);
        }
    }
}
