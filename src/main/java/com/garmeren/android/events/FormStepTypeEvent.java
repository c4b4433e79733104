/*
 * Immutable holder of one boxed event type, which may be null.
 */
package com.garmeren.android.events;

public class FormStepTypeEvent {
    public final Long eventType;

    public FormStepTypeEvent(Long eventType) {
        this.eventType = eventType;
    }
}
