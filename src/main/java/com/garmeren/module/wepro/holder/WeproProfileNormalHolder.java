/*
 * Binds a Chat item as a plain profile card showing the title, the message text and a header icon
 * chosen by the item's PhotoID. The edit icon opens ChangeItemActivity with the bound item's ids
 * and PhotoID. It is hidden when the item's account differs from the configured account id.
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

public class WeproProfileNormalHolder extends BaseViewHolder<Chat> {

    public TextView contentView;
    private ImageView ivHeadIcon;
    private ImageView ivAdd;
    private TextView tvTitle;
    private TextView tvMessage;
    /**
     * Last item passed to bindData, read by the edit click listener at click time.
     */
    private Chat mItem;

    public WeproProfileNormalHolder(View itemView) {
        super(itemView);
        ivAdd = (ImageView) itemView.findViewById(R.id.iv_edit);
        ivHeadIcon = (ImageView) itemView.findViewById(R.id.iv_head_icon);
        tvTitle = (TextView) itemView.findViewById(R.id.tv_title);
        tvMessage = (TextView) itemView.findViewById(R.id.tv_message);

        ivAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChangeItemActivity.newInstance(mActivity, mItem.getFollowingId(), mItem.getId(), mItem.PhotoID);
            }
        });
    }

    @Override
    public void bindData(Chat data) {
        mItem = data;
        tvTitle.setText(mItem.getTitle());
        tvMessage.setText(mItem.Message);
        // Only the hiding case is handled here; the icon is hidden for items owned by another
        // account.
        if (mItem.getAccountId().intValue() != AppConfiguration.get().ACCOUNT_ID) {
            ivAdd.setVisibility(View.GONE);
        }
        // PhotoID values 3 to 8 each select their own header icon, and any other value falls back
        // to the same icon as 3; for 4 and 5 the edit icon also gets the line drawable tinted
        // gray.
        if (mItem.PhotoID == 3) {
            //look for
            ivHeadIcon.setImageResource(R.mipmap.look_icon);
        } else if (mItem.PhotoID == 4) {
            //where to meet
            ivAdd.setImageResource(R.mipmap.draw_line);
            ivAdd.setColorFilter(Color.GRAY);
            ivHeadIcon.setImageResource(R.mipmap.meet_icon);
        } else if (mItem.PhotoID == 5) {
            ivAdd.setImageResource(R.mipmap.draw_line);
            ivAdd.setColorFilter(Color.GRAY);
            ivHeadIcon.setImageResource(R.mipmap.industry_icon);
        } else if (mItem.PhotoID == 6) {
            ivHeadIcon.setImageResource(R.mipmap.organizations_icon);
        } else if (mItem.PhotoID == 7) {
            ivHeadIcon.setImageResource(R.mipmap.education_icon);
        } else if (mItem.PhotoID == 8) {
            ivHeadIcon.setImageResource(R.mipmap.link_icon);
        } else {
            ivHeadIcon.setImageResource(R.mipmap.look_icon);
        }
    }

    @Override
    public void setTileWidth(int round) {

    }
}
