/*
 * Handles GCM service events. Registration ids are sent to the server through
 * CommonProxy.setToken, and incoming messages are flattened to JSON and broadcast inside the app.
 * A server reply with ret == 1 sets GCMRegistrar's registered-on-server flag, which onUnregistered
 * checks before clearing the token. Status texts and messages share one package-prefixed broadcast
 * action and carry the push_message extra.
 */
package com.garmeren.android.plugin.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garmeren.android.httpproxy.CommonProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.utils.CLog;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/**
 * Google Cloud Message push 服务
 */
public class GCMIntentService extends GCMBaseIntentService {

    /**
     * The constructor reads this value, so it must be assigned before the system creates the
     * service to take effect.
     */
    public static String GCM_SEND_ID = null ;

    private static final String TAG = "GCMIntentService";

    public GCMIntentService() {
        super(GCM_SEND_ID);
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        CLog.i(TAG, "Device registered: regId = " + registrationId);
        displayMessage("GCM register success");
        register(registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        CLog.i(TAG, "Device unregistered");
        displayMessage("GCM register failed");
        // The server token is cleared only when the earlier registration had been confirmed by the
        // server.
        if (GCMRegistrar.isRegisteredOnServer(context)) {
            unregister(registrationId);
        } else {
            CLog.i(TAG, "Ignoring unregister callback");
        }
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        CLog.i(TAG, "Received message");
        Gson gson = new Gson();
        Bundle bundle = intent.getExtras();
        Map<String, String> extras = null;
        if (bundle != null) {
            extras = new HashMap<String, String>();
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                // Each value is stored as its String.valueOf text, so numbers and booleans become
                // strings in the JSON; null values stay null.
                extras.put(key, value == null ? null : String.valueOf(value));
            }
        }
        // The extras are copied into a key/value map, serialized with Gson and broadcast as the
        // push_message string; a message with no extras yields the JSON for null.
        CLog.i(TAG, gson.toJson(extras));
        displayMessage(gson.toJson(extras));
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
        CLog.i(TAG, "Received deleted messages notification");
    }

    @Override
    public void onError(Context context, String errorId) {
        CLog.i(TAG, "Received error: " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        CLog.i(TAG, "Received recoverable error: " + errorId);
        return super.onRecoverableError(context, errorId);
    }

    private void displayMessage(String srtMessage) {
        // The action is prefixed with the app's package name, so receivers must register with the
        // same prefix; no target package is set on this intent.
        final Intent intent = new Intent(getPackageName() + ".push.action_push_message_receive");
        intent.putExtra("push_message", srtMessage);
        sendBroadcast(intent);
    }

    private void register(final String regId) {
        CommonProxy.getInstance().setToken(regId, new BaseCallback() {
            @Override
            public void callback() {
                if (ret == 1) {
                    GCMRegistrar.setRegisteredOnServer(GCMIntentService.this, true);
                }
            }
        });
    }

    private void unregister(final String regId) {
        // An empty token replaces the stored one on the server; only a ret of 1 clears the
        // registered flag.
        CommonProxy.getInstance().setToken("", new BaseCallback() {
            @Override
            public void callback() {
                if (ret == 1) {
                    GCMRegistrar.setRegisteredOnServer(GCMIntentService.this, false);
                }
            }
        });
    }

}
