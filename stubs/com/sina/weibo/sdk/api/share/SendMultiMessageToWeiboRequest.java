// Plain stand-in for the SendMultiMessageToWeiboRequest class of the Weibo SDK
// (com.sina.weibo.sdk.api.share), which the package registry does not serve: only the part of it
// this app uses.
package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

/**
 * A share request: a transaction id and the message.
 */
public class SendMultiMessageToWeiboRequest {
    public String transaction;
    public WeiboMultiMessage multiMessage;
}
