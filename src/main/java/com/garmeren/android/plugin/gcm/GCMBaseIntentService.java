/*
 * Turns registration and receive intents into subclass callbacks. As an IntentService, it handles
 * one intent at a time on a worker thread. A registration result is stored through GCMRegistrar
 * before the matching callback runs. A receive intent is either a deleted-messages notice or a
 * message. Intents with any other action are ignored.
 */
package com.garmeren.android.plugin.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Plain stand-in for the base service of Google Cloud Messaging's client library, which is not
 * served: it turns the REGISTRATION and RECEIVE intents a GCM service would send into the
 * callbacks; none arrive here unless sent to the service directly.
 */
public abstract class GCMBaseIntentService extends IntentService {

    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    public static final String EXTRA_UNREGISTERED = "unregistered";
    public static final String EXTRA_ERROR = "error";
    public static final String EXTRA_MESSAGE_TYPE = "message_type";
    public static final String EXTRA_TOTAL_DELETED = "total_deleted";
    public static final String VALUE_DELETED_MESSAGES = "deleted_messages";

    protected GCMBaseIntentService(String... senderIds) {
        // Names the IntentService worker thread.
        super("GCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The platform may pass a null intent here, and it is ignored.
        if (intent == null) {
            return;
        }
        Context context = getApplicationContext();
        if (ACTION_REGISTRATION.equals(intent.getAction())) {
            String regId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
            String error = intent.getStringExtra(EXTRA_ERROR);
            String unregistered = intent.getStringExtra(EXTRA_UNREGISTERED);
            // The extras are checked in order: id, then unregistered, then error. An intent
            // carrying both an id and an error counts as registered, and one with none of the
            // three does nothing.
            if (regId != null) {
                GCMRegistrar.setRegistrationId(context, regId);
                onRegistered(context, regId);
            } else if (unregistered != null) {
                // Clears the stored id. onUnregistered receives the value of the unregistered
                // extra, not the old id.
                GCMRegistrar.setRegistrationId(context, "");
                onUnregistered(context, unregistered);
            } else if (error != null && !onRecoverableError(context, error)) {
                onError(context, error);
            }
        } else if (ACTION_RECEIVE.equals(intent.getAction())) {
            if (VALUE_DELETED_MESSAGES.equals(intent.getStringExtra(EXTRA_MESSAGE_TYPE))) {
                // Integer.parseInt throws NumberFormatException when total_deleted is missing or
                // not a number.
                onDeletedMessages(context, Integer.parseInt(intent.getStringExtra(EXTRA_TOTAL_DELETED)));
            } else {
                onMessage(context, intent);
            }
        }
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onDeletedMessages(Context context, int total);

    protected abstract void onError(Context context, String errorId);

    /**
     * @return true when the error will clear by itself, so onError is not called
     */
    protected boolean onRecoverableError(Context context, String errorId) {
        // Because this returns true by default, onError runs only in subclasses that override it
        // to return false for some errors.
        return true;
    }
}
