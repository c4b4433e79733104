/*
 * Wraps one Event in a public, mutable field for its receiver.
 */
package com.garmeren.android.events;

import com.garmeren.android.model.Event;

public class DeleteEventEvent {
    public Event event;
    public DeleteEventEvent(Event event) {
        this.event = event;
    }
}
