// Plain stand-in for the AuthToken class of the Twitter SDK (com.twitter.sdk.android.core), which
// the package registry does not serve: only the part of it this app uses.
package com.twitter.sdk.android.core;

/**
 * A user's OAuth 1.0a access token and secret.
 */
public class AuthToken {
    public final String token;
    public final String secret;

    public AuthToken(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }

    /** OAuth 1.0a user tokens carry no expiry, so they never count as expired. */
    public boolean isExpired() {
        return false;
    }
}
