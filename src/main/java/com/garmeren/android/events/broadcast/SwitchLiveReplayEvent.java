package com.garmeren.android.events.broadcast;

/**
 * Carries the player mode to switch to: 0 live, 1 replay.
 */
public class SwitchLiveReplayEvent {
    /**
     * Only 0 and 1 are named. Other values have no stated meaning.
     */
    public int mode;

    public SwitchLiveReplayEvent(int mode) {
        this.mode = mode;
    }
}
