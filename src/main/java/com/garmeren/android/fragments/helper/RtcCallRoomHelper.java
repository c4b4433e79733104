/*
 * Runs one WebRTC call for a chat. bindData builds the peer connection parameters and picks a
 * signaling client by the form of the room id. It then shows a call window and starts the room
 * connection and audio manager. Every signaling and peer connection callback is posted to the UI
 * thread with runOnUiThread, so shared fields such as peerConnectionClient, appRtcClient and
 * signalingParameters are touched on one thread. Once the room is connected, the initiator creates
 * an offer, and the other side applies the remote offer and answers; local SDP and ICE candidates
 * go back through the signaling client. disconnect releases each resource and nulls it, so later
 * callbacks find null and return.
 */
package com.garmeren.android.fragments.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.CallCancelCommentEvent;
import com.garmeren.android.events.broadcast.SwitchMuteEvent;
import com.garmeren.android.fragments.rtc.RtcCallWindow;
import com.garmeren.android.model.Chat;
import com.garmeren.android.webrtc.AppRTCAudioManager;
import com.garmeren.android.webrtc.AppRTCClient;
import com.garmeren.android.webrtc.DirectRTCClient;
import com.garmeren.android.webrtc.PeerConnectionClient;
import com.garmeren.android.webrtc.WebSocketRTCClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.VideoRenderer;

public class RtcCallRoomHelper implements AppRTCClient.SignalingEvents, PeerConnectionClient.PeerConnectionEvents {
    private final Activity mActivity;
    private final View mContentView;
    private final Chat mChat;
    /**
     * The proxies sit between the peer connection and any real sink, so disconnect can detach
     * sinks while frames may still arrive.
     */
    private final ProxyRenderer remoteProxyRenderer = new ProxyRenderer();
    private final ProxyRenderer localProxyRenderer = new ProxyRenderer();
    private String roomId;
    private PeerConnectionClient peerConnectionClient = null;
    private AppRTCClient appRtcClient;
    private AppRTCClient.SignalingParameters signalingParameters;
    private AppRTCAudioManager audioManager = null;
    private EglBase rootEglBase;
    /**
     * Passed as the remote sink list when the peer connection is created.
     */
    private final List<VideoRenderer.Callbacks> remoteRenderers =
            new ArrayList<VideoRenderer.Callbacks>();
    private PeerConnectionClient.PeerConnectionParameters peerConnectionParameters;
    private boolean commandLineRun;
    /**
     * Set in bindData and cleared by disconnect; it decides whether an error shows a dialog or
     * disconnects at once.
     */
    private boolean activityRunning;
    private AppRTCClient.RoomConnectionParameters roomConnectionParameters;
    /**
     * Starts true, so the first toggle mutes the microphone.
     */
    private boolean micEnabled = true;
    private boolean askedFloatWindow = false;
    private RtcCallWindow rtcCallWindow;
    private String roomUri;
    /**
     * Latches after the first reported error and is never reset, which also stops callConnected
     * from enabling stats.
     */
    private boolean isError;

    public RtcCallRoomHelper(Activity act, View view, Chat chat) {
        mActivity = act;
        mChat = chat;
        mContentView = view;
    }

    public void initView() {
        // Must run before bindData: onConnectedToRoomInternal reads the EGL context from this
        // object, and disconnect releases it.
        rootEglBase = EglBase.create();

    }

    public void bindData(String id) {
        roomId = id;
        // Built from fixed values. onLocalDescription later reads videoMaxBitrate from this
        // object.
        peerConnectionParameters =
                new PeerConnectionClient.PeerConnectionParameters(true, false, false, 0, 0, 0,
                        0, "VP8", true, false, 0, "OPUS", false, false, false, false, false, false, false, new PeerConnectionClient.DataChannelParameters(true, -1, -1, "", false, -1));
        commandLineRun = false;
        activityRunning = true;

        // Room ids that match DirectRTCClient.IP_PATTERN use the direct client; any other id uses
        // WebSocket signaling against roomUri.
        if (!DirectRTCClient.IP_PATTERN.matcher(roomId).matches()) {
            appRtcClient = new WebSocketRTCClient(this);
        } else {
            appRtcClient = new DirectRTCClient(this);
        }

        roomUri = "https://appr.tc";
        roomConnectionParameters = new AppRTCClient.RoomConnectionParameters(roomUri, roomId, false);

        rtcCallWindow = new RtcCallWindow(mActivity, actionCallback);

        // The factory must exist before onConnectedToRoomInternal calls createPeerConnection on
        // this same client.
        peerConnectionClient = PeerConnectionClient.getInstance();

        peerConnectionClient.createPeerConnectionFactory(mActivity, peerConnectionParameters, this);
        // The window is shown before the connection starts, so its mute and hang-up buttons work
        // during setup.
        rtcCallWindow.show();
        startCall();
    }

