// Plain stand-in for the SsoHandler class of the Weibo SDK (com.sina.weibo.sdk.auth.sso), which
// the package registry does not serve: only the part of it this app uses.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

/**
 * Single sign-on through the Weibo client: authorize() asks the client's authorize screen for a
 * result with request code 32973, and authorizeCallBack() turns that result into the listener
 * call. A result with the authorization values completes; one with an "error" value is an error;
 * a cancelled result is a cancel.
 */
public class SsoHandler {
    /** The action the client's authorize screen answers to. */
    public static final String ACTION_AUTHORIZE = "com.sina.weibo.sdk.action.AUTHORIZE";
    public static final String EXTRA_APP_KEY = "appKey";
    public static final String EXTRA_REDIRECT_URL = "redirectUri";
    public static final String EXTRA_SCOPE = "scope";
    /** Set in an error result: the error's name. */
    public static final String KEY_ERROR = "error";

    private static final int REQUEST_CODE_SSO_AUTH = 32973;

    private final Activity mActivity;
    private final AuthInfo mAuthInfo;
    private WeiboAuthListener mListener;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        mActivity = activity;
        mAuthInfo = authInfo;
    }

    public void authorize(WeiboAuthListener listener) {
        mListener = listener;
        Intent intent = new Intent(ACTION_AUTHORIZE);
        intent.putExtra(EXTRA_APP_KEY, mAuthInfo.getAppKey());
        intent.putExtra(EXTRA_REDIRECT_URL, mAuthInfo.getRedirectUrl());
        intent.putExtra(EXTRA_SCOPE, mAuthInfo.getScope());
        try {
            mActivity.startActivityForResult(intent, REQUEST_CODE_SSO_AUTH);
        } catch (ActivityNotFoundException e) {
            mListener = null;
            // Fails at once when no client answers, unlike the SDK, which then falls back to its
            // web authorization page.
            listener.onWeiboException(new WeiboException("Weibo client not installed", e));
        }
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_SSO_AUTH || mListener == null) {
            return;
        }
        WeiboAuthListener listener = mListener;
        mListener = null;
        if (resultCode != Activity.RESULT_OK) {
            listener.onCancel();
            return;
        }
        Bundle values = data == null ? null : data.getExtras();
        if (values == null) {
            listener.onWeiboException(new WeiboException("empty authorization result"));
        } else if (values.getString(KEY_ERROR) != null) {
            listener.onWeiboException(new WeiboException(values.getString(KEY_ERROR)));
        } else {
            listener.onComplete(values);
        }
    }
}
