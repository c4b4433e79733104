package com.garmeren.android.events;

/**
 * Asks the drawer menu to reset and load its items again.
 */
public class ResetDrawerMenuEvent {
}
