// Stand-in for the EasyCache library (com.stormagain.easycache), which the package registry does
// not serve: only the part of it this app uses.
package com.stormagain.easycache;

import android.content.Context;

/**
 * Entry point: setup(context) once, then getCacheProxy().create(SomeCache.class).
 */
public final class EasyCacheManager {
    private static final EasyCacheManager INSTANCE = new EasyCacheManager();

    private final CacheProxy mCacheProxy = new CacheProxy();
    private Context mContext;

    private EasyCacheManager() {
    }

    public static EasyCacheManager getInstance() {
        return INSTANCE;
    }

    public void setup(Context context) {
        mContext = context.getApplicationContext();
    }

    Context getContext() {
        return mContext;
    }

    public CacheProxy getCacheProxy() {
        return mCacheProxy;
    }
}
