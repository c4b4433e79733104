/*
 * Carries one Chat in a public field; the constructor only stores it.
 */
package com.garmeren.android.events;

import com.garmeren.android.model.Chat;

public class EditChatActionEvent {
    public Chat chat;
    public EditChatActionEvent(Chat chat) {
        this.chat = chat;
    }
}
