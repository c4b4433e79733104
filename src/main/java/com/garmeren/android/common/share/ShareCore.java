package com.garmeren.android.common.share;

import android.app.Activity;

/**
 * Implemented by a share plugin that PluginManager loads by number; ShareHelper forwards to it.
 */
public interface ShareCore {
    /**
     * Both calls take the activity to share from and the entry to share.
     */
    void sendShare(Activity activity, ShareEntry entry);
    void sendSilent(Activity activity, ShareEntry entry);
}
