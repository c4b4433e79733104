package com.garmeren.android.events;

/**
 * Asks the open profile item editor to save its changes.
 */
public class ItemChangedRefresh {
}
