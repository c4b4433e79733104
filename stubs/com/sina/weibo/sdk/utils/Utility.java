// Plain stand-in for the Utility class of the Weibo SDK (com.sina.weibo.sdk.utils), which the
// package registry does not serve: only the part of it this app uses.
package com.sina.weibo.sdk.utils;

import java.util.UUID;

public class Utility {
    /** A new random id, e.g. for a shared object's identify field. */
    public static String generateGUID() {
        return UUID.randomUUID().toString();
    }
}
