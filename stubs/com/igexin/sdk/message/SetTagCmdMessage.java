// Plain stand-in for the SetTagCmdMessage class of the Getui push SDK (com.igexin.sdk.message),
// which the package registry does not serve: only the part of it this app uses.
package com.igexin.sdk.message;

/**
 * The result of setting tags (action 10009): the request's serial number and a result code, "0"
 * for success.
 */
public class SetTagCmdMessage extends GTCmdMessage {
    public static final int ACTION = 10009;

    private final String mSn;
    private final String mCode;

    public SetTagCmdMessage(String sn, String code) {
        super(ACTION);
        mSn = sn;
        mCode = code;
    }

    public String getSn() {
        return mSn;
    }

    public String getCode() {
        return mCode;
    }
}
