package com.garmeren.android.events;

/**
 * Carries the id of a chat whose send failed; its absolute value is the local Temp row to send
 * again.
 */
public class ResumeMessageEvent {
    /**
     * Only the absolute value counts: -42 and 42 both name Temp row 42.
     */
    public Long id;

    public ResumeMessageEvent(Long id) {
        this.id = id;
    }
}
