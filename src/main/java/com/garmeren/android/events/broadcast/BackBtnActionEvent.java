package com.garmeren.android.events.broadcast;

/**
 * Tells the host activity that the back button of a story or broadcast screen was pressed.
 */
public class BackBtnActionEvent {
}
