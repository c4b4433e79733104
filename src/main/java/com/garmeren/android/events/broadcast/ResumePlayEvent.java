package com.garmeren.android.events.broadcast;

/**
 * Asks the player to resume playback.
 */
public class ResumePlayEvent {
}
