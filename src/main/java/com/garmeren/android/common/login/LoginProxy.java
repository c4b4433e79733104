/*
 * Looks up a login plugin by id and keeps it, so activity results that arrive later reach the
 * plugin that started the login.
 */
package com.garmeren.android.common.login;

import android.app.Activity;
import android.content.Intent;

import com.garmeren.android.common.PluginManager;

public class LoginProxy {
    private LoginCore loginCore;

    /**
     * If no plugin is found, nothing happens: the callback is never invoked and any plugin stored
     * earlier stays in place.
     */
    public void login(int plugin, Activity activity, LoginCallback callback) {
        LoginCore loginCore = (LoginCore) PluginManager.pluginLogin(plugin);
        if (loginCore != null) {
            this.loginCore = loginCore;
            this.loginCore.login(activity, callback);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (loginCore != null)
            loginCore.onActivityResult(requestCode, resultCode, data);
    }
}
