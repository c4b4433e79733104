/*
 * Base for the spectator feeds of a poker room: it holds the context, the room and a DataCallback,
 * and subclasses implement init, load and destroy to pass parsed commands to that callback,
 * through onLoad or onReceive.
 */
package com.garmeren.android.poker.core.watch;

import android.content.Context;

import com.garmeren.android.model.Like;
import com.garmeren.android.poker.core.command.BaseCommand;

public abstract class WatchReceiver {

    public interface DataCallback {
        void onLoad(BaseCommand baseCommand);
        void onReceive(BaseCommand baseCommand);
    }

    public WatchReceiver(Context context, Like room) {
        this.context = context;
        this.room = room;
    }
    protected DataCallback mCallback;

    protected Context context;

    protected Like room;

    public void setCallback(DataCallback callback) {
        mCallback = callback;
    }

    public abstract void init();

    public abstract void load(int lastPhotoId);

    public abstract void destroy();

}
