// Plain stand-in for the TwitterCore kit of the Twitter SDK (com.twitter.sdk.android.core), which
// the package registry does not serve: only the part of it this app uses.
package com.twitter.sdk.android.core;

import android.app.Activity;

import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import io.fabric.sdk.android.Kit;

/**
 * The core kit: signs a user in with the app's consumer key.
 */
public class TwitterCore extends Kit {
    private final TwitterAuthConfig mAuthConfig;

    public TwitterCore(TwitterAuthConfig authConfig) {
        mAuthConfig = authConfig;
    }

    /**
     * Starts the sign-in; the callback is called when the result reaches
     * TwitterAuthClient.onActivityResult.
     */
    public void logIn(Activity activity, Callback<TwitterSession> callback) {
        new TwitterAuthClient().authorize(activity, mAuthConfig, callback);
    }
}
