/*
 * Runs one video call. A room client carries signalling, PeerConnectionClient carries media, and
 * AppRTCAudioManager routes sound. Callbacks from both clients arrive on their own threads and are
 * re-posted to the main looper. There, each checks whether its client is still set. destory nulls
 * the clients, so callbacks that arrive after teardown do nothing. The other side closing, ICE
 * disconnection, and signalling or peer errors all go through close, which tears down once and
 * then tells the Callback.
 */
package com.garmeren.android.webrtc;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoRenderer;

import java.util.ArrayList;
import java.util.List;

/**
 * One video call in a room: signalling through the room client, media through the peer connection,
 * sound routed by the audio manager, local and remote video shown in the given renderers. The
 * callback is told when the call closes from the other side or fails. Everything is driven on the
 * main thread; use init() then start(), and destory() to end.
 */
public class AppRTCCore implements AppRTCClient.SignalingEvents, PeerConnectionClient.PeerConnectionEvents {

    public interface Callback {
        void onClose();
    }

    private final Context mContext;
    /**
     * Bound to the main looper; every event handler runs its work through it.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private Callback mCallback;
    private int mVideoWidth, mVideoHeight;
    private Uri mServer;
    private String mRoom;
    private SurfaceViewRenderer mLocalView, mRemoteView;
    private EglBase mEglBase;
    private AppRTCClient mClient;
    private PeerConnectionClient mPeerConnectionClient;
    private AppRTCAudioManager mAudioManager;
    private AppRTCClient.SignalingParameters mSignalingParameters;
    /**
     * Starts true; each toggleMic flips it and passes the new state on.
     */
    private boolean mMicEnabled = true;
    /**
     * Set by destory, so close runs its teardown and onClose at most once.
     */
    private boolean mClosed;

