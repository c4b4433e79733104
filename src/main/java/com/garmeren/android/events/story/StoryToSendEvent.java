package com.garmeren.android.events.story;

/**
 * Asks the story screen to send the edited story to the current event.
 */
public class StoryToSendEvent {
}
