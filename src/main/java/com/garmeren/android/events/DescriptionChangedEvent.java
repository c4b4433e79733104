package com.garmeren.android.events;

/**
 * Carries the profile description the user just saved.
 */
public class DescriptionChangedEvent {
    /**
     * The text as saved, for the screens that show the description.
     */
    public String description;

    public DescriptionChangedEvent(String description) {
        this.description = description;
    }
}
