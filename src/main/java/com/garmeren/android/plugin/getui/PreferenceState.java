/*
 * Stores and reads the Getui client id in the private push preferences file under PUSH_CLIENT_ID;
 * getClientID returns null until saveClientID has run.
 */
package com.garmeren.android.plugin.getui;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 配置保存
 */
public class PreferenceState {

    public static void saveClientID(final Context context, final String clientID) {
        SharedPreferences settings = context.getSharedPreferences("push",
                Context.MODE_PRIVATE
        );
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("PUSH_CLIENT_ID", clientID);
        // commit writes synchronously, so the id is on disk when this returns.
        editor.commit();
    }

    public static String getClientID(final Context context) {
        SharedPreferences settings = context.getSharedPreferences("push",
                Context.MODE_PRIVATE
        );
        return settings.getString("PUSH_CLIENT_ID", null);
    }
}
