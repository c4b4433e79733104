package com.garmeren.android.events.broadcast;

/**
 * Asks the recorder to switch to the other camera.
 */
public class ChangeCameraLensEvent {
}
