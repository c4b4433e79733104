// Plain stand-in for the Result class of the Twitter SDK (com.twitter.sdk.android.core), which the
// package registry does not serve: only the part of it this app uses.
package com.twitter.sdk.android.core;

/**
 * The value a successful sign-in or request produced.
 */
public class Result<T> {
    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
