/*
 * Carries one text string in a public, mutable field.
 */
package com.garmeren.android.events;

public class IMMessageEvent {
    public String text;

    public IMMessageEvent(String text) {
        this.text = text;
    }
}
