// Plain stand-in for the Oauth2AccessToken class of the Weibo SDK (com.sina.weibo.sdk.auth), which
// the package registry does not serve: only the part of it this app uses.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

/**
 * An access token with the uid it was granted for, read from an authorization result.
 */
public class Oauth2AccessToken {
    public static final String KEY_ACCESS_TOKEN = "access_token";
    public static final String KEY_UID = "uid";

    private final String mToken;
    private final String mUid;

    private Oauth2AccessToken(String token, String uid) {
        mToken = token;
        mUid = uid;
    }

    /**
     * Reads the "access_token" and "uid" values of an authorization result; null for no bundle.
     */
    public static Oauth2AccessToken parseAccessToken(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        return new Oauth2AccessToken(bundle.getString(KEY_ACCESS_TOKEN, ""), bundle.getString(KEY_UID, ""));
    }

    public String getToken() {
        return mToken;
    }

    public String getUid() {
        return mUid;
    }
}