    public AppRTCCore(Context context) {
        mContext = context;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public void setVideoSize(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
    }

    public void setRoom(Uri server, String room) {
        mServer = server;
        mRoom = room;
    }

    public void setSurfaceView(SurfaceViewRenderer local, SurfaceViewRenderer remote) {
        mLocalView = local;
        mRemoteView = remote;
    }

    /**
     * Must run before start, because onConnectedToRoom reads mEglBase's context; each renderer is
     * initialised with that same context.
     */
    public void init() {
        mEglBase = EglBase.create();
        if (mLocalView != null)
            mLocalView.init(mEglBase.getEglBaseContext());
        if (mRemoteView != null)
            mRemoteView.init(mEglBase.getEglBaseContext());
    }

    public void start() {
        // The room string picks the client: a match of DirectRTCClient.IP_PATTERN gives
        // DirectRTCClient, anything else goes through the chat relay.
        mClient = DirectRTCClient.IP_PATTERN.matcher(mRoom).matches()
                ? new DirectRTCClient(this) : new WebSocketRTCClient(this);
        mPeerConnectionClient = PeerConnectionClient.getInstance();
        // The video size comes from setVideoSize, so call that first; the other literal values fix
        // the call's settings.
        mPeerConnectionClient.createPeerConnectionFactory(mContext,
                new PeerConnectionClient.PeerConnectionParameters(true, false, false, mVideoWidth, mVideoHeight, 0, 0,
                        "VP8", true, false, 0, "OPUS", false, false, false, false, false, false, false,
                        new PeerConnectionClient.DataChannelParameters(true, -1, -1, "", false, -1)), this);
        mClient.connectToRoom(new AppRTCClient.RoomConnectionParameters(String.valueOf(mServer), mRoom, false));
        mAudioManager = AppRTCAudioManager.create(mContext);
        // No listener is passed, so device changes are not reported here.
        mAudioManager.start(null);
    }

    /** The camera is not part of this call engine: there is no capturer to switch. */
    public void switchCamera() {
    }

    /**
     * Before start, there is no peer client, and the flag is left unchanged.
     */
    public void toggleMic() {
        if (mPeerConnectionClient != null) {
            mMicEnabled = !mMicEnabled;
            mPeerConnectionClient.setAudioEnabled(mMicEnabled);
        }
    }

    /**
     * Order: leave the room, close the peer connection, restore audio, release the renderers, and
     * release mEglBase last, since the renderers were set up with its context.
     */
    public void destory() {
        mClosed = true;
        if (mClient != null) {
            mClient.disconnectFromRoom();
            // Each field is nulled so that handlers still queued on the main thread see null and
            // return.
            mClient = null;
        }
        if (mPeerConnectionClient != null) {
            mPeerConnectionClient.close();
            mPeerConnectionClient = null;
        }
        if (mAudioManager != null) {
            mAudioManager.stop();
            mAudioManager = null;
        }
        if (mLocalView != null)
            mLocalView.release();
        if (mRemoteView != null)
            mRemoteView.release();
        if (mEglBase != null) {
            mEglBase.release();
            mEglBase = null;
        }
    }

    // The call ended from the other side or failed: tear down and tell the window.
    private void close() {
        // Stops a second failure event from tearing down twice or calling onClose again.
        if (mClosed)
            return;
        destory();
        if (mCallback != null)
            mCallback.onClose();
    }

    private void onMain(Runnable runnable) {
        mMainHandler.post(runnable);
    }

    @Override
    public void onConnectedToRoom(final AppRTCClient.SignalingParameters params) {
        onMain(new Runnable() {
            @Override
            public void run() {
                // A join that lands after destory is dropped.
                if (mPeerConnectionClient == null)
                    return;
                mSignalingParameters = params;
                List<VideoRenderer.Callbacks> remotes = new ArrayList<VideoRenderer.Callbacks>();
                if (mRemoteView != null)
                    remotes.add(mRemoteView);
                // The parameters are kept, so later offer and answer handling knows this side's
                // role.
                mPeerConnectionClient.createPeerConnection(mEglBase.getEglBaseContext(), mLocalView, remotes, null, params);
                // The initiator makes the offer. The other side applies an offer that was already
                // waiting, answers it, and then adds any queued candidates.
                if (params.initiator) {
                    mPeerConnectionClient.createOffer();
                } else {
                    if (params.offerSdp != null) {
                        mPeerConnectionClient.setRemoteDescription(params.offerSdp);
                        mPeerConnectionClient.createAnswer();
                    }
                    if (params.iceCandidates != null) {
                        for (IceCandidate candidate : params.iceCandidates)
                            mPeerConnectionClient.addRemoteIceCandidate(candidate);
                    }
                }
            }
        });
    }

    @Override
    public void onRemoteDescription(final SessionDescription sdp) {
        onMain(new Runnable() {
            @Override
            public void run() {
                if (mPeerConnectionClient == null)
                    return;
                mPeerConnectionClient.setRemoteDescription(sdp);
                // Only the side that did not start the call answers a remote description; the
                // initiator only receives the answer.
                if (!mSignalingParameters.initiator)
                    mPeerConnectionClient.createAnswer();
            }
        });
    }

    @Override
    public void onRemoteIceCandidate(final IceCandidate candidate) {
        onMain(new Runnable() {
            @Override
            public void run() {
                if (mPeerConnectionClient != null)
                    mPeerConnectionClient.addRemoteIceCandidate(candidate);
            }
        });
    }

    @Override
    public void onRemoteIceCandidatesRemoved(final IceCandidate[] candidates) {
        onMain(new Runnable() {
            @Override
            public void run() {
                if (mPeerConnectionClient != null)
                    mPeerConnectionClient.removeRemoteIceCandidates(candidates);
            }
        });
    }

    @Override
    public void onChannelClose() {
        onMain(new Runnable() {
            @Override
            public void run() {
                close();
            }
        });
    }

    @Override
    public void onChannelError(String description) {
        // An error is handled exactly like the other side leaving.
        onChannelClose();
    }

    @Override
    public void onLocalDescription(final SessionDescription sdp) {
        onMain(new Runnable() {
            @Override
            public void run() {
                if (mClient == null)
                    return;
                // The local description goes out as an offer or an answer, depending on the role
                // from onConnectedToRoom.
                if (mSignalingParameters.initiator)
                    mClient.sendOfferSdp(sdp);
                else
                    mClient.sendAnswerSdp(sdp);
            }
        });
    }

    @Override
    public void onIceCandidate(final IceCandidate candidate) {
        onMain(new Runnable() {
            @Override
            public void run() {
                if (mClient != null)
                    mClient.sendLocalIceCandidate(candidate);
            }
        });
    }

    @Override
    public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
        onMain(new Runnable() {
            @Override
            public void run() {
                if (mClient != null)
                    mClient.sendLocalIceCandidateRemovals(candidates);
            }
        });
    }

    /**
     * Connection success needs no action; only loss of connection ends the call.
     */
    @Override
    public void onIceConnected() {
    }

    @Override
    public void onIceDisconnected() {
        // Losing ICE ends the call through the same path as the other side leaving.
        onChannelClose();
    }

    @Override
    public void onPeerConnectionClosed() {
    }

    @Override
    public void onPeerConnectionStatsReady(StatsReport[] reports) {
    }

    @Override
    public void onPeerConnectionError(String description) {
        onChannelClose();
    }
}
