/*
 * Carries one liked flag, set by its only constructor.
 */
package com.garmeren.android.events.broadcast;

public class LikeBroadcastEvent {
    public boolean liked = false;

    public LikeBroadcastEvent(boolean l) {
        liked = l;
    }
}
