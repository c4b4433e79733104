/*
 * Carries one Like object in the public room field.
 */
package com.garmeren.android.events;

import com.garmeren.android.model.Like;

public class UpdateRoomEvent {
    public Like room;

    public UpdateRoomEvent(Like room) {
        this.room = room;
    }
}
