package com.garmeren.android.events;

/**
 * Carries the channel a room was just created in. The id is kept as a primitive so receivers
 * compare it by value.
 */
public class NewRoomEvent {
    /**
     * A primitive long: passing a null Long to the constructor throws while unboxing.
     */
    public long channelId;

    public NewRoomEvent(long channelId) {
        this.channelId = channelId;
    }
}
