package com.garmeren.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.widget.BaseViewHolder;
import com.google.gson.Gson;

/**
 * Base of the pages ItemActivity shows for one item. The subclass's factory sets mItem, and the
 * saved state keeps it (as the Chat ItemActivity passes) for a copy the system recreates; the head
 * and action bar holders are kept when the list creates them, so lifecycle calls can reach them.
 */
public abstract class BaseItemFragment extends Fragment {
    protected Entry mItem;
    protected BaseViewHolder headViewholder;
    protected BaseViewHolder actionViewholder;
    protected Bundle savedInstanceState;
    protected int tileWidth;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mItem == null && savedInstanceState != null && savedInstanceState.containsKey("item")) {
            mItem = new Gson().fromJson(savedInstanceState.getString("item"), Chat.class);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mItem != null) {
            outState.putString("item", new Gson().toJson(mItem));
        }
    }

    /**
     * Called by the host when the action bar's like button is tapped. Pages that can be liked
     * send the like; the others ignore it.
     */
    public void likeItem() {
    }
}
