// Plain stand-in for the TwitterException class of the Twitter SDK (com.twitter.sdk.android.core),
// which the package registry does not serve: only the part of it this app uses.
package com.twitter.sdk.android.core;

/**
 * A failed sign-in or request.
 */
public class TwitterException extends RuntimeException {
    public TwitterException(String message) {
        super(message);
    }

    public TwitterException(String message, Throwable cause) {
        super(message, cause);
    }
}
