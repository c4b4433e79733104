/*
 * Pairs a file name with a text string; both are public and mutable.
 */
package com.garmeren.android.events;

public class SpeechRecognizeEvent {
    public String filename;
    public String text;

    public SpeechRecognizeEvent(String filename, String text) {
        this.filename = filename;
        this.text = text;
    }
}
