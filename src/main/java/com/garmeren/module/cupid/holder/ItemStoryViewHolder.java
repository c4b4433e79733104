/*
 * Shows one story tile. Its image is loaded from a signed form of the chat's FileUrl and
 * center-cropped to the size Util.resize derives from the image view's layout width and height.
 * The chat's title goes into the text view, and tapping the tile starts AutoPlayActivity with a
 * one-element array holding this chat's ID.
 */
package com.garmeren.module.cupid.holder;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.AutoPlayActivity;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ItemStoryViewHolder extends BaseViewHolder<Chat> {
    private final ImageView iv;
    private final TextView tv;
    private Chat mItem;
    private final List<Chat> mList;

    public ItemStoryViewHolder(View itemView, List<Chat> datas) {
        super(itemView);
        this.mList = datas;
        iv = (ImageView) itemView.findViewById(R.id.image_view);
        tv = (TextView) itemView.findViewById(R.id.text_view);
    }

    @Override
    public void bindData(Chat data) {
        mItem = data;
        // With an empty FileUrl no load starts, and the image view keeps what it showed before.
        if (!TextUtils.isEmpty(mItem.FileUrl)) {
            String signUrl = TransferMgr.signUrl(mItem.FileUrl);
            int[] newSize = Util.resize(iv.getLayoutParams().width, iv.getLayoutParams().height);
            Picasso.with(mActivity).load(signUrl).centerCrop().resize(newSize[0], newSize[1]).into(iv, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError() {

                }
            });
        }
        tv.setText(mItem.Title);
        // The listener reads mItem when clicked, so it plays the chat bound last.
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                long[] chatIds = new long[]{mItem.ID};
                AutoPlayActivity.goPlay(mActivity, chatIds);
            }
        };
        itemView.setOnClickListener(listener);

    }

    @Override
    public void setTileWidth(int w) {

    }
}
