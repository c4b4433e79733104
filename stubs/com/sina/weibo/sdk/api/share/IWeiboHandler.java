// Plain stand-in for the IWeiboHandler interface of the Weibo SDK (com.sina.weibo.sdk.api.share),
// which the package registry does not serve: only the part of it this app uses.
package com.sina.weibo.sdk.api.share;

/**
 * Receivers of the Weibo client's answers.
 */
public interface IWeiboHandler {
    interface Response {
        void onResponse(BaseResponse baseResp);
    }
}
