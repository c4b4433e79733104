/*
 * Speaks a minimal IRC dialogue over one socket: connect opens it and registers the nick while
 * answering PINGs, then starts a reader thread and reports success. The reader parses each line
 * into prefix, command and parameters, answers PING itself and forwards joins, parts, quits and
 * messages. When the stream ends it closes the socket and reports the disconnect, unless dispose
 * was called. Writes from any thread share one synchronized writer. The setters must be called
 * before connect, because the socket setup and register read them once.
 */
package com.garmeren.android.irc;

import com.garmeren.android.irc.socket.IrcException;
import com.garmeren.android.irc.socket.NickAlreadyInUseException;
import com.garmeren.android.utils.CLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

/**
 * Replaces the IRC client library connection the app was built on: a small RFC 1459 client over
 * a plain socket (SSL only when asked). connect blocks until the server welcomes the nick (001),
 * trying the aliases when the nick is taken; after that a reader thread answers PING and hands
 * JOIN, PART, QUIT and PRIVMSG to the IRCCallback.
 */
public class IRCConnection {
    public final static String TAG = "IRCConnection";

    /**
     * The same port is used for plain and SSL sockets.
     */
    private static final int DEFAULT_PORT = 6667;

    // Process-wide: at most one connection is being set up at a time. A side connection (a call
    // room's signalling) is left out, so the app's messages are not held while it sets up.
    private static volatile boolean connecting = false;
    /**
     * Set through setSide before connect, so this connection leaves the shared flag alone.
     */
    private boolean side = false;

    private final IRCCallback mCallback;
    private String mNickname;
    private List<String> mAliases = new ArrayList<String>();
    private String mIdent;
    private String mRealName;
    private boolean mUseSSL = false;
    /**
     * Applies to both the reader and the writer; setEncoding rejects unknown names.
     */
    private String mEncoding = "UTF-8";

    /**
     * Assigned by the connecting thread and closed from dispose, which may run on another thread.
     */
    private volatile Socket mSocket;
    private BufferedReader mReader;
    private Writer mWriter;
    private volatile boolean mConnected = false;
    /**
     * Set by dispose, so the reader neither logs nor reports the end of the stream.
     */
    private volatile boolean mDisposed = false;

    public IRCConnection(IRCCallback callback) {
        mCallback = callback;
    }

    public static boolean isConnecting() {
        return connecting;
    }

    public void setSide(boolean side) {
        this.side = side;
    }

    public void setNickname(String nickname) {
        mNickname = nickname;
    }

    public void setAliases(List<String> aliases) {
        // Tried in order after the main nick; the list is used as given.
        mAliases = aliases;
    }

    public void setIdent(String ident) {
        mIdent = ident;
    }

    public void setRealName(String realName) {
        mRealName = realName;
    }

    public void setUseSSL(boolean useSSL) {
        mUseSSL = useSSL;
    }

    public void setEncoding(String encoding) throws UnsupportedEncodingException {
        "".getBytes(encoding);
        mEncoding = encoding;
    }

    /**
     * Connects to host on port 6667 and registers; blocks until then. The outcome goes to
     * onConnect (and onRegister on success), nothing is thrown.
     */
    public void connect(String host) {
        // The flag is cleared on both the failure path and the success path.
        if (!side) connecting = true;
        try {
            if (mUseSSL) {
                mSocket = SSLSocketFactory.getDefault().createSocket(host, DEFAULT_PORT);
            } else {
                mSocket = new Socket(host, DEFAULT_PORT);
            }
            mReader = new BufferedReader(new InputStreamReader(mSocket.getInputStream(), mEncoding));
            mWriter = new OutputStreamWriter(mSocket.getOutputStream(), mEncoding);
            register();
        } catch (IOException | IrcException e) {
            CLog.e(TAG, "connect to " + host + " failed: " + e);
            // Closing also ends a half-registered session; onConnect(false) is the only report.
            close();
            if (!side) connecting = false;
            mCallback.onConnect(false);
            return;
        }

        // Set before the reader starts, so isConnected is already true when messages can arrive.
        mConnected = true;
        if (!side) connecting = false;
        // The reader starts before the callbacks, so a message can reach the callback before
        // onConnect(true) has run.
        new Thread("IRC reader " + mNickname) {
            public void run() {
                readLoop();
            }
        }.start();
        mCallback.onConnect(true);
        mCallback.onRegister();
    }

