/*
 * Reports one action code; the four constants use the values 0 to 3, and the constructor accepts
 * any int without checking it.
 */
package com.garmeren.android.events;

public class VerifyCenterEvent {
    public static final int ACTION_EDIT = 0;
    public static final int ACTION_ING = 1;
    public static final int ACTION_ED = 2;
    public static final int ACTION_REFRESH = 3;

    public int action;

    public VerifyCenterEvent(int action) {
        this.action = action;
    }
}
