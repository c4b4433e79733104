/*
 * A callback whose three overloads receive one chat, a list of chats, or a chat with its comments.
 * Each overload does nothing unless a subclass overrides it.
 */
package com.garmeren.android.httpproxy.callback;

import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;

import java.util.List;

public class ChatCallback extends BaseCallback {
    public void callback(Chat chat) {

    }

    public void callback(List<Chat> chats) {

    }

    public void callback(Chat chat, List<Comment> comments) {

    }
}
