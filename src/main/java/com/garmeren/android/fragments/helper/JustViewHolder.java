/*
 * Wraps an item view without binding: bindData and setTileWidth do nothing, so the view shows as
 * inflated.
 */
package com.garmeren.android.fragments.helper;

import android.view.View;

import com.garmeren.android.model.Entry;
import com.garmeren.android.widget.BaseViewHolder;

public class JustViewHolder extends BaseViewHolder<Entry> {

    public JustViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bindData(Entry data) {

    }

    @Override
    public void setTileWidth(int w) {

    }
}
