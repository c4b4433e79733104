// Plain stand-in for the BaseResponse class of the Weibo SDK (com.sina.weibo.sdk.api.share), which
// the package registry does not serve: only the part of it this app uses.
package com.sina.weibo.sdk.api.share;

/**
 * The Weibo client's answer to a share: 0 for success, 1 for cancelled, 2 for failed, with a
 * message.
 */
public class BaseResponse {
    public int errCode;
    public String errMsg;
}
