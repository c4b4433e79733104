// Plain stand-in for the IWeiboShareAPI interface of the Weibo SDK (com.sina.weibo.sdk.api.share),
// which the package registry does not serve: only the part of it this app uses.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

/**
 * Shares through the Weibo client and reads its answers.
 */
public interface IWeiboShareAPI {
    boolean registerApp();

    /**
     * Hands the client's answer carried by the intent to the handler.
     *
     * @return false when the intent carries no answer
     */
    boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler);

    /**
     * Sends a share. With an empty token the client also authorizes, and the authorization's
     * outcome goes to the listener.
     */
    boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request, AuthInfo authInfo,
                        String token, WeiboAuthListener listener);
}
