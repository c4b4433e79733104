/*
 * Carries a newly created team Event to anyone listening on the bus.
 */
package com.garmeren.module.team;

import com.garmeren.android.model.Event;

public class CreateTeamEvent {
    public Event team;

    public CreateTeamEvent(Event team){
        this.team = team;
    }
}
