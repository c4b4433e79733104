package com.garmeren.android.poker.core.event;

import com.garmeren.android.model.Event;

/**
 * Carries the profile of the opponent who joined the game.
 */
public class JoinGameEvent {
    public Event profile;

    /**
     * The profile is kept by reference, not copied.
     */
    public JoinGameEvent(Event profile) {
        this.profile = profile;
    }
}
