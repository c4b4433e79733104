/*
 * Carries one mute flag, set by its only constructor.
 */
package com.garmeren.android.events.broadcast;

public class SwitchMuteEvent {
    public boolean muteFlag;

    public SwitchMuteEvent(boolean flag) {
        muteFlag = flag;
    }
}
