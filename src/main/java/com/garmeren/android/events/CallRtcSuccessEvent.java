/*
 * Carries the room id string of a successful call to its receiver.
 */
package com.garmeren.android.events;

public class CallRtcSuccessEvent {
    public String roomId;

    public CallRtcSuccessEvent(String roomId) {
        this.roomId = roomId;
    }
}
