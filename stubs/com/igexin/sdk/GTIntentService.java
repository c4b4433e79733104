// Plain stand-in for the GTIntentService class of the Getui push SDK (com.igexin.sdk), which the
// package registry does not serve: only the part of it this app uses.
package com.igexin.sdk;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTTransmitMessage;

/**
 * The app's receiver of push events. The push service starts it with an intent whose EXTRA_TYPE
 * says which event it carries; each event reaches its callback on the service's worker thread.
 */
public abstract class GTIntentService extends IntentService {
    public static final String EXTRA_TYPE = "gt_type";
    /** EXTRA_PID (int): the push service's process id. */
    public static final int TYPE_SERVICE_PID = 1;
    /** EXTRA_MESSAGE (GTTransmitMessage): a pass-through message. */
    public static final int TYPE_MESSAGE_DATA = 2;
    /** EXTRA_CLIENT_ID (String): this device's client id. */
    public static final int TYPE_CLIENT_ID = 3;
    /** EXTRA_ONLINE (boolean): whether the client is online. */
    public static final int TYPE_ONLINE_STATE = 4;
    /** EXTRA_MESSAGE (GTCmdMessage or a subclass): the result of a command. */
    public static final int TYPE_COMMAND_RESULT = 5;

    public static final String EXTRA_PID = "pid";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_CLIENT_ID = "clientid";
    public static final String EXTRA_ONLINE = "online";

    public GTIntentService() {
        super("GTIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        switch (intent.getIntExtra(EXTRA_TYPE, 0)) {
            case TYPE_SERVICE_PID:
                onReceiveServicePid(this, intent.getIntExtra(EXTRA_PID, 0));
                break;
            case TYPE_MESSAGE_DATA:
                onReceiveMessageData(this, (GTTransmitMessage) intent.getSerializableExtra(EXTRA_MESSAGE));
                break;
            case TYPE_CLIENT_ID:
                onReceiveClientId(this, intent.getStringExtra(EXTRA_CLIENT_ID));
                break;
            case TYPE_ONLINE_STATE:
                onReceiveOnlineState(this, intent.getBooleanExtra(EXTRA_ONLINE, false));
                break;
            case TYPE_COMMAND_RESULT:
                onReceiveCommandResult(this, (GTCmdMessage) intent.getSerializableExtra(EXTRA_MESSAGE));
                break;
            default:
                break;
        }
    }

    public abstract void onReceiveServicePid(Context context, int pid);

    public abstract void onReceiveMessageData(Context context, GTTransmitMessage msg);

    public abstract void onReceiveClientId(Context context, String clientid);

    public abstract void onReceiveOnlineState(Context context, boolean online);

    public abstract void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage);
}
