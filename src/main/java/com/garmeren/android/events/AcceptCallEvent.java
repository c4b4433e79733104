/*
 * Immutable holder that passes one Comment, possibly null, to its receiver.
 */
package com.garmeren.android.events;

import com.garmeren.android.model.Comment;

public class AcceptCallEvent {
    public final Comment data;

    public AcceptCallEvent(Comment data) {
        this.data = data;
    }
}
