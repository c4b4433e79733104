// Plain stand-in for the RequestListener interface of the Weibo SDK (com.sina.weibo.sdk.net), which
// the package registry does not serve: only the part of it this app uses.
package com.sina.weibo.sdk.net;

import com.sina.weibo.sdk.exception.WeiboException;

/**
 * Told the outcome of an API request: the response body, or an error.
 */
public interface RequestListener {
    void onComplete(String response);

    void onWeiboException(WeiboException e);
}
