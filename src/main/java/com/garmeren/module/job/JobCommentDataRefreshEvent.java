package com.garmeren.module.job;

import com.garmeren.android.model.Comment;

/**
 * add is true to insert the comment into the job's list and false to remove it.
 */
public class JobCommentDataRefreshEvent {
    public final Comment comment;
    /**
     * Final, so one event always stands for one add or one removal.
     */
    public final boolean add;

    public JobCommentDataRefreshEvent(Comment comment, boolean add) {
        this.comment = comment;
        this.add = add;
    }
}
