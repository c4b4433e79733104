/*
 * Fills a square chat tile with a thumbnail, the title, a live or replay badge and a line of views
 * and age. The holder is built once and then rebound to many chats. bindData uses the width that
 * setTileWidth stores, and that width stays 0 until setTileWidth has run. The thumbnail comes from
 * the signed FileUrl through Picasso; when there is no FileUrl, FaceLoader draws it from the
 * account id and the name initials. Taps on the icon either post a SelectItemEvent and close the
 * activity, or go through the base class's multi-click handling to onSingleClicked and
 * onDoubleClicked.
 */
package com.garmeren.android.view.timeline;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.ApplicationContext;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.SelectItemEvent;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.timeline.animation.ImageScaleAnimation;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class ChatSimpleHolder extends BaseViewHolder<Chat> {
    public TextView titleView;
    public View actionLayout;
    public TextView infoView;
    public TextView statusView;
    public ImageView themeView;
    /**
     * Last bound chat. The click listener made in the constructor reads this field when it fires,
     * so it always acts on the chat bound at that moment.
     */
    public Chat chat;
    private int width;

    public ChatSimpleHolder(View view) {
        super(view);
        actionLayout = view.findViewById(R.id.action_layout);
        titleView = (TextView) view.findViewById(R.id.title);
        statusView = (TextView) view.findViewById(R.id.status);
        infoView = (TextView) view.findViewById(R.id.info);
        themeView = (ImageView) view.findViewById(R.id.icon);
        // Select mode is checked once, here. A holder that is later rebound keeps whichever
        // listener it got at construction.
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
    }

    @Override
    public void bindData(Chat chat) {
        this.chat = chat;
        // a live playlist untouched for five minutes is switched to its event playlist
        if (this.chat.PageUrl != null && this.chat.PageUrl.endsWith("-.m3u8") && (System.currentTimeMillis() - this.chat.ModifyTime) > Constant.FIVE_MINUTES) {
            // Worked example: ".../abc-.m3u8" becomes ".../abc-event.m3u8". The change is written
            // into the Chat object itself, so every later reader of PageUrl sees the event URL.
            this.chat.PageUrl = this.chat.PageUrl.replaceAll("-.m3u8", "-event.m3u8");
        }
        if (this.chat.FileUrl != null && this.chat.FileUrl.length() > 0) {
            // Asks for a square image sized from the tile width. centerCrop fills the square and
            // trims whichever side is longer.
            int[] newSize = Util.resize(this.width, this.width);
            Picasso.with(themeView.getContext())
                    .load(TransferMgr.signUrl(this.chat.FileUrl))
                    .resize(newSize[0], newSize[1])
                    .centerCrop()
                    .into(themeView, new Callback() {
                        @Override
                        public void onSuccess() {
                            // The scale animation runs only after a successful load. Nothing is
                            // done on error.
                            new ImageScaleAnimation(themeView).start();
                        }

                        @Override
                        public void onError() {
                        }
                    });
        } else {
            // The account id goes in without its sign, because ChatTrashHolder treats a negative
            // AccountID as a private item. The background colour, however, is chosen from the
            // signed id.
            FaceLoader.load(this.itemView.getContext(),
                    Math.abs(this.chat.AccountID),
                    Util.getShortName(this.chat.m_FirstName, this.chat.m_LastName),
                    Util.getBackgroundColor(this.chat.AccountID), this.width, themeView);
        }
        titleView.setText(this.chat.Title);
        if (!TextUtils.isEmpty(this.chat.PageUrl)) {
            statusView.setVisibility(View.VISIBLE);
            // The badge reads live for a "-.m3u8" playlist, an rtmp or rtsp URL, or an .m3u8 URL
            // containing "youtu"; every other non-empty URL reads replay. A stale chat already
            // rewritten above to "-event.m3u8" no longer ends in "-.m3u8", so it shows replay
            // unless it contains "youtu".
            if (this.chat.PageUrl.endsWith("-.m3u8")
                    || this.chat.PageUrl.startsWith("rtmp")
                    || this.chat.PageUrl.startsWith("rtsp")
                    || (this.chat.PageUrl.endsWith(".m3u8") && this.chat.PageUrl.contains("youtu"))) {
                statusView.setText(ApplicationContext.getApplication().getString(R.string.broadcast_state_living));
            } else {
                statusView.setText(ApplicationContext.getApplication().getString(R.string.broadcast_state_replay));
            }
        } else {
            statusView.setVisibility(View.GONE);
        }
        // Quiz chats hide the info line completely.
        if (this.chat.Type == Chat.TYPE_QUIZ)
            infoView.setVisibility(View.GONE);
        else {
            // The line is built as viewer count, the views label, a bullet, the relative time
            // since ModifyTime, and then the ago string with no separator before it.
            infoView.setText(this.chat.ViewerCount + " " + infoView.getContext().getString(R.string.views) + " • " +
                    DateUtil.getDateTimeAgo(infoView.getContext(), this.chat.ModifyTime) +
                    infoView.getContext().getResources().getString(R.string.ago));
            // Visibility is set back to visible on purpose, because a recycled holder may have
            // hidden this view for an earlier quiz chat.
            infoView.setVisibility(View.VISIBLE);
        }
        // The action row is hidden whenever the chat carries "file" extra info.
        actionLayout.setVisibility(this.chat.hasExtraInfo("file") ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setTileWidth(int maxWidth) {
        // Stores the size for the Picasso resize and FaceLoader in bindData. It also writes the
        // size into the icon's layout params so the icon stays square.
        this.width = maxWidth;
        themeView.getLayoutParams().width = this.width;
        themeView.getLayoutParams().height = this.width;
    }

    @Override
    public void onSingleClicked() {
        // A single tap opens the chat bound at the moment of the tap.
        forChat(this.chat);
    }

    @Override
    public void onDoubleClicked() {
        forChatList();
    }
}
