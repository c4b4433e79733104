package com.garmeren.android.httpproxy.callback;

import com.garmeren.android.model.Comment;

import java.util.List;

/**
 * Receives a list of comments; the list is null after a network failure.
 */
public class CommentListCallback extends BaseCallback {
    /**
     * Does nothing unless overridden; null means failure, not an empty list.
     */
    public void callback(List<Comment> comments) {

    }
}
