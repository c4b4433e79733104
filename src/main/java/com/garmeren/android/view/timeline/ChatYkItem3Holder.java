/*
 * Fills a timeline tile from a Chat: a cover picture or generated face, the account name, a live
 * or replay badge driven by PageUrl, the rich-text title and a viewer count. setTileWidth sets
 * tileWidth, and bindData reuses it to size the Picasso request so the bitmap matches the 12:5
 * view. bindData also rewrites PageUrl on the Chat instance itself, so the change outlives this
 * bind. In selection mode a tap posts a SelectItemEvent and finishes mActivity; otherwise
 * setOnMultiClick takes over and the click overrides call forChat or forChatList.
 */
package com.garmeren.android.view.timeline;

import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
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
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class ChatYkItem3Holder extends BaseViewHolder<Chat>{
    private static final String TAG = "ChatFullHolder";

    /**
     * Replaced on every bindData; the anonymous click listener reads this field when clicked, not
     * when created, so it always acts on the most recently bound chat.
     */
    public Chat chat;

    private int tileWidth;
    public View actionLayout;
    public TextView nameView;
    public TextView actionTextView;
    public ImageView actionImageView;
    public ImageView themeView;
    public TextView descriptionView;
    public TextView viewerView;
    public ImageView viewerIcon;

    public ChatYkItem3Holder(View contentView) {
        super(contentView);

        actionLayout = contentView.findViewById(R.id.action_layout);
        nameView = (TextView) contentView.findViewById(R.id.user_name_view);
        actionTextView = (TextView)contentView.findViewById(R.id.action_text_view);
        actionImageView = (ImageView)contentView.findViewById(R.id.action_image_view);
        themeView = (ImageView)contentView.findViewById(R.id.theme_image_view);

        descriptionView = (TextView) contentView.findViewById(R.id.description_view);
        descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
        viewerView = (TextView) contentView.findViewById(R.id.viewer_count_view);
        viewerIcon = (ImageView)contentView.findViewById(R.id.viewer_count_icon);
    }

    @Override
    public void bindData(Chat c) {
        chat = c;

        // A "-.m3u8" URL on a chat last modified more than FIVE_MINUTES ago gets the "-event.m3u8"
        // suffix. The badge check below then shows it as a replay. Because the Chat field is
        // overwritten, later binds see the new URL and skip the rewrite.
        if(chat.PageUrl != null && chat.PageUrl.endsWith("-.m3u8") && (System.currentTimeMillis() - chat.ModifyTime) > Constant.FIVE_MINUTES){
            chat.PageUrl = chat.PageUrl.replaceAll("-.m3u8","-event.m3u8");
        }
        String shortname = Util.getShortName(chat.m_FirstName, chat.m_LastName);


        // A real cover is used only when FileUrl holds "sc" plus the chat ID, e.g. ID 42 needs
        // "sc42"; a null, empty or non-matching URL falls back to the face.
        if(chat.FileUrl != null && chat.FileUrl.length() > 0 && chat.FileUrl.contains("sc"+chat.ID)){
            String signUrl = TransferMgr.signUrl(chat.FileUrl);

            int tempWidth = tileWidth > 0 ? tileWidth:themeView.getLayoutParams().width;
            // With tileWidth 360 the bounds are 360 by 150 (360*5/12), and Util.resize turns them
            // into the width and height given to Picasso.
            int []newSize = Util.resize(tempWidth, tileWidth > 0 ? tileWidth * 5 / 12: themeView.getLayoutParams().height);
            Picasso.with(themeView.getContext()).load(signUrl).resize(newSize[0], newSize[1]).centerCrop().into(themeView,new Callback(){

                @Override
                public void onSuccess() {
                }

                @Override
                public void onError() {
                }

            });
        }else {
            // Both the face key and its background color use Math.abs, so IDs -7 and 7 render the
            // same face.
            FaceLoader.load(themeView.getContext(), Math.abs(chat.AccountID), shortname, Util.getBackgroundColor(Math.abs(chat.AccountID)), themeView.getLayoutParams().width, themeView);
        }

        nameView.setText(chat.getAccountName());

        if(!TextUtils.isEmpty(chat.PageUrl)) {
            if (actionTextView != null) {
                // Only a "-vod.m3u8" or "-event.m3u8" ending counts as a replay; any other
                // non-empty PageUrl gets the live badge and icon.
                if (chat.PageUrl.endsWith("-vod.m3u8") || chat.PageUrl.endsWith("-event.m3u8")) {
                    actionTextView.setText(ApplicationContext.getApplication().getString(R.string.broadcast_state_replay));
                    actionImageView.setImageResource(R.mipmap.replay);
                    actionTextView.setOnClickListener(null);
                } else {
                    actionTextView.setText(ApplicationContext.getApplication().getString(R.string.broadcast_state_living));
                    actionImageView.setImageResource(R.mipmap.live);
                    actionTextView.setOnClickListener(null);
                }
                actionTextView.setVisibility(View.VISIBLE);
                actionImageView.setVisibility(View.VISIBLE);
            }
        }else {
            if (actionTextView != null) {
                actionTextView.setVisibility(View.GONE);
                actionImageView.setVisibility(View.GONE);
            }
        }

        Util.setRichText(descriptionView, chat.Title);

        // ViewerCount is boxed, so null is tested before the comparison unboxes it; null, zero or
        // negative hide both count and icon.
        if(chat.ViewerCount != null && chat.ViewerCount > 0){
            viewerView.setText(""+chat.ViewerCount);
            viewerView.setVisibility(View.VISIBLE);
            viewerIcon.setVisibility(View.VISIBLE);
        }else {
            viewerView.setVisibility(View.GONE);
            viewerIcon.setVisibility(View.GONE);
        }
        if(isSelectFunction()){
            // The listener is set again on every bind, so the mode checked in the current bind
            // decides how a tap is handled.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getBus().post(new SelectItemEvent(chat));
                    mActivity.finish();
                }
            });
        }else {
            setOnMultiClick(itemView);
        }

        actionLayout.setVisibility(chat.hasExtraInfo("file") ? View.GONE : View.VISIBLE);
    }

    /**
     * Sizes the cover to width by width*5/12 with integer division, e.g. 360 gives 360 by 150 and
     * 100 gives 100 by 41.
     */
    @Override
    public void setTileWidth(int width) {
        tileWidth = width;
        themeView.getLayoutParams().width = tileWidth;
        themeView.getLayoutParams().height = tileWidth * 5 / 12;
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
