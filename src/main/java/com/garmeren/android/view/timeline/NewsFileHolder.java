/*
 * Binds a Chat to a row showing a square cover image, the author name, how long ago the chat
 * changed, and its title. setTileWidth stores the width and sizes the mask, cover and row to a
 * third of it. bindData reads that stored width to pick the cover's decode size, so the width must
 * be set before binding for the square decode to apply. A row click either hands the chat back to
 * a selecting caller through SelectItemEvent and closes the activity, or goes through the base
 * class's setOnMultiClick handling.
 */
package com.garmeren.android.view.timeline;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.events.SelectItemEvent;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.timeline.animation.ImageScaleAnimation;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

public class NewsFileHolder extends BaseViewHolder<Chat> {
    private static final String TAG = "ChatPeriscopeHolder";
    private int tileWidth;
    public Chat chat;
    public Event event;
    public View maskView;
    public ImageView coverView;
    public ImageView moreView;
    public TextView nameView;
    public TextView timeView;
    public TextView titleView;

    public NewsFileHolder(View itemView) {
        super(itemView);

        maskView = itemView.findViewById(R.id.mask_view);
        nameView = (TextView) itemView.findViewById(R.id.user_name_view);
        timeView = (TextView) itemView.findViewById(R.id.time_view);
        coverView = (ImageView) itemView.findViewById(R.id.cover_image_view);
        titleView = (TextView) itemView.findViewById(R.id.title_view);
        moreView = (ImageView) itemView.findViewById(R.id.more_view);
    }

    @Override
    public void bindData(final Chat data) {
        chat = data;

        Util.getShortName(chat.m_FirstName, chat.m_LastName);

        // A null or empty FileUrl goes straight to the shadow placeholder, with no request made.
        if (chat.FileUrl != null && chat.FileUrl.length() > 0) {
            String url = TransferMgr.signUrl(chat.FileUrl);
            // A positive tileWidth makes the decode the cover's square, a third of it; otherwise
            // the layout size is used. Before any layout pass those sizes may be MATCH_PARENT or
            // WRAP_CONTENT constants, which are negative.
            int sampleWidth = tileWidth > 0 ? tileWidth / 3 : coverView.getLayoutParams().width;
            int sampleHeight = tileWidth > 0 ? tileWidth / 3 : coverView.getLayoutParams().height;
            // Util.resize turns the sample size into the target decode size. centerCrop then fills
            // that size by cropping the excess rather than stretching.
            int[] newSize = Util.resize(sampleWidth, sampleHeight);
            Picasso.with(coverView.getContext()).load(url).resize(newSize[0], newSize[1]).centerCrop().into(coverView, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    // A successful load plays the scale animation on the cover. A failed load
                    // falls back to the same shadow image used when there is no URL.
                    new ImageScaleAnimation(coverView).start();
                }

                @Override
                public void onError() {
                    coverView.setImageResource(R.mipmap.shadow);
                }
            });
        } else {
            coverView.setImageResource(R.mipmap.shadow);

        }

        nameView.setText(chat.getAccountName());
        // The text is built as an opening parenthesis, the relative time from ModifyTime, the
        // localized ago string and a closing parenthesis.
        timeView.setText("(" + DateUtil.getDateTimeAgo(timeView.getContext(), chat.ModifyTime) + timeView.getContext().getResources().getString(R.string.ago) + ")");
        titleView.setText(chat.Title);
        // In select mode, a click posts the chat and finishes the activity, handing the choice
        // back to whoever listens. Otherwise the base class's setOnMultiClick takes over the row.
        if (isSelectFunction()){
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getBus().post(new SelectItemEvent(chat));
                    mActivity.finish();
                }
            });
        }else{
            setOnMultiClick(itemView);
        }

        // This block is skipped when the layout has no more_view. When present, it opens the item
        // screen for this chat.
        if (moreView != null) {
            moreView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ItemActivity.goActivity(moreView.getContext(), channel.ID, chat.ID);
                }
            });
        }
    }

    @Override
    public void setTileWidth(int width) {
        // Each dimension is a third of the width: 900 gives 300 px mask and cover squares and a
        // 300 px row. The layout params are changed in place on the existing objects.
        tileWidth = width;
        maskView.getLayoutParams().width = tileWidth / 3;
        maskView.getLayoutParams().height = tileWidth / 3;
        coverView.getLayoutParams().width = tileWidth / 3;
        coverView.getLayoutParams().height = tileWidth / 3;
        itemView.getLayoutParams().height = tileWidth / 3;
    }

    @Override
    public void onSingleClicked() {
        // A single click hands this chat to forChat, and a double click below calls forChatList.
        forChat(chat);
    }

    @Override
    public void onDoubleClicked() {
        forChatList();
    }


}
