package com.garmeren.android.events;

/**
 * Tells the screens that show the user's head icon that it has changed.
 */
public class ChangedHeadIconEvent {
}
