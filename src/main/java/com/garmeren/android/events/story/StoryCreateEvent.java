package com.garmeren.android.events.story;

/**
 * Tells the profile pages that a story was sent.
 */
public class StoryCreateEvent {
}
