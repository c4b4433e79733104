// Plain stand-in for the TwitterSession class of the Twitter SDK (com.twitter.sdk.android.core),
// which the package registry does not serve: only the part of it this app uses.
package com.twitter.sdk.android.core;

/**
 * A signed-in user: token, user id and screen name.
 */
public class TwitterSession {
    private final AuthToken mAuthToken;
    private final long mUserId;
    private final String mUserName;

    public TwitterSession(AuthToken authToken, long userId, String userName) {
        mAuthToken = authToken;
        mUserId = userId;
        mUserName = userName;
    }

    public AuthToken getAuthToken() {
        return mAuthToken;
    }

    public long getUserId() {
        return mUserId;
    }

    public String getUserName() {
        return mUserName;
    }
}
