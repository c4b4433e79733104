/*
 * Carries an int media source and an optional Uri; the one-argument constructor leaves uri null.
 */
package com.garmeren.android.events.broadcast;

import android.net.Uri;

public class ChangeMediaSourceEvent {
    public int mMediaSource;
    public Uri uri;

    public ChangeMediaSourceEvent(int ms) {
        mMediaSource = ms;
    }

    public ChangeMediaSourceEvent(int ms, Uri uri) {
        mMediaSource = ms;
        this.uri = uri;
    }
}
