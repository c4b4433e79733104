package com.garmeren.android.events.broadcast;

/**
 * Carries the id of the channel whose entries changed.
 */
public class EntryChangedEvent {
    /**
     * Boxed Long: compare it with equals, since == on Long compares identity.
     */
    public Long eventId;

    public EntryChangedEvent(Long eventId) {
        this.eventId = eventId;
    }
}
