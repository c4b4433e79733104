// Plain stand-in for the WeiboParameters class of the Weibo SDK (com.sina.weibo.sdk.net), which
// the package registry does not serve: only the part of it this app uses.
package com.sina.weibo.sdk.net;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parameters of an API request, in the order they were put; values are strings or bitmaps.
 */
public class WeiboParameters {
    private final String mAppKey;
    private final LinkedHashMap<String, Object> mParams = new LinkedHashMap<String, Object>();

    public WeiboParameters(String appKey) {
        mAppKey = appKey;
    }

    public void put(String key, String value) {
        mParams.put(key, value);
    }

    public void put(String key, Bitmap value) {
        mParams.put(key, value);
    }

    public Object get(String key) {
        return mParams.get(key);
    }

    Map<String, Object> getParams() {
        return mParams;
    }
}
