package com.garmeren.android.events.story;

/**
 * Carries the path of the photo or video the story camera just took.
 */
public class StoryCameraResultEvent {
    /**
     * One path for either a photo or a video.
     */
    public String path;

    public StoryCameraResultEvent(String path) {
        this.path = path;
    }
}
