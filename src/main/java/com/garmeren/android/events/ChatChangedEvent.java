package com.garmeren.android.events;

import com.garmeren.android.model.Chat;

/**
 * type tells what happened to the chat: 0 updated, 1 deleted, 2 created, 3 pushed from a
 * notification.
 */
public class ChatChangedEvent {
    public int type;
    /**
     * The chat that the type code applies to.
     */
    public Chat chat;

    public ChatChangedEvent(int type, Chat chat) {
        this.type = type;
        this.chat = chat;
    }
}
