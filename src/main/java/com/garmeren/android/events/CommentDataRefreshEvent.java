/*
 * Immutable notice about one Comment; add tells the receiver whether it is being added.
 */
package com.garmeren.android.events;

import com.garmeren.android.model.Comment;

public class CommentDataRefreshEvent {
    public final Comment comment;
    public final boolean add;

    public CommentDataRefreshEvent(Comment comment, boolean add) {
        this.comment = comment;
        this.add = add;
    }
}
