package com.garmeren.module.forum;

/**
 * Carries the title and message entered in the first forum step.
 */
public class ForumStepOneEvent {
    /**
     * Both final, so receivers cannot change what the step entered.
     */
    public final String title;
    public final String message;

    public ForumStepOneEvent(String title, String message) {
        this.title = title;
        this.message = message;
    }
}
