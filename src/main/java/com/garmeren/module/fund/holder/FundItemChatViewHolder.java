/*
 * Shows one update posted to a fundraiser: its time, optional text and optional image. Tapping the
 * image opens it full size, or opens the linked video when the chat has a PageUrl.
 */
package com.garmeren.module.fund.holder;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

public class FundItemChatViewHolder extends BaseViewHolder<Chat> {
    private View lineView;
    private TextView timeView;
    private TextView descView;
    private ImageView imageView;

    /**
     * Set by bindData and read by the image click listener.
     */
    private Chat chat;

    public FundItemChatViewHolder(View itemView) {
        super(itemView);
        lineView = itemView.findViewById(R.id.line_view);
        timeView = itemView.findViewById(R.id.time_view);
        descView = itemView.findViewById(R.id.desc_view);
        imageView = itemView.findViewById(R.id.image_view);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // FileUrl acts as the tap target's thumbnail. With no PageUrl the thumbnail itself
                // opens as a large image, and otherwise the PageUrl opens in the video viewer.
                if (chat.FileUrl != null) {
                    if (TextUtils.isEmpty(chat.PageUrl)) {
                        ContainerActivity.go(mActivity, ContainerActivity.TYPE_LARGE_IMAGE, TransferMgr.signUrl(chat.FileUrl));
                    } else {
                        ContainerActivity.go(mActivity, ContainerActivity.TYPE_VIDEO, TransferMgr.signUrl(chat.PageUrl));
                    }
                }
            }
        });
    }

    @Override
    public void bindData(Chat data) {
        this.chat = data;
        // Uses the HH 24-hour format, like the header.
        timeView.setText(DateUtil.formatTime(chat.ModifyTime, "yyyy-MM-dd HH:mm"));
        // Empty text hides the description view instead of leaving a blank gap.
        if (!TextUtils.isEmpty(chat.Message)) {
            descView.setText(chat.Message);
            descView.setVisibility(View.VISIBLE);
        } else {
            descView.setVisibility(View.GONE);
        }


        if (!TextUtils.isEmpty(chat.FileUrl)) {
            imageView.setVisibility(View.VISIBLE);
            // The resize target is the image's layout width and height, so both must be fixed
            // sizes in the layout.
            Picasso.with(mActivity).load(TransferMgr.signUrl(chat.FileUrl)).resize(imageView.getLayoutParams().width, imageView.getLayoutParams().height)
                    .centerCrop().into(imageView);
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setTileWidth(int w) {

    }
}
