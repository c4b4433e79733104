// Plain stand-in for the GTTransmitMessage class of the Getui push SDK (com.igexin.sdk.message),
// which the package registry does not serve: only the part of it this app uses.
package com.igexin.sdk.message;

import java.io.Serializable;

/**
 * A pass-through push message: its ids, the payload bytes, the package and the client id it was
 * sent to.
 */
public class GTTransmitMessage implements Serializable {
    private final String mAppid;
    private final String mTaskId;
    private final String mMessageId;
    private final byte[] mPayload;
    private final String mPkgName;
    private final String mClientId;

    public GTTransmitMessage(String appid, String taskId, String messageId, byte[] payload, String pkgName,
                             String clientId) {
        mAppid = appid;
        mTaskId = taskId;
        mMessageId = messageId;
        mPayload = payload;
        mPkgName = pkgName;
        mClientId = clientId;
    }

    public String getAppid() {
        return mAppid;
    }

    public String getTaskId() {
        return mTaskId;
    }

    public String getMessageId() {
        return mMessageId;
    }

    public byte[] getPayload() {
        return mPayload;
    }

    public String getPkgName() {
        return mPkgName;
    }

    public String getClientId() {
        return mClientId;
    }
}
