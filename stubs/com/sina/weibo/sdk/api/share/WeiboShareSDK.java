// Plain stand-in for the WeiboShareSDK class of the Weibo SDK (com.sina.weibo.sdk.api.share),
// which the package registry does not serve: only the part of it this app uses. There is no Weibo
// client behind it: requests are recorded in SENT, and answers are read from the intents the
// client would send back.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Creates the share API for an app key.
 *
 * <p>An answer intent carries EXTRA_ERR_CODE (0 success, 1 cancelled, 2 failed) and
 * EXTRA_ERR_MSG. When the last request was sent without a token, the answer also carries the
 * authorization: "access_token" and "uid" values complete it, an "error" value fails it, and
 * neither cancels it.
 */
public class WeiboShareSDK {
    public static final String EXTRA_ERR_CODE = "weibo_resp_errcode";
    public static final String EXTRA_ERR_MSG = "weibo_resp_errmsg";

    /** Every share request sent, oldest first. */
    public static final List<SendMultiMessageToWeiboRequest> SENT =
            Collections.synchronizedList(new ArrayList<SendMultiMessageToWeiboRequest>());

    /** The listener of the last request sent without a token, until an answer arrives. */
    private static WeiboAuthListener sPendingAuth;

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new ShareApi(appKey);
    }

    private static class ShareApi implements IWeiboShareAPI {
        private final String mAppKey;
        private boolean mRegistered;

        ShareApi(String appKey) {
            mAppKey = appKey;
        }

        @Override
        public boolean registerApp() {
            mRegistered = true;
            return true;
        }

        @Override
        public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
            if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
                return false;
            }
            WeiboAuthListener auth;
            synchronized (WeiboShareSDK.class) {
                auth = sPendingAuth;
                sPendingAuth = null;
            }
            if (auth != null) {
                Bundle values = intent.getExtras();
                if (values.getString(SsoHandler.KEY_ERROR) != null) {
                    auth.onWeiboException(new WeiboException(values.getString(SsoHandler.KEY_ERROR)));
                } else if (values.getString(Oauth2AccessToken.KEY_ACCESS_TOKEN) != null) {
                    auth.onComplete(values);
                } else {
                    auth.onCancel();
                }
            }
            BaseResponse response = new BaseResponse();
            response.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 2);
            response.errMsg = intent.getStringExtra(EXTRA_ERR_MSG);
            handler.onResponse(response);
            return true;
        }

        @Override
        public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request, AuthInfo authInfo,
                                   String token, WeiboAuthListener listener) {
            // Unlike the SDK, which hands the request to the Weibo client or its web share page,
            // this only records it.
            SENT.add(request);
            synchronized (WeiboShareSDK.class) {
                sPendingAuth = TextUtils.isEmpty(token) ? listener : null;
            }
            return true;
        }
    }
}
