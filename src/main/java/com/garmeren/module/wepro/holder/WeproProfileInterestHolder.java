/*
 * Turns a chat item's message into a row of hashtag chips inside a FlowLayout. For an item owned
 * by the configured account, it also appends an add button that opens ChangeItemActivity for that
 * item. Each bindData call clears the layout and inflates fresh views for the current item.
 */
package com.garmeren.module.wepro.holder;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.ChangeItemActivity;
import com.garmeren.android.model.Chat;
import com.garmeren.android.view.FlowLayout;
import com.garmeren.android.widget.BaseViewHolder;

public class WeproProfileInterestHolder extends BaseViewHolder<Chat> {
    private FlowLayout flowLayout;
    private Chat mItem;

    public WeproProfileInterestHolder(final View itemView) {
        super(itemView);
        flowLayout = itemView.findViewById(R.id.flow_layout);

    }

    @Override
    public void bindData(final Chat data) {
        this.mItem = data;
        // Clearing first stops chips from an earlier bound item from piling up when the holder is
        // recycled.
        flowLayout.removeAllViews();
        if (!TextUtils.isEmpty(mItem.Message)) {
            // Splitting on '#' gives an empty first piece for text that starts with '#', and the
            // check below skips it. For example, "#music#art" splits into "", "music" and "art",
            // which yields the chips "#music" and "#art".
            String[] split = mItem.Message.split("#");
            for (int i = 0; i < split.length; i++) {
                if (!TextUtils.isEmpty(split[i])) {
                    View view = LayoutInflater.from(mActivity).inflate(R.layout.flowlayout_item, null);
                    TextView tvItemTitle = view.findViewById(R.id.tv_item_title);
                    tvItemTitle.setText("#" + split[i]);
                    // The view was inflated without a parent, so its layout params and margins are
                    // set here before it is added.
                    FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.rightMargin = 10;
                    params.topMargin = 10;
                    view.setLayoutParams(params);
                    flowLayout.addView(view);
                }
            }
        }
        // The add button is placed after all chips, and only when the item's account id matches
        // the configured one.
        if (mItem.getAccountId() == AppConfiguration.get().ACCOUNT_ID.longValue()) {
            View view = LayoutInflater.from(mActivity).inflate(R.layout.flowlayout_add_layout, null);
            ImageView ivAddInterest = view.findViewById(R.id.iv_add_interest);
            ivAddInterest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChangeItemActivity.newInstance(mActivity, mItem.getFollowingId(), mItem.getId(), mItem.PhotoID);
                }
            });
            FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.rightMargin = 20;
            params.topMargin = 18;
            view.setLayoutParams(params);
            flowLayout.addView(view);
        }
    }

    @Override
    public void setTileWidth(int width) {
    }
}
