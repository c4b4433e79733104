/*
 * Reuses the full chat tile as a broadcast header, hiding its separator and more view and fixing
 * the tile width at construction; binding is left entirely to ChatFullHolder.
 */
package com.garmeren.android.view.item;

import android.view.View;

import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.view.timeline.ChatFullHolder;

public class ItemBroadcastHeadViewHolder extends ChatFullHolder {

    public ItemBroadcastHeadViewHolder(View itemView, int tileWidth) {
        super(itemView);
        itemView.findViewById(R.id.separator).setVisibility(View.GONE);
        itemView.findViewById(R.id.more_view).setVisibility(View.GONE);
        setTileWidth(tileWidth);
    }

    @Override
    public void bindData(Chat data) {
        super.bindData(data);
    }
}
