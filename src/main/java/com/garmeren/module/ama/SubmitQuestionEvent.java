package com.garmeren.module.ama;

/**
 * Carries the text of the question the user submitted.
 */
public class SubmitQuestionEvent {
    /**
     * Stored as given; nothing trims it or checks it for empty.
     */
    public String question;

    public SubmitQuestionEvent(String question) {
        this.question = question;
    }
}
