// Plain stand-in for the TwitterApiClient class of the Twitter SDK (com.twitter.sdk.android.core),
// which the package registry does not serve: only the part of it this app uses (the app's own
// client extends it).
package com.twitter.sdk.android.core;

/**
 * The base of API clients that make requests as a signed-in user.
 */
public class TwitterApiClient {
    private final TwitterSession mSession;

    public TwitterApiClient(TwitterSession session) {
        // Only keeps the session, unlike the SDK, which also builds HTTP services that sign
        // requests with it.
        mSession = session;
    }

    protected TwitterSession getSession() {
        return mSession;
    }
}
