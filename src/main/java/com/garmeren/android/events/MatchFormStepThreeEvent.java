package com.garmeren.android.events;

/**
 * Carries match form step three: the eggs text, the video path or link, and whether that path is an
 * RTMP link (true) or a local file (false).
 */
public class MatchFormStepThreeEvent {
    public final String eggs;
    public final String path;
    /**
     * rtmp decides how path is read: a stream link when true, a local file path when false.
     */
    public final boolean rtmp;

    public MatchFormStepThreeEvent(String eggs, String path, boolean rtmp) {
        this.eggs = eggs;
        this.path = path;
        this.rtmp = rtmp;
    }
}
