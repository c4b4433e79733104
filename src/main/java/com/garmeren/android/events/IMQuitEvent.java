package com.garmeren.android.events;

/**
 * Carries the IRC nick that quit the server and the account parsed from it.
 */
public class IMQuitEvent {
    public String ircId;
    /**
     * Boxed Long: compare it with equals, and check for null before unboxing.
     */
    public Long accountId;

    public IMQuitEvent(String ircId, Long accountId) {
        this.ircId = ircId;
        this.accountId = accountId;
    }
}
