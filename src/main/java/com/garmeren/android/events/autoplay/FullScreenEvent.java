package com.garmeren.android.events.autoplay;

/**
 * Asks the auto-play screen for full screen; posted when the player is tapped there.
 */
public class FullScreenEvent {
}
