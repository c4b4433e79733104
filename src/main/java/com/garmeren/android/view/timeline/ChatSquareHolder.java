/*
 * Fills a square grid tile with a chat's thumbnail, its title and a duration label. setTileWidth
 * makes both the whole tile and the icon square at the given width, and bindData later uses that
 * width to size the Picasso request. Unlike ChatSimpleHolder, the click listener is installed
 * again on every bind, so select mode is checked each time a chat is bound.
 */
package com.garmeren.android.view.timeline;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.SelectItemEvent;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.timeline.animation.ImageScaleAnimation;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class ChatSquareHolder extends BaseViewHolder<Chat> {
    public TextView durationView;
    public TextView nameView;
    public View actionLayout;
    public ImageView themeView;
    /**
     * Read by the click listeners when they fire, so they always act on the current chat.
     */
    public Chat chat;
    private int width;

    public ChatSquareHolder(View view) {
        super(view);
        actionLayout = view.findViewById(R.id.action_layout);
        nameView = (TextView) view.findViewById(R.id.text);
        durationView = (TextView) view.findViewById(R.id.time);
        themeView = (ImageView) view.findViewById(R.id.icon);
    }

    @Override
    public void bindData(Chat chat) {
        this.chat = chat;
        if (this.chat.FileUrl != null && this.chat.FileUrl.length() > 0) {
            int[] newSize = Util.resize(this.width, this.width);
            Picasso.with(themeView.getContext())
                    .load(TransferMgr.signUrl(this.chat.FileUrl))
                    .resize(newSize[0], newSize[1])
                    .centerCrop()
                    .into(themeView, new Callback() {
                        @Override
                        public void onSuccess() {
                            new ImageScaleAnimation(themeView).start();
                        }

                        @Override
                        public void onError() {
                        }
                    });
        } else {
            // Cancelling the pending load matters for recycled tiles. Without it, a slow image for
            // the previously bound chat could arrive after the white fill and overwrite it.
            Picasso.with(themeView.getContext()).cancelRequest(themeView);
            themeView.setImageDrawable(new ColorDrawable(Color.WHITE));
        }
        nameView.setText(this.chat.Title);
        // PhotoID is scaled as (PhotoID + 1) * 10. For example, PhotoID 0 passes 10 and PhotoID 5
        // passes 60, so the label never receives zero for non-negative ids.
        durationView.setText(DateUtil.getDurationTime((this.chat.PhotoID + 1) * 10));
        // Re-evaluated on every bind. The anonymous listener reads the chat field at click time
        // rather than capturing the parameter.
        if (isSelectFunction()) {
            themeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    EventBus.getBus().post(new SelectItemEvent(chat));
                    mActivity.finish();
                }
            });
        } else {
            setOnMultiClick(themeView);
        }
        actionLayout.setVisibility(this.chat.hasExtraInfo("file") ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setTileWidth(int maxWidth) {
        this.width = maxWidth;
        // Unlike ChatSimpleHolder, the whole itemView is also forced square here, not just the
        // icon.
        itemView.getLayoutParams().width = this.width;
        itemView.getLayoutParams().height = this.width;
        themeView.getLayoutParams().width = this.width;
        themeView.getLayoutParams().height = this.width;
    }

    @Override
    public void onSingleClicked() {
        forChat(this.chat);
    }

    @Override
    public void onDoubleClicked() {
        forChatList();
    }
}
