package com.garmeren.android.events.broadcast;

/**
 * Carries the URL of a photo the host posted, to be shown as the player cover.
 */
public class HostPhotoCommentEvent {
    /**
     * A remote URL, not a local path. The receiver loads it as the cover.
     */
    public String coverUrl;

    public HostPhotoCommentEvent(String coverUrl) {
        this.coverUrl = coverUrl;
    }
}
