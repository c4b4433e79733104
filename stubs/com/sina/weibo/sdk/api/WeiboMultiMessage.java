// Plain stand-in for the WeiboMultiMessage class of the Weibo SDK (com.sina.weibo.sdk.api), which
// the package registry does not serve: only the part of it this app uses.
package com.sina.weibo.sdk.api;

/**
 * The content of one share.
 */
public class WeiboMultiMessage {
    public WebpageObject mediaObject;
}
