/*
 * Defines the common lifecycle for card-based page holders, plus a factory that picks a concrete
 * holder from an integer type. Callers get a holder from createHolder, bind an entry to it, then
 * drive it with start, pause and release, placing the CardView from getView in their layout.
 */
package com.garmeren.android.widget;

import android.app.Activity;
import android.support.v7.widget.CardView;
import android.view.ViewGroup;

import com.garmeren.android.model.Entry;
import com.garmeren.android.view.timeline.EventNormalPageHolder;
import com.garmeren.module.fund.holder.ChatMediaPageHolder;
import com.garmeren.module.fund.holder.FundPageHolder;

public abstract class BasePageHolder<T extends Entry> {
    public static final int TYPE_EVENT_NORMAL = 0;
    public static final int TYPE_EVENT_FUND = 1;
    public static final int TYPE_CHAT_MEDIA = 2;

    protected Long mChannelId;
    protected Activity mActivity;
    protected ViewGroup mContainer;

    /**
     * Maps each type constant to its holder and hands each one the same activity, parent and
     * channel id; any other value falls out of the switch and gets null.
     */
    public static BasePageHolder createHolder(int type, Activity activity, ViewGroup parent, Long channelId) {
        switch (type) {
            case TYPE_EVENT_FUND:
                return new FundPageHolder(activity, parent, channelId);
            case TYPE_CHAT_MEDIA:
                return new ChatMediaPageHolder(activity, parent, channelId);
            case TYPE_EVENT_NORMAL:
                return new EventNormalPageHolder(activity, parent, channelId);
        }
        return null;
    }

    public abstract CardView getView();
    public abstract void bind(final T t, int size, int type);
    public abstract void start();
    public abstract void pause();
    public abstract void release();
}
