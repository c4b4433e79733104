package com.garmeren.android.poker.core.event;

/**
 * Carries the IRC ids of the host and of the other player once the game has been set up.
 */
public class GameServerInitialEvent {
    public String hostId;
    public String otherId;

    /**
     * Both are Strings, so swapping the arguments still compiles; hostId comes first.
     */
    public GameServerInitialEvent(String hostId, String otherId) {
        this.hostId = hostId;
        this.otherId = otherId;
    }
}
