/*
 * Binds a Chat into a wide timeline tile with a theme image, the author's face, a live or replay
 * badge, a rich-text title and comment, distance, viewer, share and vote counts. bindData may
 * rewrite the chat's PageUrl before it picks the badge, so it changes the stored chat and not just
 * the view. setTileWidth fixes the theme, mask and more views to a 12:5 box and places the head
 * icon and name over its bottom edge. Once that has run, bindData uses the stored tileWidth to
 * size images. A tap either selects the chat for a picking screen or goes to the base class's
 * multi-click handling.
 */
package com.garmeren.android.view.timeline;

import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.ApplicationContext;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.events.SelectItemEvent;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

public class ChatYkItem2Holder extends BaseViewHolder<Chat> {
    private static final String TAG = "ChatFullHolder";

    public View actionLayout;
    public ImageView headIconView;
    public TextView nameView;
    public View maskView;
    public TextView actionTextView;
    public ImageView actionImageView;
    public ImageView themeView;
    public TextView descriptionView;

    public TextView commentView;
    public TextView distanceView;
    public TextView viewerView;
    public TextView shareView;
    public TextView favView;

    public ImageView commentIcon;
    public ImageView distanceIcon;
    public ImageView viewerIcon;
    public ImageView shareIcon;
    public ImageView favIcon;

    private View moreView;
    private View moreInfoLayout;

    public Chat chat;
    /**
     * Zero until setTileWidth runs; while it is zero, bindData falls back to the theme view's
     * layout size.
     */
    private int tileWidth;

    public ChatYkItem2Holder(View view) {
        super(view);
        actionLayout = view.findViewById(R.id.action_layout);
        moreView = view.findViewById(R.id.more_view);
        moreInfoLayout = view.findViewById(R.id.more_info_container);

        headIconView = (ImageView) view.findViewById(R.id.head_icon_view);
        nameView = (TextView) view.findViewById(R.id.user_name_view);
        maskView = view.findViewById(R.id.mask_view);
        actionTextView = (TextView) view.findViewById(R.id.action_text_view);
        actionImageView = (ImageView) view.findViewById(R.id.action_image_view);
        themeView = (ImageView) view.findViewById(R.id.theme_image_view);
        descriptionView = (TextView) view.findViewById(R.id.description_view);
        descriptionView.setMovementMethod(LinkMovementMethod.getInstance());

        commentView = (TextView) view.findViewById(R.id.chat_count_view);
        distanceView = (TextView) view.findViewById(R.id.location_distance_view);
        viewerView = (TextView) view.findViewById(R.id.viewer_count_view);
        shareView = (TextView) view.findViewById(R.id.share_count_view);
        favView = (TextView) view.findViewById(R.id.fav_count_view);

        commentIcon = (ImageView) view.findViewById(R.id.chat_count_icon);
        distanceIcon = (ImageView) view.findViewById(R.id.location_distance_icon);
        viewerIcon = (ImageView) view.findViewById(R.id.viewer_count_icon);
        shareIcon = (ImageView) view.findViewById(R.id.share_count_icon);
        favIcon = (ImageView) view.findViewById(R.id.fav_count_icon);
    }


