package com.garmeren.android.events;

/**
 * Tells the broadcast UI that a call request was cancelled, so it sends the cancel comment.
 */
public class CallCancelCommentEvent {
}
