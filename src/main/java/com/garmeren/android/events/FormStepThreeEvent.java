/*
 * Immutable trio of an arbitrary tag object, a checked state and a link string, all set once in
 * the constructor.
 */
package com.garmeren.android.events;

public class FormStepThreeEvent {
    public final Object tag;
    public final boolean isChecked;
    public final String link;

    public FormStepThreeEvent(Object tag, boolean isChecked, String link) {
        this.tag = tag;
        this.isChecked = isChecked;
        this.link = link;
    }
}