    private void startCall() {
        if (appRtcClient == null) {
            return;
        }
        // Connect to the room.
        appRtcClient.connectToRoom(roomConnectionParameters);
        // Create and audio manager that will take care of audio routing,
        // audio modes, audio device enumeration etc.
        audioManager = AppRTCAudioManager.create(mActivity);
        // Device changes are forwarded to onAudioManagerDevicesChanged, which does nothing with
        // them.
        audioManager.start(new AppRTCAudioManager.AudioManagerEvents() {
            @Override
            public void onAudioDeviceChanged(
                    AppRTCAudioManager.AudioDevice audioDevice, Set<AppRTCAudioManager.AudioDevice> availableAudioDevices) {
                onAudioManagerDevicesChanged(audioDevice, availableAudioDevices);
            }
        });
    }

    private void onAudioManagerDevicesChanged(
            final AppRTCAudioManager.AudioDevice device, final Set<AppRTCAudioManager.AudioDevice> availableDevices) {
    }

    // Disconnect from remote resources and dispose of local resources.
    private void disconnect() {
        activityRunning = false;
        // Sinks are detached first, so any frame that still arrives is released instead of
        // rendered into a view that is going away.
        remoteProxyRenderer.setTarget(null);
        localProxyRenderer.setTarget(null);
        if (appRtcClient != null) {
            appRtcClient.disconnectFromRoom();
            // Fields are nulled after release. disconnect can run several times (channel close,
            // ICE drop, error, hang-up), and the null checks make repeat calls do nothing more.
            appRtcClient = null;
        }

        if (peerConnectionClient != null) {
            peerConnectionClient.close();
            peerConnectionClient = null;
        }
        if (rootEglBase != null) {
            rootEglBase.release();
            rootEglBase = null;
        }
        if (audioManager != null) {
            audioManager.stop();
            audioManager = null;
        }

        // The mute switch event is posted only when the chat's AccountID equals the current
        // account.
        if (mChat != null && mChat.AccountID.intValue() == AppConfiguration.get().ACCOUNT_ID) {
            EventBus.getBus().post(new SwitchMuteEvent(false));
        }
    }

    public void onCallHangUp(boolean disappear) {
        // With disappear false, as in a local hang-up, the call window is left for its owner to
        // close.
        if (disappear && rtcCallWindow != null) {
            rtcCallWindow.dispose();
        }
        disconnect();
    }

    /**
     * The state flips only while a client exists; otherwise the unchanged state is returned.
     */
    public boolean onToggleMic() {
        if (peerConnectionClient != null) {
            micEnabled = !micEnabled;
            peerConnectionClient.setAudioEnabled(micEnabled);
        }
        return micEnabled;
    }

