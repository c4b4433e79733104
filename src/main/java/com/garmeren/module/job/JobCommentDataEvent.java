package com.garmeren.module.job;

import com.garmeren.android.model.Comment;

import java.util.List;

/**
 * Carries the comments of a job entry.
 */
public class JobCommentDataEvent {
    /**
     * Holds the caller's list itself, so later changes to that list show here.
     */
    public List<Comment> comments;

    public JobCommentDataEvent(List<Comment> comments) {
        this.comments = comments;
    }
}
