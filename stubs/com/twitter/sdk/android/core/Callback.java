// Plain stand-in for the Callback class of the Twitter SDK (com.twitter.sdk.android.core), which
// the package registry does not serve: only the part of it this app uses.
package com.twitter.sdk.android.core;

/**
 * Told the outcome of a sign-in or request.
 */
public abstract class Callback<T> {
    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
