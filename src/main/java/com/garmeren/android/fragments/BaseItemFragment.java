package com.garmeren.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garmeren.android.model.Entry;
import com.garmeren.android.widget.BaseViewHolder;

/**
 * Base of the pages ItemActivity shows for one item. The subclass's factory sets mItem; the head
 * and action bar holders are kept when the list creates them, so lifecycle calls can reach them.
 */
public abstract class BaseItemFragment extends Fragment {
    /**
     * Set by the subclass factory. It is null on a page built any other way.
     */
    protected Entry mItem;
    /**
     * Both holders stay null until the list creates them, so lifecycle calls must check for null.
     */
    protected BaseViewHolder headViewholder;
    protected BaseViewHolder actionViewholder;
    protected Bundle savedInstanceState;
    protected int tileWidth;

    /**
     * Called by the host when the action bar's like button is tapped. Pages that can be liked
     * send the like; the others ignore it.
     */
    public void likeItem() {
    }
}
