// Plain stand-in for the AuthInfo class of the Weibo SDK (com.sina.weibo.sdk.auth), which the
// package registry does not serve: only the part of it this app uses.
package com.sina.weibo.sdk.auth;

import android.content.Context;

/**
 * The app's registration for an authorization: app key, redirect URL and permission scope.
 */
public class AuthInfo {
    private final String mAppKey;
    private final String mRedirectUrl;
    private final String mScope;

    public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
        mAppKey = appKey;
        mRedirectUrl = redirectUrl;
        mScope = scope;
    }

    public String getAppKey() {
        return mAppKey;
    }

    public String getRedirectUrl() {
        return mRedirectUrl;
    }

    public String getScope() {
        return mScope;
    }
}
