/*
 * Sends payment requests to a payment plugin looked up by id. It keeps the last plugin found, so
 * later activity results and destroy calls reach that plugin.
 */
package com.garmeren.android.common.pay;

import android.app.Activity;
import android.content.Intent;

import com.garmeren.android.common.PluginManager;

public class PayProxy {
    private PayCore payCore;
    
    public boolean beInstalled(int plugin, Activity activity) {
        boolean result = true;
        // Only plugin 1 is looked up; any other id reports true without loading a plugin, and
        // plugin 1 reports false when none is available.
        if (plugin == 1) {
            PayCore payCore = (PayCore) PluginManager.pluginPay(plugin);
            if (payCore != null) {
                this.payCore = payCore;
                result = this.payCore.beInstalled(activity);
            } else {
                result = false;
            }
        }
        return result;
    }

    public void pay(int plugin, Activity activity, PayEntry entry, PayCallback callback) {
        // The plugin id is written into the entry before the lookup, so the entry changes even
        // when no plugin is found and the callback never fires.
        entry.plugin = plugin;
        PayCore payCore = (PayCore) PluginManager.pluginPay(plugin);
        if (payCore != null) {
            this.payCore = payCore;
            this.payCore.pay(activity, entry, callback);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (payCore != null)
            payCore.onActivityResult(requestCode, resultCode, data);
    }

    public void destroy() {
        if (payCore != null)
            payCore.destroy();
    }
}
