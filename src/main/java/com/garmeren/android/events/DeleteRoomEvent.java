package com.garmeren.android.events;

/**
 * Tells the room and section screens that the current room was deleted.
 */
public class DeleteRoomEvent {
}
