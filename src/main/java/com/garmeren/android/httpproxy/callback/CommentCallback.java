package com.garmeren.android.httpproxy.callback;

import com.garmeren.android.model.Comment;

/**
 * Receives the comment a request returned, or null when it failed.
 */
public class CommentCallback extends BaseCallback {
    /**
     * Does nothing unless overridden; a null comment means the request failed.
     */
    public void callback(Comment comment) {

    }
}
