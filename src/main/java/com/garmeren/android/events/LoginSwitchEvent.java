package com.garmeren.android.events;

/**
 * Carries the code of the login or sign-up step to switch to (a login type id, or a step code
 * of the profile creation flows).
 */
public class LoginSwitchEvent {
    /**
     * Login types and step codes share one number space, so the two sets must not overlap.
     */
    public int type;

    public LoginSwitchEvent(int type) {
        this.type = type;
    }
}
