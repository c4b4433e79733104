/*
 * Room bottom bar for translation that keeps a Like as its room, does no view setup in initView
 * and reports a fixed English target through getTags.
 */
package com.garmeren.android.fragments.helper;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.garmeren.android.model.Like;

public class TranslationBotBarHelper extends RoomBotBarHelper {

    public TranslationBotBarHelper(FragmentActivity activity, View root, Like like) {
        mActivity = activity;
        mContentView = root;
        mRoom = like;
    }

    @Override
    protected void initView(){

    }

    @Override
    public String getTags() {
        return "&target=en";
    }
}