    // Sends NICK and USER and reads until 001; a taken nick moves on to the next alias.
    private void register() throws IOException, IrcException {
        // Index 0 is the main nick, then the aliases; with two aliases, two 433 replies can be
        // absorbed and a third throws.
        List<String> nicks = new ArrayList<String>();
        nicks.add(mNickname);
        nicks.addAll(mAliases);
        int tried = 0;

        sendRaw("NICK " + nicks.get(tried));
        sendRaw("USER " + mIdent + " 0 * :" + mRealName);
        String line;
        while ((line = mReader.readLine()) != null) {
            Line msg = new Line(line);
            if ("PING".equals(msg.command)) {
                // The server may PING before its welcome, so PINGs are answered during
                // registration too.
                sendRaw("PONG :" + msg.trailing());
            } else if ("001".equals(msg.command)) {
                // Records whichever nick the server accepted, so mNickname may now be an alias.
                mNickname = nicks.get(tried);
                return;
            } else if ("433".equals(msg.command)) {
                tried++;
                if (tried >= nicks.size()) {
                    throw new NickAlreadyInUseException(line);
                }
                sendRaw("NICK " + nicks.get(tried));
            } else if ("ERROR".equals(msg.command)) {
                throw new IrcException(line);
            }
        }
        // readLine returned null, meaning the server closed the stream before 001.
        throw new IrcException("Connection closed while registering");
    }

    private void readLoop() {
        try {
            String line;
            // Runs until the stream ends or a read fails, including when dispose or close shuts
            // the socket underneath it.
            while ((line = mReader.readLine()) != null) {
                Line msg = new Line(line);
                if ("PING".equals(msg.command)) {
                    sendRaw("PONG :" + msg.trailing());
                } else if ("JOIN".equals(msg.command)) {
                    mCallback.onJoin(msg.nick());
                } else if ("PART".equals(msg.command)) {
                    mCallback.onPart(msg.nick());
                } else if ("QUIT".equals(msg.command)) {
                    mCallback.onQuit(msg.nick());
                } else if ("PRIVMSG".equals(msg.command)) {
                    // Only the text is passed on; the sender and target are dropped.
                    mCallback.onMessage(msg.trailing());
                }
            }
        } catch (IOException e) {
            if (!mDisposed) {
                CLog.e(TAG, "read failed: " + e);
            }
        }

        // Reached both at end of stream and after a read error.
        mConnected = false;
        close();
        if (!mDisposed) {
            mCallback.onDisonnect();
        }
    }

    public boolean isConnected() {
        return mConnected;
    }

    public void joinChannel(String channel) {
        sendLine("JOIN " + channel);
    }

    public void partChannel(String channel) {
        sendLine("PART " + channel);
    }

    public void sendMessage(String target, String message) {
        // Runs of CR and LF become one space, so multi-line text goes out as a single protocol
        // line.
        sendLine("PRIVMSG " + target + " :" + message.replaceAll("[\r\n]+", " "));
    }

    /**
     * Sends QUIT; the server then closes the connection and onDisonnect follows.
     */
    public void quitServer() {
        // A failed send is only logged.
        sendLine("QUIT");
    }

    /**
     * Closes the socket without QUIT and without calling back.
     */
    public void dispose() {
        mDisposed = true;
        // The flags are set before closing, so the reader, woken by the closed socket, skips its
        // report.
        mConnected = false;
        close();
    }

    private void sendLine(String line) {
        try {
            sendRaw(line);
        } catch (IOException e) {
            CLog.e(TAG, "send failed: " + e);
        }
    }

    /**
     * synchronized keeps the reader thread's PONGs and callers' lines from interleaving; a null
     * writer means connect never got a stream.
     */
    private synchronized void sendRaw(String line) throws IOException {
        if (mWriter == null) {
            throw new IOException("Not connected");
        }
        // IRC lines end in CRLF.
        mWriter.write(line + "\r\n");
        mWriter.flush();
    }

    private void close() {
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // One line from the server: [":" prefix " "] command params [" :" trailing]
    private static final class Line {
        String prefix;
        String command;
        String params;

        Line(String line) {
            String rest = line;
            // For example, ":nick!u@h PRIVMSG #c :hi" gives prefix "nick!u@h", command "PRIVMSG"
            // and params "#c :hi".
            if (rest.startsWith(":")) {
                int space = rest.indexOf(' ');
                prefix = space < 0 ? rest.substring(1) : rest.substring(1, space);
                rest = space < 0 ? "" : rest.substring(space + 1);
            }
            int space = rest.indexOf(' ');
            command = space < 0 ? rest : rest.substring(0, space);
            // A line with no space, such as "PING", gets empty params.
            params = space < 0 ? "" : rest.substring(space + 1);
        }

        // The nick part of a "nick!user@host" prefix.
        String nick() {
            if (prefix == null) {
                return "";
            }
            int bang = prefix.indexOf('!');
            // "nick!u@h" gives "nick"; a server prefix without "!" is returned whole.
            return bang < 0 ? prefix : prefix.substring(0, bang);
        }

        // The last parameter: what follows " :", or else the last word.
        String trailing() {
            // Params that start with ":" are all trailing, e.g. ":abc" gives "abc".
            if (params.startsWith(":")) {
                return params.substring(1);
            }
            // "#c :hi there" gives "hi there"; without " :", "#c hello" gives "hello".
            int colon = params.indexOf(" :");
            if (colon >= 0) {
                return params.substring(colon + 2);
            }
            int space = params.lastIndexOf(' ');
            return space < 0 ? params : params.substring(space + 1);
        }
    }
}
