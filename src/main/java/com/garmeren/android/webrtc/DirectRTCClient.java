/*
 * Carries call signalling over one TCP socket. A background thread connects or accepts, reports
 * onConnectedToRoom and then reads lines until the peer sends bye or the stream ends. Outgoing
 * messages queue on a single-thread executor and go through one shared Writer, so they leave in
 * the order they were asked for. The leaving flag, set by disconnectFromRoom, makes later sends do
 * nothing and keeps errors and closes caused by our own shutdown from being reported.
 */
package com.garmeren.android.webrtc;

import com.garmeren.android.utils.CLog;

import org.json.JSONException;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * Signalling straight between two devices over TCP, for a room id that is an IPv4 address with an
 * optional port ("192.168.1.5" or "192.168.1.5:8888"). The address 0.0.0.0 waits for the other
 * device to connect and then waits for its offer; any other address is connected to, and the
 * connecting side makes the offer. Messages are JSON lines.
 */
public class DirectRTCClient implements AppRTCClient {
    private static final String TAG = "DirectRTCClient";
    /**
     * Used when the room id has no colon and port.
     */
    private static final int DEFAULT_PORT = 8888;

    /**
     * Four dot-separated numbers from 0 to 255, then an optional colon with one to five digits.
     */
    public static final Pattern IP_PATTERN = Pattern.compile(
            "((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)(:\\d{1,5})?");

    private final SignalingEvents events;
    /**
     * Written by the connect thread and read by the sender thread and disconnectFromRoom, hence
     * volatile.
     */
    private volatile Socket socket;
    private volatile ServerSocket serverSocket;
    private volatile Writer writer;
    /**
     * Only ever set to true, and the sender is shut down with it, so one instance serves one
     * connection.
     */
    private volatile boolean leaving;
    // sends go out one after another, in the order they were asked for
    private final ExecutorService sender = Executors.newSingleThreadExecutor();

    public DirectRTCClient(SignalingEvents events) {
        this.events = events;
    }

    @Override
    public void connectToRoom(final RoomConnectionParameters connectionParameters) {
        String address = connectionParameters.roomId;
        int port = DEFAULT_PORT;
        // Splits at the first colon; a port that is not a number makes parseInt throw on the
        // caller's thread before any thread starts.
        int colon = address.indexOf(':');
        if (colon >= 0) {
            port = Integer.parseInt(address.substring(colon + 1));
            address = address.substring(0, colon);
        }
        final String host = address;
        final int finalPort = port;
        new Thread("DirectRTCClient") {
            public void run() {
                // This side listens and waits for the offer; any other address is dialled.
                boolean server = "0.0.0.0".equals(host);
                try {
                    if (server) {
                        serverSocket = new ServerSocket(finalPort);
                        // Blocks until the peer connects; closing serverSocket from
                        // disconnectFromRoom makes it throw, and leaving keeps that quiet.
                        socket = serverSocket.accept();
                    } else {
                        socket = new Socket(host, finalPort);
                    }
                    // disconnectFromRoom may have run while connect or accept blocked; the new
                    // socket is then closed and nothing is reported.
                    if (leaving) {
                        socket.close();
                        if (serverSocket != null)
                            serverSocket.close();
                        return;
                    }
                    writer = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
                } catch (IOException e) {
                    if (!leaving)
                        events.onChannelError("cannot connect to " + host + ":" + finalPort);
                    return;
                }
                // !server is true only on the connecting side, the one that makes the offer.
                events.onConnectedToRoom(new SignalingParameters(!server, null, null));
                // Reading runs on this same thread and blocks until the connection ends.
                read();
            }
        }.start();
    }

    private void read() {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                try {
                    // Each line goes to SignalingMessages.dispatch with events; a "bye" result
                    // ends the loop without an error, and a line that fails to parse is logged and
                    // skipped.
                    if ("bye".equals(SignalingMessages.dispatch(line, events)))
                        break;
                } catch (JSONException e) {
                    CLog.e(TAG, "bad signalling message: " + line);
                }
            }
        } catch (IOException e) {
            if (!leaving)
                events.onChannelError("the connection was lost");
            return;
        }
        // Reached on bye or end of stream; our own disconnect is not reported as a close.
        if (!leaving)
            events.onChannelClose();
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
        // Set before queueing, so sends asked for from now on are dropped and errors from closing
        // stay quiet.
        leaving = true;
        // Runs after every message already queued, so those still go out before the bye and the
        // close.
        sender.execute(new Runnable() {
            public void run() {
                if (writer != null)
                    write(SignalingMessages.plain("bye"));
                try {
                    if (socket != null)
                        socket.close();
                    if (serverSocket != null)
                        serverSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        // Queued tasks, including the one above, still run before the thread ends.
        sender.shutdown();
    }

    private void send(final String message) {
        if (leaving)
            return;
        sender.execute(new Runnable() {
            public void run() {
                write(message);
            }
        });
    }

    /**
     * Synchronized so two messages never interleave; with no writer yet (not connected), the
     * message is dropped.
     */
    private synchronized void write(String message) {
        if (writer == null)
            return;
        try {
            // One message per line, which the other side splits with readLine.
            writer.write(message + "\n");
            writer.flush();
        } catch (IOException e) {
            if (!leaving)
                events.onChannelError("sending failed");
        }
    }
}
