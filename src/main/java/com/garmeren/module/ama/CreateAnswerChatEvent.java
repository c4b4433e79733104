package com.garmeren.module.ama;

import com.garmeren.android.model.Chat;

/**
 * Carries the chat created for a recorded answer.
 */
public class CreateAnswerChatEvent {
    /**
     * Public and mutable, so any receiver can read or replace it.
     */
    public Chat chat;

    public CreateAnswerChatEvent(Chat chat) {
        this.chat = chat;
    }
}
