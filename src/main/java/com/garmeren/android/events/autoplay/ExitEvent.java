package com.garmeren.android.events.autoplay;

/**
 * Asks the auto-play screen to close.
 */
public class ExitEvent {
}
