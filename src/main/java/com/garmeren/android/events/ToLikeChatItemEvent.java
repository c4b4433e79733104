package com.garmeren.android.events;

/**
 * liked is true to like the chat item and false to take the like back.
 */
public class ToLikeChatItemEvent {
    /**
     * Names no chat. It carries only the new like state.
     */
    public boolean liked;

    public ToLikeChatItemEvent(boolean liked) {
        this.liked = liked;
    }
}
