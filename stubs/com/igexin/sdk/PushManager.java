// Plain stand-in for the PushManager class of the Getui push SDK (com.igexin.sdk), which the
// package registry does not serve: only the part of it this app uses. Feedback is recorded in
// FEEDBACK instead of being sent to the push service.
package com.igexin.sdk;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The app's handle on the push service.
 */
public class PushManager {
    /** One feedback report: which message, and what the app did with it. */
    public static class Feedback {
        public final String taskId;
        public final String messageId;
        public final int actionId;

        Feedback(String taskId, String messageId, int actionId) {
            this.taskId = taskId;
            this.messageId = messageId;
            this.actionId = actionId;
        }
    }

    /** Every feedback report accepted, oldest first. */
    public static final List<Feedback> FEEDBACK = Collections.synchronizedList(new ArrayList<Feedback>());

    private static final PushManager INSTANCE = new PushManager();

    private PushManager() {
    }

    public static PushManager getInstance() {
        return INSTANCE;
    }

    /**
     * Reports what the app did with a pass-through message.
     *
     * @return false when the task or message id is missing
     */
    public boolean sendFeedbackMessage(Context context, String taskId, String messageId, int actionId) {
        if (TextUtils.isEmpty(taskId) || TextUtils.isEmpty(messageId)) {
            return false;
        }
        FEEDBACK.add(new Feedback(taskId, messageId, actionId));
        return true;
    }

    /** The service push events go to, once registered; null before. */
    public static volatile Class<? extends GTIntentService> intentService;
    /** Whether the app has started the push service and not turned it off. */
    public static volatile boolean pushOn;

    /** Starts the push service for this app. */
    public void initialize(Context context) {
        // Only sets a flag here, unlike the Getui SDK, which starts its push service.
        pushOn = true;
    }

    /** Names the app's service that receives the client id and the messages. */
    public void registerPushIntentService(Context context, Class<? extends GTIntentService> service) {
        intentService = service;
    }

    /** Stops push for this app. */
    public void turnOffPush(Context context) {
        pushOn = false;
    }
}
