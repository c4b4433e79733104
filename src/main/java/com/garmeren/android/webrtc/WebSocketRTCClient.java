package com.garmeren.android.webrtc;

import android.text.TextUtils;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.ApplicationContext;
import com.garmeren.android.irc.IRCCallback;
import com.garmeren.android.irc.IRCConnection;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.SystemUtil;

import org.json.JSONException;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Signalling of a call room over a socket of its own to the app's chat relay (the IRC server the
 * IMService uses, IRC_HOST): both peers join the room's channel "#CYBRTC&lt;roomId&gt;" and send
 * their messages there. The room server named in the connection parameters is not asked: the
 * room id alone names the room.
 * <p>
 * Whoever joins announces itself with "join"; a peer already in the room answers "ready" and
 * waits for the offer, and the newcomer, told "ready", makes the offer. A peer that leaves sends
 * "bye". Messages longer than MAX_PART characters travel in parts "&lt;seq&gt;|&lt;total&gt;|&lt;index&gt;|&lt;text&gt;",
 * as the chat relay's own messages do.
 */
public class WebSocketRTCClient implements AppRTCClient, IRCCallback {
    private static final String TAG = "WebSocketRTCClient";
    private static final int MAX_PART = 300;
    // a message in more parts is dropped: an offer or answer, a few kilobytes, needs far fewer
    private static final int MAX_PARTS = 100;

    private final SignalingEvents events;
    private IRCConnection connection;
    private String channel;
    private String nickname;
    private volatile boolean connected;
    private volatile boolean leaving;
    private int sendSeq;
    private final Map<String, String[]> partial = new HashMap<String, String[]>();
    // sends go out one after another, in the order they were asked for
    private final ExecutorService sender = Executors.newSingleThreadExecutor();

    public WebSocketRTCClient(SignalingEvents events) {
        this.events = events;
    }

    @Override
    public void connectToRoom(RoomConnectionParameters connectionParameters) {
        channel = "#CYBRTC" + connectionParameters.roomId;
        nickname = "R" + AppConfiguration.get().ACCOUNT_ID + "x" + (1000 + new Random().nextInt(9000));
        connection = new IRCConnection(this);
        connection.setSide(true);
        connection.setNickname(nickname);
        connection.setIdent(nickname);
        connection.setRealName(nickname);
        try {
            connection.setEncoding("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        final String host = SystemUtil.getApplicationMetaData(ApplicationContext.getApplication(), "IRC_HOST");
        new Thread("WebSocketRTCClient") {
            public void run() {
                connection.connect(TextUtils.isEmpty(host) ? "irc.chat-relay.example" : host);
            }
        }.start();
    }

    @Override
    public void sendOfferSdp(SessionDescription sdp) {
        send(SignalingMessages.sdp(sdp));
    }

    @Override
    public void sendAnswerSdp(SessionDescription sdp) {
        send(SignalingMessages.sdp(sdp));
    }

    @Override
    public void sendLocalIceCandidate(IceCandidate candidate) {
        send(SignalingMessages.candidate(candidate));
    }

    @Override
    public void sendLocalIceCandidateRemovals(IceCandidate[] candidates) {
        send(SignalingMessages.removeCandidates(candidates));
    }

    @Override
    public void disconnectFromRoom() {
        leaving = true;
        final IRCConnection conn = connection;
        if (conn == null)
            return;
        sender.execute(new Runnable() {
            public void run() {
                if (connected) {
                    sendNow(conn, SignalingMessages.plain("bye"));
                    conn.partChannel(channel);
                    conn.quitServer();
                }
                conn.dispose();
            }
        });
        sender.shutdown();
        connection = null;
    }

    private void send(final String message) {
        final IRCConnection conn = connection;
        if (conn == null || !connected)
            return;
        sender.execute(new Runnable() {
            public void run() {
                sendNow(conn, message);
            }
        });
    }

    private synchronized void sendNow(IRCConnection conn, String message) {
        if (message.length() <= MAX_PART) {
            conn.sendMessage(channel, message);
            return;
        }
        int seq = ++sendSeq;
        int total = (message.length() + MAX_PART - 1) / MAX_PART;
        for (int i = 0; i < total; i++) {
            String part = message.substring(i * MAX_PART, Math.min(message.length(), (i + 1) * MAX_PART));
            conn.sendMessage(channel, seq + "|" + total + "|" + i + "|" + part);
        }
    }

    @Override
    public void onConnect(boolean ret) {
        if (!ret && !leaving)
            events.onChannelError("cannot reach the signalling server");
    }

    @Override
    public void onRegister() {
        IRCConnection conn = connection;
        if (conn == null)
            return;
        conn.joinChannel(channel);
        connected = true;
        sendNow(conn, SignalingMessages.plain("join"));
    }

    @Override
    public void onDisonnect() {
        connected = false;
        if (!leaving)
            events.onChannelError("the signalling connection was lost");
    }

    @Override
    public void onQuit(String name) {
        onPart(name);
    }

    @Override
    public void onJoin(String name) {
    }

    @Override
    public void onPart(String name) {
        if (!leaving && name != null && !name.equals(nickname))
            events.onChannelClose();
    }

    @Override
    public void onMessage(String message) {
        String text = reassemble(message);
        if (text == null || leaving)
            return;
        try {
            String type = SignalingMessages.dispatch(text, events);
            if (type.equals("join")) {
                // the other peer came after us: it makes the offer
                sendNow(connection, SignalingMessages.plain("ready"));
                events.onConnectedToRoom(new SignalingParameters(false, null, null));
            } else if (type.equals("ready")) {
                events.onConnectedToRoom(new SignalingParameters(true, null, new ArrayList<IceCandidate>()));
            } else if (type.equals("bye")) {
                events.onChannelClose();
            }
        } catch (JSONException e) {
            CLog.e(TAG, "bad signalling message: " + text);
        }
    }

    // A whole message, or null while parts of it are still missing.
    private String reassemble(String message) {
        if (message.startsWith("{"))
            return message;
        String[] head = message.split("\\|", 4);
        if (head.length < 4)
            return null;
        int index, total;
        try {
            total = Integer.parseInt(head[1]);
            index = Integer.parseInt(head[2]);
        } catch (NumberFormatException e) {
            return null;
        }
        if (total <= 0 || total > MAX_PARTS || index < 0 || index >= total)
            return null;
        String[] parts = partial.get(head[0]);
        if (parts == null || parts.length != total) {
            parts = new String[total];
            partial.put(head[0], parts);
        }
        parts[index] = head[3];
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (part == null)
                return null;
            sb.append(part);
        }
        partial.remove(head[0]);
        return sb.toString();
    }
}
