/*
 * Carries one chat id, fixed at construction because the field is final.
 */
package com.garmeren.android.events.zorro;

public class MoveToNextEvent {
    public final long chatId;

    public MoveToNextEvent(long chatId) {
        this.chatId = chatId;
    }
}
