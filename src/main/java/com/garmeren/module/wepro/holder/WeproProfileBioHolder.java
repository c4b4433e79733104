/*
 * Shows a chat item's message text beside a gray edit icon, and tapping the icon opens
 * ChangeItemActivity for that item's following id, id and photo id. bindData stores the item that
 * the click listener later reads, and it hides the icon when the item's account differs from the
 * configured account.
 */
package com.garmeren.module.wepro.holder;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.ChangeItemActivity;
import com.garmeren.android.model.Chat;
import com.garmeren.android.widget.BaseViewHolder;

public class WeproProfileBioHolder extends BaseViewHolder<Chat> {
    public TextView contentView;
    private Chat mItem;
    private ImageView ivChange;
    private TextView tvMessage;

    public WeproProfileBioHolder(final View itemView) {
        super(itemView);
        ivChange = (ImageView) itemView.findViewById(R.id.iv_write_icon);
        tvMessage = itemView.findViewById(R.id.tv_message);
        ivChange.setColorFilter(Color.GRAY);
        // The listener reads mItem at tap time, not at creation, so it acts on whichever item was
        // bound last and relies on bindData having run first.
        ivChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChangeItemActivity.newInstance(mActivity,mItem.getFollowingId(),mItem.getId(),mItem.PhotoID);
            }
        });
    }

    @Override
    public void bindData(final Chat data) {
        this.mItem = data;
        if(mItem.getAccountId() != AppConfiguration.get().ACCOUNT_ID.longValue()){
            ivChange.setVisibility(View.GONE);
        }
        tvMessage.setText(mItem.Message);
    }

    @Override
    public void setTileWidth(int width) {
    }
}
