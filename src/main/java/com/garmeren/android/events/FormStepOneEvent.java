package com.garmeren.android.events;

/**
 * Carries the title and content entered in form step one.
 */
public class FormStepOneEvent {
    /**
     * final, so the entered values cannot change after the event is posted.
     */
    public final String title;
    public final String content;

    public FormStepOneEvent(String title, String content) {
        this.title = title;
        this.content = content;
    }
}
