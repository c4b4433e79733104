package io.lanbevio.sdk.event;

import com.garmeren.android.model.Chat;

/**
 * Event raised when a broadcast and its uploads are finished; chat is the broadcast's chat, or
 * null when the poster has none at hand.
 */
public class FinishBroadcastEvent extends BroadcastEvent {
    public Chat chat;

    public FinishBroadcastEvent() {
    }

    /**
     * chat may be null, as with the no-argument constructor.
     */
    public FinishBroadcastEvent(Chat chat) {
        this.chat = chat;
    }
}
