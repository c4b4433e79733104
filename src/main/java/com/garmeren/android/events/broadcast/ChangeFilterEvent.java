/*
 * Carries one int camera filter value, set by its only constructor.
 */
package com.garmeren.android.events.broadcast;

public class ChangeFilterEvent {
    public int cameraFilter = 0;

    public ChangeFilterEvent(int cf) {
        cameraFilter = cf;
    }
}
