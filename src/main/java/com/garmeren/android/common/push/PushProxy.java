/*
 * Forwards register, unregister and push-id lookups to the push plugin from PluginManager, which
 * is looked up again on every call. With no plugin, register and unregister do nothing and
 * getPushId returns null; a plugin that is not a PushCore throws ClassCastException.
 */
package com.garmeren.android.common.push;

import android.app.Activity;

import com.garmeren.android.common.PluginManager;

public class PushProxy {
    private PushCore pushCore;

    public void register(Activity activity) {
        Object obj = PluginManager.pluginPush();
        if (obj != null) {
            pushCore = (PushCore) obj;
            pushCore.register(activity);
        }
    }

    public void unregister(Activity activity) {
        Object obj = PluginManager.pluginPush();
        if (obj != null) {
            pushCore = (PushCore) obj;
            pushCore.unregister(activity);
        }
    }

    public String getPushId(Activity activity) {
        Object obj = PluginManager.pluginPush();
        if (obj != null) {
            pushCore = (PushCore) obj;
            return pushCore.getPushId(activity);
        }
        return null;
    }
}
