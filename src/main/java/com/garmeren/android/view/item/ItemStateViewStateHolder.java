/*
 * Placeholder row holder whose bind and tile-width hooks do nothing, so the row keeps its layout
 * exactly as inflated.
 */
package com.garmeren.android.view.item;

import android.view.View;

import com.garmeren.android.model.Entry;
import com.garmeren.android.widget.BaseViewHolder;

public class ItemStateViewStateHolder  extends BaseViewHolder<Entry> {

    public ItemStateViewStateHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bindData(Entry data) {

    }

    @Override
    public void setTileWidth(int w) {

    }
}
