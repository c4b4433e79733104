package com.garmeren.android.events;

/**
 * Carries the room list mode: 0 normal, 1 multi-select.
 */
public class SwitchRoomModeEvent {
    /**
     * Carries only the mode, not which rooms are selected.
     */
    public int mode;

    public SwitchRoomModeEvent(int mode) {
        this.mode = mode;
    }
}
