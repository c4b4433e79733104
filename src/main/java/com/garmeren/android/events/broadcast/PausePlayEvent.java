package com.garmeren.android.events.broadcast;

/**
 * Asks the player to pause playback.
 */
public class PausePlayEvent {
}
