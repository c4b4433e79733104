package com.garmeren.android.common.pay;

import android.app.Activity;
import android.content.Intent;

/**
 * Implemented by a pay plugin that PluginManager loads by number; PayProxy forwards to it.
 */
public interface PayCore {
    boolean beInstalled(Activity activity);
    void pay(Activity activity, PayEntry entry, PayCallback callback);
    /**
     * The host activity must forward its results here, or the plugin never learns how the paying
     * screen ended.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);
    void destroy();
}
