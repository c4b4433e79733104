/*
 * Stands in as a broadcast UI with no content. It inflates an empty layout and lets the base class
 * configView set it up. Every other hook is a no-op or a pass-through, and the shown-comment list
 * is always empty.
 */
package com.garmeren.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;

import java.util.ArrayList;
import java.util.List;

public class EmptyBroadcastUIFragment extends AbstractBroadcastUIFragment{
    private static final String TAG = "EmptyBroadcastUIFragment";

    private View contentView;

    public static EmptyBroadcastUIFragment newInstance() {
        return new EmptyBroadcastUIFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_broadcast_empty_ui, container, false);
        configView(contentView);
        return contentView;
    }

    @Override
    public void refreshData(Chat currentChat, List<Comment> commentList) {
        // Passes straight to the base class, with nothing added here.
        super.refreshData(currentChat, commentList);
    }

    /**
     * Live counts are ignored, since this UI has nothing to display them.
     */
    @Override
    public void updateLiveCount(int newNum) {

    }

    @Override
    public void setParams(boolean extra, boolean host, int selectedType, int screenType) {

    }

    @Override
    public List<Comment> getShownCommentList() {
        // A new list on every call, so changing it affects nothing here.
        return new ArrayList<Comment>();
    }

    @Override
    public void refreshTime(int mute, int interval) {
    }

    @Override
    public void afterSendComment(Comment cm) {

    }

    @Override
    public void clearForSwitch() {

    }
}
