/*
 * Carries an on or off flag; the constructor argument always replaces the initializer.
 */
package com.garmeren.android.events;

public class SwitchGPSEvent {
    public boolean isOn = false;

    public SwitchGPSEvent(boolean isOn) {
        this.isOn = isOn;
    }
}
