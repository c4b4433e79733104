package com.garmeren.android.fragments;

import com.garmeren.android.model.Event;

/**
 * A page that shows an event and tells which one it shows now (null before it has loaded).
 */
public interface EventFragment {
    /**
     * SplitChannelFragment compares this event's ID with its own, so its map runs only while its
     * page is shown.
     */
    Event getCurrentEvent();
}
