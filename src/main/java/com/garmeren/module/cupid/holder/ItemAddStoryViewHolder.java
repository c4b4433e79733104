/*
 * Holds the add-story tile: a gray-tinted add icon that, when tapped, opens StoryActivity for the
 * following ID of the Chat last passed to bindData, so bindData must run before the icon is
 * tapped.
 */
package com.garmeren.module.cupid.holder;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import com.garmeren.android.R;
import com.garmeren.android.activities.StoryActivity;
import com.garmeren.android.model.Chat;
import com.garmeren.android.widget.BaseViewHolder;

public class ItemAddStoryViewHolder extends BaseViewHolder<Chat> {
    private Chat mItem;
    private final ImageView ivAdd;

    public ItemAddStoryViewHolder(View itemView) {
        super(itemView);

        ivAdd = (ImageView) itemView.findViewById(R.id.iv_add);
        ivAdd.setColorFilter(Color.GRAY);
        ivAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StoryActivity.go(mActivity, mItem.getFollowingId());
            }
        });
    }

    @Override
    public void bindData(Chat data) {
        mItem = data;
    }

    @Override
    public void setTileWidth(int w) {

    }
}
