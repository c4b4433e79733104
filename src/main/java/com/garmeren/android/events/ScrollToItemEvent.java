/*
 * Carries a comment id, which the constructor receives as referenceID.
 */
package com.garmeren.android.events;

public class ScrollToItemEvent {
    public Long commentId;

    public ScrollToItemEvent(Long referenceID) {
        commentId = referenceID;
    }
}
