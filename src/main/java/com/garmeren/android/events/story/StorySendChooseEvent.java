package com.garmeren.android.events.story;

import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;

import java.util.ArrayList;
import java.util.List;

/**
 * The targets chosen for a story: at most one story event, and the friends, held as Likes.
 */
public class StorySendChooseEvent {
    /**
     * null when no story event was chosen.
     */
    public Event storyEvent;
    /**
     * Starts empty, so callers can add to it without a null check.
     */
    public List<Like> friends = new ArrayList<>();
}