    @Override
    public void bindData(Chat object) {
        this.chat = object;
        String PageUrl = chat.PageUrl;
        // A live playlist that has not changed for a while is switched to its event playlist
        if (PageUrl != null && PageUrl.endsWith("-.m3u8") && (System.currentTimeMillis() - chat.ModifyTime > Constant.FIVE_MINUTES)) {
            // For example a URL ending in name-.m3u8 becomes name-event.m3u8;
            // Constant.FIVE_MINUTES is compared against the milliseconds elapsed since ModifyTime.
            String replace = "-event.m3u8";
            chat.PageUrl = chat.PageUrl.replaceAll("-.m3u8", replace);
        }

        String name = Util.getShortName(chat.m_FirstName, chat.m_LastName);
        // The theme shows the file image only when its URL contains "sc" followed by this chat's
        // ID; any other or empty URL falls back to a generated face.
        if (chat.FileUrl != null && chat.FileUrl.length() > 0 && chat.FileUrl.contains("sc" + chat.ID)) {
            String url = TransferMgr.signUrl(chat.FileUrl);
            // Once setTileWidth has run, the bounds are tileWidth and the 5/12 tile height.
            int[] newSize = Util.resize(tileWidth > 0 ? tileWidth : themeView.getLayoutParams().width, tileWidth > 0 ? tileWidth * 5 / 12 : themeView.getLayoutParams().height);
            // With tileWidth 720, Util.resize receives 720 and 300, and its two results set the
            // Picasso target size before the center crop.
            Picasso.with(themeView.getContext())
                   .load(url)
                   .resize(newSize[0], newSize[1])
                   .centerCrop()
                   .into(themeView, new com.squareup.picasso.Callback() {
                       @Override
                       public void onSuccess() {
                       }

                       @Override
                       public void onError() {
                       }
                   });
        } else {
            // The theme fallback and the head icon both use the absolute account id for the face
            // and its color, so one user gets the same color in both places.
            FaceLoader.load(themeView.getContext(), Math.abs(chat.AccountID), name,
                    Util.getBackgroundColor(Math.abs(chat.AccountID)), themeView.getLayoutParams().width, themeView);
        }

        if (headIconView != null) {
            FaceLoader.load(headIconView.getContext(), Math.abs(chat.AccountID), name,
                    Util.getBackgroundColor(Math.abs(chat.AccountID)), headIconView.getLayoutParams().width, headIconView);
        }

        nameView.setText(chat.getAccountName());
        if (!TextUtils.isEmpty(chat.PageUrl)) {
            if (actionTextView != null) {
                // URLs ending in -vod.m3u8 or -event.m3u8, including ones rewritten above, show
                // the replay badge, and any other non-empty PageUrl shows the live badge. The
                // listener is cleared in both branches so a recycled view keeps no earlier
                // handler.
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
        } else {
            // Only actionTextView is null-checked, so actionImageView must exist wherever
            // actionTextView does.
            if (actionTextView != null) {
                actionTextView.setVisibility(View.GONE);
                actionImageView.setVisibility(View.GONE);
            }
        }

        Util.setRichText(descriptionView, chat.Title);
        // Each counter and its icon appear only for a non-null value above zero; otherwise both
        // are set GONE so the row closes up.
        if (chat.CommentCount != null && chat.CommentCount > 0) {
            commentView.setText(chat.CommentCount + "");
            commentView.setVisibility(View.VISIBLE);
            commentIcon.setVisibility(View.VISIBLE);
        } else {
            commentView.setVisibility(View.GONE);
            commentIcon.setVisibility(View.GONE);
        }
        // Distance is measured from the configured lat/lng to the chat's location; an invalid
        // location still shows the distance text, with the unknown label and no icon.
        if (Util.validateLocation(chat.Lat, chat.Log)) {
            Double distance = Util.distance(AppConfiguration.get().lat, AppConfiguration.get().lng, chat.Lat, chat.Log);
            distanceView.setText(Util.convertDistance(distanceView.getContext(), distance));
            distanceView.setVisibility(View.VISIBLE);
            distanceIcon.setVisibility(View.VISIBLE);
        } else {
            distanceView.setText(R.string.unknow_planet);
            distanceView.setVisibility(View.VISIBLE);
            distanceIcon.setVisibility(View.GONE);
        }

        if (chat.ViewerCount != null && chat.ViewerCount > 0) {
            viewerView.setText(chat.ViewerCount + "");
            viewerView.setVisibility(View.VISIBLE);
            viewerIcon.setVisibility(View.VISIBLE);
        } else {
            viewerView.setVisibility(View.GONE);
            viewerIcon.setVisibility(View.GONE);
        }

        if (chat.ShareCount != null && chat.ShareCount > 0) {
            shareView.setText(chat.ShareCount + "");
            shareView.setVisibility(View.VISIBLE);
            shareIcon.setVisibility(View.VISIBLE);
        } else {
            shareView.setVisibility(View.GONE);
            shareIcon.setVisibility(View.GONE);
        }

        if (chat.VoteNumber != null && chat.VoteNumber > 0) {
            favView.setText(chat.VoteNumber + "");
            favView.setVisibility(View.VISIBLE);
            favIcon.setVisibility(View.VISIBLE);
        } else {
            favView.setVisibility(View.GONE);
            favIcon.setVisibility(View.GONE);
        }

        // In select mode a tap posts the chat on the bus and closes the activity; otherwise
        // itemView goes to setOnMultiClick, whose single and double click hooks are overridden
        // below.
        if (isSelectFunction()) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getBus().post(new SelectItemEvent(chat));
                    mActivity.finish();
                }
            });
        } else {
            setOnMultiClick(itemView);
        }

        if (headIconView != null) {
            headIconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping your own face does nothing; the comparison uses the absolute account
                    // id.
                    if (Math.abs(chat.AccountID) != AppConfiguration.get().ACCOUNT_ID) {
                        ActivityHelper.goProfile(v.getContext(), Math.abs(chat.AccountID));
                    }
                }
            });
        }

        moreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads channel at click time, so the holder needs a channel by the time the more
                // view is tapped.
                ItemActivity.goActivity(moreView.getContext(), channel.ID, chat.ID);
            }
        });

        // File chats hide the action bar, the same rule the verify row uses.
        actionLayout.setVisibility(chat.hasExtraInfo("file") ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setTileWidth(int width) {
        this.tileWidth = width;
        // Width 720 gives a 720x300 theme and mask; the integer division truncates, so a width of
        // 100 gives a height of 41.
        themeView.getLayoutParams().width = tileWidth;
        themeView.getLayoutParams().height = tileWidth * 5 / 12;
        maskView.getLayoutParams().width = tileWidth;
        maskView.getLayoutParams().height = tileWidth * 5 / 12;
        // The more view matches the theme height, and the head icon and name are then placed 80 dp
        // and 60 dp above the theme's bottom edge, which needs both inside a RelativeLayout.
        moreView.getLayoutParams().height = tileWidth * 5 / 12;

        ((RelativeLayout.LayoutParams) headIconView.getLayoutParams()).topMargin = tileWidth * 5 / 12 - Util.dip2px(headIconView.getContext(), 80);
        ((RelativeLayout.LayoutParams) nameView.getLayoutParams()).topMargin = tileWidth * 5 / 12 - Util.dip2px(headIconView.getContext(), 60);
    }

    /**
     * Passes the bound chat to forChat; a double click calls forChatList instead.
     */
    @Override
    public void onSingleClicked() {
        forChat(chat);
    }

    @Override
    public void onDoubleClicked() {
        forChatList();
    }
}
