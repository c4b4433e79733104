package com.garmeren.android.irc;

/**
 * Receives the events of an IRCConnection. Every method is called on a connection thread (the
 * one running connect, or the reader thread), never on the main thread. Names are plain nicks
 * and a message is the bare PRIVMSG text.
 */
public interface IRCCallback {
    /**
     * Result of IRCConnection.connect: true once the server has welcomed the nick, false when
     * the socket or the registration failed.
     */
    void onConnect(boolean ret);

    /**
     * Called right after a successful connect, when channels can be joined.
     */
    void onRegister();

    /**
     * The server closed the connection or it broke (also after quitServer); not called after
     * dispose.
     */
    void onDisonnect();

    /**
     * name is the nick from the line's prefix, or empty when the line had none.
     */
    void onQuit(String name);

    /**
     * Also called for this connection's own JOIN, which the server echoes back.
     */
    void onJoin(String name);

    void onPart(String name);

    /**
     * Only the text is passed, without its sender or target.
     */
    void onMessage(String message);
}
