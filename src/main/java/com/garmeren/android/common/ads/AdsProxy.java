/*
 * Wraps the ads plugin loaded through PluginManager. When no plugin is loaded, every call does
 * nothing, so callers need no null checks.
 */
package com.garmeren.android.common.ads;

import android.app.Activity;
import android.view.ViewGroup;

import com.garmeren.android.common.PluginManager;

public class AdsProxy {
    private AdsCore core;

    public AdsProxy() {
        // A loaded object that does not implement AdsCore would throw ClassCastException here.
        Object obj = PluginManager.pluginAds();
        if (obj != null)
            this.core = (AdsCore) obj;
    }

    public void insertAds(Activity context, ViewGroup layout, int style) {
        if (this.core != null)
            this.core.insertAds(context, layout, style);
    }

    public void destroy() {
        if (this.core != null)
            this.core.destroy();
    }
}
