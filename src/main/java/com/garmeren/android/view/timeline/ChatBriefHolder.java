/*
 * Binds a Chat to a square grid tile: a cover image, name, distance, viewer count and a replay or
 * live badge. setTileWidth sizes the tile and records the width that bindData later uses to size
 * the cover image, so it should run before bindData. bindData may rewrite the chat's PageUrl
 * before choosing the badge, so the badge reflects the rewritten value. In selection mode, tapping
 * the cover posts the chat and closes the activity. Otherwise the single- and double-click
 * overrides open the chat or the chat list.
 */
package com.garmeren.android.view.timeline;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.ApplicationContext;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.SelectItemEvent;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.timeline.animation.ImageScaleAnimation;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class ChatBriefHolder extends BaseViewHolder<Chat> {
    /**
     * Tile side in pixels, set only by setTileWidth; it stays 0 until that call, and bindData
     * passes it as both dimensions to Util.resize.
     */
    private int width;
    /**
     * Last bound chat; the click listeners and overrides read this field, so they act on whatever
     * chat is bound when the click happens.
     */
    public Chat chat;

    public TextView nameView;
    public TextView actionView;
    public TextView distanceView;
    public TextView viewerView;
    public ImageView themeView;
    public ImageView distanceIcon;
    public ImageView viewerIcon;
    public View maskView;
    public View actionLayout;

    public ChatBriefHolder(View parent) {
        super(parent);
        maskView = parent.findViewById(R.id.mask_view);
        nameView = (TextView) parent.findViewById(R.id.user_name_view);
        actionView = (TextView) parent.findViewById(R.id.action_view);
        distanceView = (TextView) parent.findViewById(R.id.location_distance_view);
        viewerView = (TextView) parent.findViewById(R.id.viewer_count_view);
        themeView = (ImageView) parent.findViewById(R.id.theme_view);
        distanceIcon = (ImageView) parent.findViewById(R.id.location_distance_icon);
        viewerIcon = (ImageView) parent.findViewById(R.id.viewer_count_icon);
        actionLayout = parent.findViewById(R.id.action_layout);
    }

    @Override
    public void bindData(Chat c) {
        this.chat = c;
        // a live stream not updated for a while is treated as a finished event
        if (!TextUtils.isEmpty(chat.PageUrl) && chat.PageUrl.endsWith("-.m3u8") && (System.currentTimeMillis() - chat.ModifyTime) > Constant.FIVE_MINUTES) {
            // For example "abc-.m3u8" becomes "abc-event.m3u8", which the badge logic below then
            // shows as a replay.
            chat.PageUrl = chat.PageUrl.replaceAll("-.m3u8", "-event.m3u8");
        }
        if (chat.FileUrl != null && chat.FileUrl.length() > 0) {
            // Both arguments are the tile width, so the requested decode size is square; index 0
            // is used as width and 1 as height.
            int[] newSize = Util.resize(width, width);
            Picasso.with(themeView.getContext())
                    .load(TransferMgr.signUrl(chat.FileUrl))
                    .resize(newSize[0], newSize[1])
                    .centerCrop()
                    .into(themeView, new Callback() {
                        @Override
                        public void onSuccess() {
                            // The scale animation runs only after a successful load; a failed load
                            // leaves themeView as it was.
                            new ImageScaleAnimation(themeView).start();
                        }

                        @Override
                        public void onError() {

                        }
                    });
        } else {
            // A plain white drawable replaces any image left from a previously bound chat when
            // this view is recycled.
            themeView.setImageDrawable(new ColorDrawable(Color.WHITE));
        }
        nameView.setText(chat.getAccountName());
        if (Util.validateLocation(chat.Lat, chat.Log)) {
            Double distance = Util.distance(AppConfiguration.get().lat, AppConfiguration.get().lng, chat.Lat, chat.Log);
            distanceView.setText(Util.convertDistance(distanceView.getContext(), distance));
            distanceView.setVisibility(View.VISIBLE);
            distanceIcon.setVisibility(View.VISIBLE);
        } else {
            // The placeholder text is set even though the view is hidden in this branch.
            distanceView.setText(R.string.unknow_planet);
            distanceView.setVisibility(View.GONE);
            distanceIcon.setVisibility(View.GONE);
        }
        if (chat.ViewerCount != null && chat.ViewerCount > 0) {
            viewerView.setText("" + chat.ViewerCount);
            viewerView.setVisibility(View.VISIBLE);
            viewerIcon.setVisibility(View.VISIBLE);
        } else {
            viewerView.setVisibility(View.GONE);
            viewerIcon.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(chat.PageUrl)) {
            // Only "-vod.m3u8" and "-event.m3u8" count as replays; any other non-empty PageUrl,
            // including a fresh "-.m3u8", is shown as live.
            if (chat.PageUrl.endsWith("-vod.m3u8") || chat.PageUrl.endsWith("-event.m3u8")) {
                actionView.setText(ApplicationContext.getApplication().getString(R.string.broadcast_state_replay));
                actionView.setBackgroundResource(R.drawable.rounder_dark_blue_8);
            } else {
                actionView.setText(ApplicationContext.getApplication().getString(R.string.broadcast_state_living));
                actionView.setBackgroundResource(R.drawable.rounder_dark_red_8);
            }

            actionView.setVisibility(View.VISIBLE);
        } else {
            actionView.setVisibility(View.GONE);
        }

        // In selection mode the cover gets a plain click listener; otherwise multi-click handling
        // is attached to it instead.
        if (isSelectFunction()) {
            themeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EventBus.getBus().post(new SelectItemEvent(chat));
                    mActivity.finish();
                }
            });
        } else {
            setOnMultiClick(themeView);
        }
        // Chats carrying a "file" extra hide the whole action layout, whatever the badge logic
        // above chose.
        actionLayout.setVisibility(c.hasExtraInfo("file") ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setTileWidth(int width) {
        this.width = width;
        // The tile, the cover image and their layout params are all made square with side width.
        itemView.getLayoutParams().width = width;
        itemView.getLayoutParams().height = width;
        themeView.getLayoutParams().width = width;
        themeView.getLayoutParams().height = width;
        // The mask covers half the tile height; a width of 300 gives a mask 150 pixels tall.
        maskView.getLayoutParams().height = width / 2;
    }

    @Override
    public void onSingleClicked() {
        forChat(chat);
    }

    @Override
    public void onDoubleClicked() {
        forChatList();
    }
}
