package com.garmeren.android.events;

import com.garmeren.android.model.Chat;

/**
 * Carries the chat item to delete.
 */
public class ToDeleteChatItemEvent {
    /**
     * The chat object itself, held by reference, not an id.
     */
    public Chat chat;

    public ToDeleteChatItemEvent(Chat chat) {
        this.chat = chat;
    }
}
