/*
 * Base for the bottom bars of bot rooms. getHelper picks the YouTube, translation or AMA subclass
 * from the room's SubType and calls initView on it before returning. Any other subtype yields
 * null, so callers must check the result.
 */
package com.garmeren.android.fragments.helper;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.LinearLayout;

import com.garmeren.android.model.Like;

public abstract class RoomBotBarHelper {
    protected View mContentView;
    protected FragmentActivity mActivity;
    protected Like mRoom;
    protected LinearLayout mContainerLayout;

    public static RoomBotBarHelper getHelper(FragmentActivity activity, View view, Like room) {
        RoomBotBarHelper botBarHelper = null;
        if (room.SubType.intValue() == Like.SUBTYPE_YOUTUBE) {
            botBarHelper = new YoutubeBotBarHelper(activity, view, room);
        } else if (room.SubType.intValue() == Like.SUBTYPE_TRANSLATION) {
            botBarHelper = new TranslationBotBarHelper(activity, view, room);
        } else if (room.SubType.intValue() == Like.SUBTYPE_AMA) {
            botBarHelper = new AMABotBarHelper(activity, view, room);
        }

        // initView runs only on a helper that was created, so a returned helper is always
        // initialised.
        if (botBarHelper != null) {
            botBarHelper.initView();
        }
        return botBarHelper;
    }

    protected abstract void initView();

    public abstract String getTags();
}
