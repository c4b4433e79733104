package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Intent;

import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;

/**
 * The channel chooser over the user's group rooms: same extras, "ids" holding room ids.
 */
public class SelectGroupActivity extends SelectEventActivity {

    public static void pickGroup(Activity activity, int requestCode, String noneLabel) {
        activity.startActivityForResult(new Intent(activity, SelectGroupActivity.class).putExtra("none", noneLabel), requestCode);
    }

    @Override
    protected void load() {
        EventProxy.getInstance().command(Event.EVENT_CHAT, ":", null, null, true, new CommandCallback() {
            @Override
            public void callback() {
                show(likes);
            }
        });
    }

    @Override
    protected boolean accept(Entry entry) {
        int type = ((Like) entry).Type;
        return type == Like.TYPE_GROUP_ALERT_OFF || type == Like.TYPE_GROUP_ALERT_ON;
    }
}
