package com.garmeren.android.events;

/**
 * Tells the map that the first location fix has arrived.
 */
public class LocationInitialEvent {
}