    @Override
    public void onConnectedToRoom(final AppRTCClient.SignalingParameters params) {
        mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        onConnectedToRoomInternal(params);
                                    }
                                }
        );

    }

    private void onConnectedToRoomInternal(final AppRTCClient.SignalingParameters params) {
        signalingParameters = params;
        // Local video goes to localProxyRenderer and remote video to the remoteRenderers list.
        peerConnectionClient.createPeerConnection(rootEglBase.getEglBaseContext(), localProxyRenderer,
                remoteRenderers, null, signalingParameters);

        if (signalingParameters.initiator) {
            // Create offer. Offer SDP will be sent to answering client in
            // PeerConnectionEvents.onLocalDescription event.
            peerConnectionClient.createOffer();
        } else {
            // If the offer is not yet in the room parameters, it arrives later through
            // onRemoteDescription, which answers then.
            if (params.offerSdp != null) {
                peerConnectionClient.setRemoteDescription(params.offerSdp);
                // Create answer. Answer SDP will be sent to offering client in
                // PeerConnectionEvents.onLocalDescription event.
                peerConnectionClient.createAnswer();
            }
            if (params.iceCandidates != null) {
                // Add remote ICE candidates from room.
                for (IceCandidate iceCandidate : params.iceCandidates) {
                    peerConnectionClient.addRemoteIceCandidate(iceCandidate);
                }
            }
        }
    }

    @Override
    public void onRemoteDescription(final SessionDescription sdp) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (peerConnectionClient == null) {
                    return;
                }
                peerConnectionClient.setRemoteDescription(sdp);
                // Only the non-initiator answers; for the initiator this SDP is the answer to its
                // own offer.
                if (!signalingParameters.initiator) {
                    // Create answer. Answer SDP will be sent to offering client in
                    // PeerConnectionEvents.onLocalDescription event.
                    peerConnectionClient.createAnswer();
                }
            }
        });
    }

    @Override
    public void onRemoteIceCandidate(final IceCandidate candidate) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (peerConnectionClient == null) {
                    return;
                }
                peerConnectionClient.addRemoteIceCandidate(candidate);
            }
        });
    }

    @Override
    public void onRemoteIceCandidatesRemoved(final IceCandidate[] candidates) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (peerConnectionClient == null) {
                    return;
                }
                peerConnectionClient.removeRemoteIceCandidates(candidates);
            }
        });
    }

    @Override
    public void onChannelClose() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                disconnect();
            }
        });
    }

    @Override
    public void onChannelError(final String description) {
        // Channel errors and peer connection errors share reportError, so both count toward the
        // single error that is handled.
        reportError(description);
    }

    // Handles only the first error and disconnects.
    private void reportError(final String description) {
        // Posted to the UI thread because a dialog may be shown.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isError) {
                    isError = true;
                    disconnectWithErrorMessage(description);
                }
            }
        });
    }

    private void disconnectWithErrorMessage(final String errorMessage) {
        // Without a running call (activityRunning, set in bindData) no dialog is shown and the
        // call disconnects directly.
        if (commandLineRun || !activityRunning) {
            disconnect();
        } else {
            // The dialog cannot be cancelled, so only the OK button dismisses it, and pressing OK
            // disconnects.
            new AlertDialog.Builder(mActivity)
                    .setTitle("error")
                    .setMessage(errorMessage)
                    .setCancelable(false)
                    .setNeutralButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    disconnect();
                                }
                            })
                    .create()
                    .show();
        }
    }

    @Override
    public void onLocalDescription(final SessionDescription sdp) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (appRtcClient != null) {
                        // The role decides the message type: the initiator's SDP is sent as the
                        // offer, anyone else's as the answer.
                        if (signalingParameters.initiator) {
                            appRtcClient.sendOfferSdp(sdp);
                        } else {
                            appRtcClient.sendAnswerSdp(sdp);
                        }
                }
                // The bitrate cap is applied only when a positive value was configured.
                if (peerConnectionParameters.videoMaxBitrate > 0) {
                    peerConnectionClient.setVideoMaxBitrate(peerConnectionParameters.videoMaxBitrate);
                }
            }
        });
    }

    @Override
    public void onIceCandidate(final IceCandidate candidate) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (appRtcClient != null) {
                        // Each locally gathered candidate is forwarded as soon as it is reported.
                        appRtcClient.sendLocalIceCandidate(candidate);
                }
            }
        });
    }

    @Override
    public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (appRtcClient != null) {
                    appRtcClient.sendLocalIceCandidateRemovals(candidates);
                }
            }
        });
    }

    @Override
    public void onIceConnected() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The call counts as connected only once ICE connects, not when the room connects.
                callConnected();
            }
        });
    }

    private void callConnected() {
        if (peerConnectionClient == null) {
            return;
        }

        if (isError) {
            return;
        }

        // Enable statistics callback.
        peerConnectionClient.enableStatsEvents(true, 1000);
    }

    @Override
    public void onIceDisconnected() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Losing ICE connectivity ends the call with no retry.
                disconnect();
            }
        });
    }

    @Override
    public void onPeerConnectionClosed() {
    }

    @Override
    public void onPeerConnectionStatsReady(final StatsReport[] reports) {
    }

    @Override
    public void onPeerConnectionError(final String description) {
        reportError(description);
    }

    /**
     * Handles the call window's buttons. Mute toggles the mic whatever isChoose says. Hang-up
     * disconnects, keeps the window and posts CallCancelCommentEvent.
     */
    private RTCActionCallback actionCallback = new RTCActionCallback() {

        @Override
        public void muteChoose(boolean isChoose) {
            onToggleMic();
        }

        @Override
        public void localHangup(boolean isHangup) {
            onCallHangUp(false);
            EventBus.getBus().post(new CallCancelCommentEvent());
        }
    };

    /**
     * Forwards frames to a replaceable target and drops them while no target is set.
     */
    private class ProxyRenderer implements VideoRenderer.Callbacks {
        /**
         * When target is null, frames are passed to renderFrameDone so they are still released.
         */
        private VideoRenderer.Callbacks target;

        @Override
        synchronized public void renderFrame(VideoRenderer.I420Frame frame) {
            if (target == null) {
                VideoRenderer.renderFrameDone(frame);
                return;
            }

            target.renderFrame(frame);
        }

        /**
         * Synchronized with renderFrame, so a target swap never happens in the middle of a frame.
         */
        synchronized void setTarget(VideoRenderer.Callbacks target) {
            this.target = target;
        }
    }

    /**
     * Implemented by actionCallback and handed to RtcCallWindow to report its mute and hang-up
     * buttons.
     */
    public interface RTCActionCallback {

        void muteChoose(boolean isChoose);

        void localHangup(boolean isHangup);
    }

}
