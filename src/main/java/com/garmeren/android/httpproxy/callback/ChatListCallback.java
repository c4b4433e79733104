package com.garmeren.android.httpproxy.callback;

import com.garmeren.android.model.Chat;

import java.util.List;

/**
 * Receives a list of chats; the list is null after a network failure.
 */
public class ChatListCallback extends BaseCallback {
    /**
     * Does nothing unless overridden; check chats for null before use.
     */
    public void callback(List<Chat> chats) {

    }
}
