package com.garmeren.android.plugin.getui;

import android.content.Context;

import com.garmeren.android.common.push.PushCore;
import com.igexin.sdk.PushManager;

/**
 * Getui push: the push service hands its client id and messages to GetuiIntentService, which saves
 * the id and sends it to the server.
 */
public class PushSDKCore implements PushCore {

    @Override
    public void register(Context context) {
        // The application context is used, so the push SDK keeps no reference to an activity.
        PushManager.getInstance().initialize(context.getApplicationContext());
        // Routes the client id and the messages to GetuiIntentService.
        PushManager.getInstance().registerPushIntentService(context.getApplicationContext(), GetuiIntentService.class);
    }

    @Override
    public void unregister(Context context) {
        // Only turns push off; the saved client id is not cleared here.
        PushManager.getInstance().turnOffPush(context.getApplicationContext());
    }

    /**
     * The client id GetuiIntentService saved; null until the push service has given one.
     */
    @Override
    public String getPushId(Context context) {
        return PreferenceState.getClientID(context);
    }
}
