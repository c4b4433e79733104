package com.garmeren.android.events.story;

/**
 * Tells the story screen that the edited story is being rendered.
 */
public class StoryProgressEvent {
}
