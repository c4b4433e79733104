// Plain stand-in for the GTCmdMessage class of the Getui push SDK (com.igexin.sdk.message), which
// the package registry does not serve: only the part of it this app uses.
package com.igexin.sdk.message;

import java.io.Serializable;

/**
 * The result of a command sent to the push service; the action code says which command.
 */
public class GTCmdMessage implements Serializable {
    private final int mAction;

    public GTCmdMessage(int action) {
        mAction = action;
    }

    public int getAction() {
        return mAction;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{action=" + mAction + "}";
    }
}
