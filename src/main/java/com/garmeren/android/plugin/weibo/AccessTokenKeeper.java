package com.garmeren.android.plugin.weibo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * Keeps the Weibo access token granted to this app in its own preferences, so shares can be sent
 * later without authorizing again.
 */
public class AccessTokenKeeper {
    private static final String PREFERENCES_NAME = "com_weibo_sdk_android";

    public static void writeAccessToken(Context context, Oauth2AccessToken token) {
        // Without a context or a token nothing is written, and earlier values stay.
        if (context == null || token == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        // Only the uid and the token string are stored.
        editor.putString(Oauth2AccessToken.KEY_UID, token.getUid());
        editor.putString(Oauth2AccessToken.KEY_ACCESS_TOKEN, token.getToken());
        // apply writes in the background; a read right after still sees the new values.
        editor.apply();
    }

    /**
     * The saved token, or null when none has been saved.
     */
    public static Oauth2AccessToken readAccessToken(Context context) {
        if (context == null) {
            return null;
        }
        SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Only the token key decides: a stored uid alone still returns null.
        if (!pref.contains(Oauth2AccessToken.KEY_ACCESS_TOKEN)) {
            return null;
        }
        Bundle values = new Bundle();
        values.putString(Oauth2AccessToken.KEY_UID, pref.getString(Oauth2AccessToken.KEY_UID, ""));
        values.putString(Oauth2AccessToken.KEY_ACCESS_TOKEN, pref.getString(Oauth2AccessToken.KEY_ACCESS_TOKEN, ""));
        // Built from the same keys the token was saved under.
        return Oauth2AccessToken.parseAccessToken(values);
    }
}
