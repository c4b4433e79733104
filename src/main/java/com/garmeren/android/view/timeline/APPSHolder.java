/*
 * Binds one Chat to a timeline row for an app entry. The row shows an optional image loaded with
 * Picasso from a signed file URL, plus the title, the content text and an "appType" extra. Tapping
 * anywhere on the row opens the item screen. The click listener reads the chat field at click
 * time, so it always follows the most recently bound chat.
 */
package com.garmeren.android.view.timeline;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

public class APPSHolder extends BaseViewHolder<Chat> {
    private ImageView appImageview;
    private TextView appTitleTextView;
    private TextView appInfoTextView;
    private TextView appType;
    private Chat chat;

    public APPSHolder(View itemView) {
        super(itemView);
        appImageview = (ImageView) itemView.findViewById(R.id.imageview_chat_apps);
        appTitleTextView = (TextView) itemView.findViewById(R.id.text_apps_title);
        appInfoTextView = (TextView) itemView.findViewById(R.id.text_apps_info);
        appType =  (TextView)itemView.findViewById(R.id.text_apps_type);
    }

    @Override
    public void bindData(Chat data) {
        chat = data;

        if (chat != null) {
            // Picasso is asked to load only when FileUrl is non-empty; otherwise the image view
            // keeps whatever it already showed.
            if(chat.FileUrl != null && chat.FileUrl.length() > 0) {
                Picasso.with(appImageview.getContext()).load(TransferMgr.signUrl(chat.FileUrl)).into(appImageview);
            }
            appTitleTextView.setText(chat.getTitle());
            appInfoTextView.setText(chat.getContent());
            // A missing appType extra becomes an empty string, so the label is cleared instead of
            // keeping earlier text.
            appType.setText(chat.getExtraInfo("appType") == null ? "" : chat.getExtraInfo("appType"));

            // apps 跳转
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ItemActivity.goActivity(mActivity, chat.getFollowingId(), chat.ID);
                }
            });
        }

    }

    @Override
    public void setTileWidth(int tileWidth) { }
}
