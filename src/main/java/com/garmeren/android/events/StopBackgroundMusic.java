package com.garmeren.android.events;

/**
 * Asks the broadcast UI to stop the background music.
 */
public class StopBackgroundMusic {
}
