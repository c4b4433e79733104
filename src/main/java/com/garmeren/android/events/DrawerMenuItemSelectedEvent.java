/*
 * Carries one Event in a public field; the constructor only stores it.
 */
package com.garmeren.android.events;

import com.garmeren.android.model.Event;

public class DrawerMenuItemSelectedEvent {
    public Event event;
    public DrawerMenuItemSelectedEvent(Event event) {
        this.event = event;
    }
}
