/*
 * Event object whose toFullFlag carries the full-screen state asked for by the player UI.
 */
package com.garmeren.android.common.player;

public class FullScreenEventFromPlayerUI {
    public boolean toFullFlag;

    public FullScreenEventFromPlayerUI(boolean toFull) {
        this.toFullFlag = toFull;
    }
}
