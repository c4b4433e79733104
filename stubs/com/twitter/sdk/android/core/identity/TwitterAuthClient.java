// Plain stand-in for the TwitterAuthClient class of the Twitter SDK
// (com.twitter.sdk.android.core.identity), which the package registry does not serve: only the part
// of it this app uses.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.twitter.sdk.android.core.AuthToken;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

/**
 * Sign-in through the Twitter client's authorize screen, asked for a result with request code
 * 140. One sign-in is pending at a time for the whole process, so whichever auth client gets the
 * result finishes it. A result with EXTRA_USER_ID, EXTRA_SCREEN_NAME, EXTRA_TOKEN and
 * EXTRA_SECRET succeeds; any other result fails.
 */
public class TwitterAuthClient {
    public static final String ACTION_AUTHORIZE = "com.twitter.sdk.android.action.AUTHORIZE";
    public static final String EXTRA_CONSUMER_KEY = "ck";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_SCREEN_NAME = "screen_name";
    public static final String EXTRA_TOKEN = "tk";
    public static final String EXTRA_SECRET = "ts";

    private static final int REQUEST_CODE = 140;

    private static Callback<TwitterSession> sPending;

    public TwitterAuthClient() {
    }

    public void authorize(Activity activity, TwitterAuthConfig authConfig, Callback<TwitterSession> callback) {
        synchronized (TwitterAuthClient.class) {
            sPending = callback;
        }
        Intent intent = new Intent(ACTION_AUTHORIZE);
        intent.putExtra(EXTRA_CONSUMER_KEY, authConfig.getConsumerKey());
        try {
            activity.startActivityForResult(intent, REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            synchronized (TwitterAuthClient.class) {
                sPending = null;
            }
            // Fails the sign-in when no Twitter app answers, unlike the SDK, which then falls back
            // to a web sign-in.
            callback.failure(new TwitterException("Twitter client not installed", e));
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        Callback<TwitterSession> callback;
        synchronized (TwitterAuthClient.class) {
            callback = sPending;
            sPending = null;
        }
        if (callback == null) {
            return;
        }
        if (resultCode != Activity.RESULT_OK || data == null || !data.hasExtra(EXTRA_USER_ID)
                || data.getStringExtra(EXTRA_TOKEN) == null) {
            callback.failure(new TwitterException("Authorize failed."));
            return;
        }
        AuthToken token = new AuthToken(data.getStringExtra(EXTRA_TOKEN), data.getStringExtra(EXTRA_SECRET));
        TwitterSession session = new TwitterSession(token, data.getLongExtra(EXTRA_USER_ID, 0),
                data.getStringExtra(EXTRA_SCREEN_NAME));
        callback.success(new Result<TwitterSession>(session));
    }
}
