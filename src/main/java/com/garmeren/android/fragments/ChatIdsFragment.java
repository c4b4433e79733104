package com.garmeren.android.fragments;

/**
 * A page that lists chats and hands out the ids of those it shows, for auto-play.
 */
public interface ChatIdsFragment {
    long[] getChatDataIds();
}
