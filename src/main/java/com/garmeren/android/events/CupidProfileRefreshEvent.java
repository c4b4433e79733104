package com.garmeren.android.events;

/**
 * Tells the cupid profile page that the profile was saved and must be reloaded.
 */
public class CupidProfileRefreshEvent {
}
