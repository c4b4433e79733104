// Plain stand-in for the WeiboAuthListener interface of the Weibo SDK (com.sina.weibo.sdk.auth),
// which the package registry does not serve: only the part of it this app uses.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

/**
 * Told how an authorization ended: with the result values, an error, or cancelled.
 */
public interface WeiboAuthListener {
    void onComplete(Bundle values);

    void onWeiboException(WeiboException e);

    void onCancel();
}
