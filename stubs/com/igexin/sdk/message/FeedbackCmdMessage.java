// Plain stand-in for the FeedbackCmdMessage class of the Getui push SDK (com.igexin.sdk.message),
// which the package registry does not serve: only the part of it this app uses.
package com.igexin.sdk.message;

/**
 * The result of a feedback report (action 10006).
 */
public class FeedbackCmdMessage extends GTCmdMessage {
    public static final int ACTION = 10006;

    private final String mAppid;
    private final String mTaskId;
    private final String mActionId;
    private final String mResult;
    private final long mTimeStamp;
    private final String mClientId;

    public FeedbackCmdMessage(String appid, String taskId, String actionId, String result, long timeStamp,
                              String clientId) {
        super(ACTION);
        mAppid = appid;
        mTaskId = taskId;
        mActionId = actionId;
        mResult = result;
        mTimeStamp = timeStamp;
        mClientId = clientId;
    }

    public String getAppid() {
        return mAppid;
    }

    public String getTaskId() {
        return mTaskId;
    }

    public String getActionId() {
        return mActionId;
    }

    public String getResult() {
        return mResult;
    }

    public long getTimeStamp() {
        return mTimeStamp;
    }

    public String getClientId() {
        return mClientId;
    }
}
