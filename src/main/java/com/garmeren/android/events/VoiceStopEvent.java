package com.garmeren.android.events;

/**
 * Carries the name of the voice file whose playback stopped.
 */
public class VoiceStopEvent {
    /**
     * Receivers compare this name to their own file to learn whose playback stopped.
     */
    public String filename;

    public VoiceStopEvent(String filename) {
        this.filename = filename;
    }
}
