// Plain stand-in for the AndroidMediaObjectFactory class of the Media for Mobile composer library
// (org.m4m.android), which the package registry does not serve: only the part of it this app uses.
package org.m4m.android;

import android.content.Context;

import org.m4m.domain.graphics.IEglUtil;

/**
 * Hands out the platform objects a MediaComposer works with; here only the GL helper that the
 * video effects are built with.
 */
public class AndroidMediaObjectFactory {
    private final Context mContext;
    private final IEglUtil mEglUtil = new IEglUtil() {
    };

    public AndroidMediaObjectFactory(Context context) {
        mContext = context;
    }

    public IEglUtil getEglUtil() {
        return mEglUtil;
    }
}
