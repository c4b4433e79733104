/*
 * Holds a single team Event, set once by its constructor.
 */
package com.garmeren.module.team;

import com.garmeren.android.model.Event;

public class DeleteTeamEvent {
    public Event team;

    public DeleteTeamEvent(Event team){
        this.team = team;
    }
}
