/*
 * Binds one Chat into a larger timeline card: theme image, author icon and name, a Live or Replay
 * badge with an icon, the rich-text title, distance, and counts of comments, viewers, shares and
 * likes. bindData resets every view it uses because the holder can be rebound to another chat.
 * Unlike ChatRedHolder, its badge has no click actions and does not depend on which account owns
 * the chat. setTileWidth squares the image and its mask and places the head icon, name and info
 * row at fixed offsets above the tile's bottom edge.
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
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.events.SelectItemEvent;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

import java.io.File;

public class ChatRichHolder extends BaseViewHolder<Chat> {
    private static final String TAG = "ChatFullHolder";

    /**
     * Set by bindData and read by the click listeners when tapped; null before the first bind.
     */
    public Chat chat;
    /**
     * Zero until setTileWidth runs, in which case image sizing falls back to the theme view's
     * layout size.
     */
    private int tileWidth;

    public View actionLayout;
    private View moreInfoLayout;

    public ImageView headIconView; //Profile icon
    public TextView nameView; //Post author name
    public View maskView;
    public TextView actionTextView; //The state of post: Live, Replay, etc
    public ImageView actionImageView;
    public ImageView themeView; //Post's theme
    public TextView descriptionView; //Message
    public TextView commentView; //The count of comments
    public TextView distanceView; //Distance from you
    public TextView viewerView; //The count of viewers
    public TextView shareView; //The count of shares
    public TextView favView; //The count of likes

    public ImageView commentIcon;
    public ImageView distanceIcon;
    public ImageView viewerIcon;
    public ImageView shareIcon;
    public ImageView favIcon;

    public ChatRichHolder(View itemView) {
        super(itemView);
        actionLayout = itemView.findViewById(R.id.action_layout);

        moreInfoLayout = itemView.findViewById(R.id.more_info_container);

        headIconView = (ImageView) itemView.findViewById(R.id.head_icon_view);
        nameView = (TextView) itemView.findViewById(R.id.user_name_view);
        maskView = itemView.findViewById(R.id.mask_view);
        actionTextView = (TextView) itemView.findViewById(R.id.action_text_view);
        actionImageView = (ImageView) itemView.findViewById(R.id.action_image_view);

        themeView = (ImageView) itemView.findViewById(R.id.theme_image_view);
        descriptionView = (TextView) itemView.findViewById(R.id.description_view);
        descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
        commentView = (TextView) itemView.findViewById(R.id.chat_count_view);
        distanceView = (TextView) itemView.findViewById(R.id.location_distance_view);
        viewerView = (TextView) itemView.findViewById(R.id.viewer_count_view);
        shareView = (TextView) itemView.findViewById(R.id.share_count_view);
        favView = (TextView) itemView.findViewById(R.id.fav_count_view);

        commentIcon = (ImageView) itemView.findViewById(R.id.chat_count_icon);
        distanceIcon = (ImageView) itemView.findViewById(R.id.location_distance_icon);
        viewerIcon = (ImageView) itemView.findViewById(R.id.viewer_count_icon);
        shareIcon = (ImageView) itemView.findViewById(R.id.share_count_icon);
        favIcon = (ImageView) itemView.findViewById(R.id.fav_count_icon);
    }


    @Override
    public void bindData(Chat item) {
        chat = item;

        // A live playlist ending in "-.m3u8" that is older than Constant.FIVE_MINUTES is stored
        // back as the event playlist, e.g. "abc-.m3u8" becomes "abc-event.m3u8", so it shows as
        // Replay below.
        if (!TextUtils.isEmpty(chat.PageUrl) && chat.PageUrl.endsWith("-.m3u8") && System.currentTimeMillis() - chat.ModifyTime > Constant.FIVE_MINUTES) {
            chat.PageUrl = chat.PageUrl.replaceAll("-.m3u8", "-event.m3u8");
        }

        final String shortName = Util.getShortName(chat.m_FirstName, chat.m_LastName);

        // Any non-empty FileUrl is loaded as a picture here, with no check that the URL contains
        // the chat ID.
        if (chat.FileUrl != null && chat.FileUrl.length() > 0) {
            String signUrl = TransferMgr.signUrl(chat.FileUrl);

            int tempWidth;
            // A set tileWidth gives a square request; otherwise the theme view's layout width and
            // height go to Util.resize.
            if (tileWidth > 0) {
                tempWidth = tileWidth;
            } else {
                tempWidth = themeView.getLayoutParams().width;
            }
            int[] newSize = Util.resize(tempWidth, tileWidth > 0 ? tileWidth : themeView.getLayoutParams().height);

            Picasso.with(themeView.getContext()).load(signUrl).resize(newSize[0], newSize[1]).centerCrop().into(themeView, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError() {
                }
            });
        } else {
            // Without a file, a generated face from the account ID's magnitude and the author's
            // initials fills the theme view.
            FaceLoader.load(themeView.getContext(), Math.abs(chat.AccountID), shortName, Util.getBackgroundColor(Math.abs(chat.AccountID)), themeView.getLayoutParams().width, themeView);
        }

        if (headIconView != null) {
            FaceLoader.load(headIconView.getContext(), Math.abs(chat.AccountID), shortName, Util.getBackgroundColor(Math.abs(chat.AccountID)), headIconView.getLayoutParams().width, headIconView);
        }

        nameView.setText(chat.getAccountName());

        if (!TextUtils.isEmpty(chat.PageUrl)) {
            if (actionTextView != null) {
                // Both "-vod.m3u8" and "-event.m3u8" show the Replay text and icon; any other
                // non-empty PageUrl shows Live. The listener is cleared in both cases so no action
                // carries over from an earlier bind.
                if (chat.PageUrl.endsWith("-vod.m3u8") || chat.PageUrl.endsWith("-event.m3u8")) { //Replay
                    actionTextView.setText(ApplicationContext.getApplication().getString(R.string.broadcast_state_replay));
                    actionTextView.setOnClickListener(null);
                    actionImageView.setImageResource(R.mipmap.replay);
                } else {
                    File cacheFolder = new File(FileUtil.getDirectory("cache"), chat.getId().toString());
                    actionTextView.setText(ApplicationContext.getApplication().getString(R.string.broadcast_state_living));
                    actionTextView.setOnClickListener(null);
                    actionImageView.setImageResource(R.mipmap.live);
                }

                // Both badge views become visible on every non-empty PageUrl path; an empty
                // PageUrl hides them.
                actionTextView.setVisibility(View.VISIBLE);
                actionImageView.setVisibility(View.VISIBLE);
            }
        } else {
            if (actionTextView != null) {
                actionTextView.setVisibility(View.GONE);
                actionImageView.setVisibility(View.GONE);
            }
        }

        // Only the title is shown; the message field is not used on this card.
        Util.setRichText(descriptionView, chat.Title);

        // Each count is a boxed value that may be null. The null check runs before the > 0
        // comparison, so unboxing cannot throw, and null or zero hides both the text and its icon.
        if (chat.CommentCount != null && chat.CommentCount > 0) {
            commentView.setText(chat.CommentCount + "");
            commentView.setVisibility(View.VISIBLE);
            commentIcon.setVisibility(View.VISIBLE);
        } else {
            commentView.setVisibility(View.GONE);
            commentIcon.setVisibility(View.GONE);
        }

        // A valid location shows the distance from the position held in AppConfiguration; an
        // invalid one keeps the text visible with the unknown-place string and hides the icon.
        if (Util.validateLocation(chat.Lat, chat.Log)) {
            Double distance = Util.distance(AppConfiguration.get().lat, AppConfiguration.get().lng, chat.Lat, chat.Log);
            distanceView.setText(Util.convertDistance(distanceView.getContext(), distance));
            distanceView.setVisibility(View.VISIBLE);
            distanceIcon.setVisibility(View.VISIBLE);
        } else {
            distanceView.setVisibility(View.VISIBLE);
            distanceView.setText(R.string.unknow_planet);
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

        // In select mode a tap posts the chat on the event bus and finishes the activity;
        // otherwise setOnMultiClick handles taps on the row.
        if (isSelectFunction()) { //Select function
            itemView.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View v) {
                    EventBus.getBus().post(new SelectItemEvent(chat));
                    mActivity.finish();
                }
            });
        } else { //General function
            setOnMultiClick(itemView);
        }

        if (headIconView != null) {
            headIconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A profile opens only for other accounts, compared by the magnitude of
                    // AccountID.
                    if (Math.abs(chat.AccountID) != AppConfiguration.get().ACCOUNT_ID) {
                        ActivityHelper.goProfile(v.getContext(), Math.abs(chat.AccountID));
                    }
                }
            });
        }

        // File items hide the action area last, overriding whatever the state logic set above.
        actionLayout.setVisibility(chat.hasExtraInfo("file") ? View.GONE : View.VISIBLE);

    }

    /**
     * The head icon, name and info container must have RelativeLayout.LayoutParams, or these casts
     * throw ClassCastException. Their top margins are tileWidth minus 100, 90 and 30 dp, converted
     * by Util.dip2px, which stacks them from highest to lowest near the tile's bottom edge. For
     * example, if 100 dp converts to 200 px and tileWidth is 600, the head icon sits 400 px from
     * the top.
     */
    @Override
    public void setTileWidth(int tileWidth) {
        this.tileWidth = tileWidth;
        themeView.getLayoutParams().width = this.tileWidth;
        themeView.getLayoutParams().height = this.tileWidth;

        maskView.getLayoutParams().width = this.tileWidth;
        maskView.getLayoutParams().height = this.tileWidth;

        ((RelativeLayout.LayoutParams) headIconView.getLayoutParams()).topMargin = this.tileWidth - Util.dip2px(headIconView.getContext(), 100);
        ((RelativeLayout.LayoutParams) nameView.getLayoutParams()).topMargin = this.tileWidth - Util.dip2px(headIconView.getContext(), 90);
        ((RelativeLayout.LayoutParams) moreInfoLayout.getLayoutParams()).topMargin = this.tileWidth - Util.dip2px(headIconView.getContext(), 30);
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
