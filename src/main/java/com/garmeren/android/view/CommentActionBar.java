/*
 * Base for the comment input bar of a chat. It holds the activity, event, chat and callback its
 * subclasses share, and at construction it records the screen height and a third of it in
 * keyHeight. The static factory picks the concrete bar from the event and the hosting activity and
 * calls initView before returning it, so contentView is ready for getView and setVisible.
 * Subclasses build the view in initView and respond to outer layout shifts in outLayoutChanged.
 */
package com.garmeren.android.view;

import android.app.Activity;
import android.view.View;

import com.garmeren.android.activities.HLSRecorderActivity;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.view.impl.DonateCommentActionBar;
import com.garmeren.android.view.impl.NormalCommentActionBar;

public abstract class CommentActionBar {
    public static final int ACTION_CAMERA = 0;
    public static final int ACTION_ALBUM = 1;
    public static final int ACTION_GIFT = 2;
    public static final int ACTION_EMOJI = 3;
    public static final int ACTION_TEXT = 4;
    public static final int ACTION_BLANK = 5;
    public static final int ACTION_DONATE = 6;

    protected View contentView;
    protected Activity mActivity;
    protected Event mEvent;
    protected Chat mChat;
    protected ActionCallback mCallback;
    protected int screenHeight = 0;
    protected int keyHeight = 0;

    public CommentActionBar(Activity act, Event e, Chat chat, ActionCallback call) {
        mActivity = act;
        mEvent = e;
        mChat = chat;
        mCallback = call;

        screenHeight = SystemUtil.getScreenHeight(mActivity);
        // A third of the screen height by integer division; for example, 1920 px gives 640.
        keyHeight = screenHeight / 3;
    }

    public View getView() {
        return contentView;
    }

    /**
     * Relies on the contentView that initView sets. An instance built directly through a subclass
     * constructor needs initView called first.
     */
    public void setVisible(int visibility) {
        contentView.setVisibility(visibility);
    }

    public static CommentActionBar factory(Activity activity, Event e, Chat c, ActionCallback callback) {
        CommentActionBar actionBar;
        // Events whose StartUp equals STARTUP_FUND get the donate bar, except inside
        // HLSRecorderActivity, which gets the normal bar. A null event also gets the normal bar.
        // When e is non-null its StartUp must be non-null, because it is unboxed here.
        if (e != null && e.StartUp.intValue() == Event.STARTUP_FUND) {
            if (activity instanceof HLSRecorderActivity) {
                actionBar = new NormalCommentActionBar(activity, e, c, callback);
            } else {
                actionBar = new DonateCommentActionBar(activity, e, c, callback);
            }
        } else {
            actionBar = new NormalCommentActionBar(activity, e, c, callback);
        }
        // The bar is initialized here, so callers of factory receive a bar whose view is already
        // built.
        actionBar.initView();
        return actionBar;
    }

    public abstract void initView();

    public abstract void outLayoutChanged(int deltaY, int deltaX);

    public interface ActionCallback {
        void callback(int key, int b, String s);
    }
}
