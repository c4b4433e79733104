package com.garmeren.android.events.story;

/**
 * Carries the rendered story file. action 0 saves it to the photo folder, 1 sends it to the
 * current event, and anything else sends it to the chosen targets. For a video, imagePath is the
 * cover still (null when none could be taken) and videoPath the video; for a photo, videoPath
 * stays null.
 */
public class StoryEditResultEvent {
    /**
     * 0 saves and 1 sends to the current event. Any other value sends to the chosen targets, so a
     * new action code falls into that branch.
     */
    public int action;
    public String text;
    public String imagePath;
    public String videoPath;
    public boolean withLocation;
    public boolean isPrivate;

    /**
     * Photo form: videoPath is left null.
     */
    public StoryEditResultEvent(int action, String text, String imagePath, boolean withLocation, boolean isPrivate) {
        this.action = action;
        this.text = text;
        this.imagePath = imagePath;
        this.withLocation = withLocation;
        this.isPrivate = isPrivate;
    }

    /**
     * Video form: imagePath is null when no cover still could be taken.
     */
    public StoryEditResultEvent(int action, String text, String imagePath, String videoPath, boolean withLocation, boolean isPrivate) {
        this.action = action;
        this.text = text;
        this.imagePath = imagePath;
        this.videoPath = videoPath;
        this.withLocation = withLocation;
        this.isPrivate = isPrivate;
    }
}
