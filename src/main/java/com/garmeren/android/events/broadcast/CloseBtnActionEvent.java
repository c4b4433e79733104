package com.garmeren.android.events.broadcast;

/**
 * hashId is the hash code of the activity whose close button was pressed, so only that activity
 * acts on it.
 */
public class CloseBtnActionEvent {
    /**
     * Compare this with the receiver's own hashCode(). Hash codes are not guaranteed unique.
     */
    public int hashId;

    public CloseBtnActionEvent(int hashId) {
        this.hashId = hashId;
    }
}
