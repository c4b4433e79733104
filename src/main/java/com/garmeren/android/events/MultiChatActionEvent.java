package com.garmeren.android.events;

import com.garmeren.android.model.Chat;

import java.util.ArrayList;
import java.util.List;

/**
 * An action on one or more chats of a room: action 0 forwards, 1 adds to favourites, 2 deletes.
 * count is raised by the handler as each chat's request completes.
 */
public class MultiChatActionEvent {
    public int action;
    public List<Chat> chats = new ArrayList<>();
    /**
     * When count equals chats.size(), every request has completed.
     */
    public int count;

    public MultiChatActionEvent(int action) {
        this.action = action;
    }

    /**
     * Appends in call order and keeps duplicates.
     */
    public void addId(Chat chat) {
        chats.add(chat);
    }
}
