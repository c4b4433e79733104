package com.garmeren.android.events;

/**
 * action is 1 when the IRC nick ircId joined the channel and -1 when it left; accountId is
 * the account parsed from that nick.
 */
public class IMJoinPartEvent {
    /**
     * 1 or -1, the same form updateLiveCount takes, so it can be added straight to a viewer count.
     */
    public int action;
    public String ircId;
    public Long accountId;

    public IMJoinPartEvent(int action, String ircId, Long accountId) {
        this.action = action;
        this.ircId = ircId;
        this.accountId = accountId;
    }
}
