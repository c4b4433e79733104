// Plain stand-in for the WeiboException class of the Weibo SDK (com.sina.weibo.sdk.exception),
// which the package registry does not serve: only the part of it this app uses.
package com.sina.weibo.sdk.exception;

/**
 * A failed authorization, share or API request.
 */
public class WeiboException extends RuntimeException {
    public WeiboException(String message) {
        super(message);
    }

    public WeiboException(String message, Throwable cause) {
        super(message, cause);
    }
}
