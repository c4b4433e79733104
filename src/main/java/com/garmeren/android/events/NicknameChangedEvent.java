package com.garmeren.android.events;

/**
 * Carries the first and last name the user just saved.
 */
public class NicknameChangedEvent {
    public String firstname;
    public String lastname;

    /**
     * First name comes before last. Both are Strings, so swapping them is not caught.
     */
    public NicknameChangedEvent(String firstname, String lastname) {
        this.firstname = firstname;
        this.lastname = lastname;
    }
}
