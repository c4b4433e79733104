package com.garmeren.android.events;

/**
 * Carries the host's new allow-call-in setting, to be announced in the room.
 */
public class AllowCallInEvent {
    /**
     * true when the host now lets viewers call in; false when calls are closed.
     */
    public boolean isAllowCallIn;

    public AllowCallInEvent(boolean isAllowCallIn) {
        this.isAllowCallIn = isAllowCallIn;
    }
}
