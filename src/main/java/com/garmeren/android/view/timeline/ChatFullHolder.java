/*
 * Binds a Chat to a full-width timeline card: cover image or generated face, avatar, relative
 * time, description, counters, price, shop button and an action badge whose text and click
 * behaviour depend on the stream URL suffix and on whether the chat belongs to the current
 * account. bindData first may rewrite a stale live PageUrl to its event form, and that rewritten
 * value drives the badge branch. Every view whose visibility or listener depends on the chat is
 * set in both branches, so a recycled card does not keep the previous chat's state. setTileWidth
 * stores the width that bindData uses to size the cover request and moves the avatar and buy
 * button relative to the cover's bottom edge.
 */
package com.garmeren.android.view.timeline;

import android.os.Build;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.ApplicationContext;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.BrowserActivity;
import com.garmeren.android.activities.HLSRecorderActivity;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.events.SelectItemEvent;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.BroadcastFixer;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

/**
 * Full-width timeline card for a Chat. Many child views are optional in the layout and are
 * null-checked before use. A null PageUrl hides the action and duration badges.
 */
public class ChatFullHolder extends BaseViewHolder<Chat> {
    private static final String TAG = "ChatFullHolder";
    public Chat chat;

    public TextView nameView;
    public TextView timeView;
    public TextView actionView;
    public ImageView themeView;
    public ImageView headIconView;
    public TextView descriptionView;
    public TextView durationView;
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
    public ImageView moreView;
    public View privateTagView;
    public View buyBtn;
    private ImageView priceIconView;
    private TextView priceAmountView;

    /**
     * Width from setTileWidth; while it is 0 or less, bindData falls back to themeView's layout
     * params for the decode size.
     */
    private int tileWidth;

    public ChatFullHolder(View parent) {
        super(parent);
        headIconView = (ImageView) parent.findViewById(R.id.head_icon_view);
        nameView = (TextView) parent.findViewById(R.id.user_name_view);
        timeView = (TextView) parent.findViewById(R.id.time_view);
        durationView = (TextView) parent.findViewById(R.id.duration_time_view);
        actionView = (TextView) parent.findViewById(R.id.action_text_view);
        themeView = (ImageView) parent.findViewById(R.id.theme_image_view);
        descriptionView = (TextView) parent.findViewById(R.id.description_view);
        descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
        commentView = (TextView) parent.findViewById(R.id.chat_count_view);
        distanceView = (TextView) parent.findViewById(R.id.location_distance_view);
        viewerView = (TextView) parent.findViewById(R.id.viewer_count_view);
        shareView = (TextView) parent.findViewById(R.id.share_count_view);
        favView = (TextView) parent.findViewById(R.id.fav_count_view);
        commentIcon = (ImageView) parent.findViewById(R.id.chat_count_icon);
        distanceIcon = (ImageView) parent.findViewById(R.id.location_distance_icon);
        viewerIcon = (ImageView) parent.findViewById(R.id.viewer_count_icon);
        shareIcon = (ImageView) parent.findViewById(R.id.share_count_icon);
        favIcon = (ImageView) parent.findViewById(R.id.fav_count_icon);
        moreView = (ImageView) parent.findViewById(R.id.more_view);
        privateTagView = parent.findViewById(R.id.private_tag_view);
        buyBtn = parent.findViewById(R.id.buy_it_btn);
        priceAmountView = (TextView) parent.findViewById(R.id.price_amount_view);
        priceIconView = (ImageView) parent.findViewById(R.id.price_icon_view);
    }

    @Override
    public void bindData(Chat c) {
        this.chat = c;
        // A null PageUrl still binds the card, so a recycled card shows this chat's content.
        if (chat != null) {
            // a live stream not updated for a while is treated as a finished event
            if (chat.PageUrl != null && chat.PageUrl.endsWith("-.m3u8") && (System.currentTimeMillis() - chat.ModifyTime) > Constant.FIVE_MINUTES) {
                chat.PageUrl = chat.PageUrl.replaceAll("-.m3u8", "-event.m3u8");
            }
            // The short name is computed once and passed to both FaceLoader calls, for the cover
            // fallback and for the avatar.
            String shortname = Util.getShortName(chat.m_FirstName, chat.m_LastName);
            if (privateTagView != null) {
                // A negative AccountID marks the chat as private; elsewhere Math.abs is applied,
                // so -42 shows the tag and is still treated as account 42.
                privateTagView.setVisibility(c.AccountID < 0 ? View.VISIBLE : View.GONE);
            }
            if (chat.FileUrl != null && chat.FileUrl.length() > 0) {
                String signUrl = TransferMgr.signUrl(chat.FileUrl);
                // With tileWidth 0 and a 320 by 240 cover, the request uses 320 and 240; with
                // tileWidth 400 it uses 400 for both dimensions.
                int tempWidth = tileWidth > 0 ? tileWidth : themeView.getLayoutParams().width;
                int tempHeight = tileWidth > 0 ? tileWidth : themeView.getLayoutParams().height;
                int[] newSize = Util.resize(tempWidth, tempHeight);
                Picasso.with(themeView.getContext())
                        .load(signUrl)
                        .resize(newSize[0], newSize[1])
                        .centerCrop()
                        .into(themeView, new Callback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onError() {

                            }
                        });
            } else {
                // Without a FileUrl the cover shows a face generated from the short name on a
                // background colour keyed by the absolute account id.
                FaceLoader.load(themeView.getContext(), Math.abs(chat.AccountID), shortname,
                        Util.getBackgroundColor(Math.abs(chat.AccountID)), themeView.getLayoutParams().width,
                        themeView);
            }

            if (headIconView != null) {
                FaceLoader.load(headIconView.getContext(), Math.abs(chat.AccountID), shortname,
                        Util.getBackgroundColor(Math.abs(chat.AccountID)), headIconView.getLayoutParams().width,
                        headIconView);
            }
            nameView.setText(chat.getAccountName());
            if (timeView != null) {
                // The time text is built as "(" plus the relative time plus the R.string.ago
                // suffix plus ")".
                timeView.setText("(" + DateUtil.getDateTimeAgo(timeView.getContext(), chat.ModifyTime) + timeView.getContext().getResources().getString(R.string.ago) + ")");
            }
            // The "file" extra is checked before PageUrl, so a file chat hides both badges even
            // when it has a stream URL.
            if (c.hasExtraInfo("file")) {
                actionView.setVisibility(View.GONE);
                durationView.setVisibility(View.GONE);
            } else if (!TextUtils.isEmpty(chat.PageUrl)) {
                // The duration text is built from PhotoID times 10; PhotoID 6 passes 60 to
                // DateUtil.getDurationTime.
                durationView.setText(DateUtil.getDurationTime(chat.PhotoID * 10));
                if (actionView != null) {
                    if (chat.PageUrl.endsWith("-vod.m3u8")) {
                        // The owner of a finished recording gets a continue-broadcast badge; other
                        // viewers get the plain replay badge.
                        if (Math.abs(chat.AccountID) == AppConfiguration.get().ACCOUNT_ID) {
                            actionView.setText(ApplicationContext.getApplication().getString(R.string.continue_broadcast));
                            actionView.setBackgroundColor(actionView.getContext().getResources().getColor
                                    (R.color.continue_pink));
                            // In selection mode the badge ignores clicks; otherwise it opens the
                            // recorder with this chat's following id and id.
                            actionView.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (!isSelectFunction()) {
                                        // From Android M on, recording needs a runtime permission,
                                        // so the recorder opens only when requestRecordPermission
                                        // returns true; older versions open it directly.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            if (SystemUtil.requestRecordPermission(mActivity)) {
                                                HLSRecorderActivity.goActivity(mActivity, chat.getFollowingId(), null, 0, chat.getId());
                                            }
                                        } else {
                                            HLSRecorderActivity.goActivity(mActivity, chat.getFollowingId(), null, 0, chat.getId());
                                        }
                                    }
                                }
                            });
                        } else {
                            actionView.setText(ApplicationContext.getApplication().getString(R.string.broadcast_state_replay));
                            actionView.setBackgroundColor(actionView.getContext().getResources().getColor(R.color.action_blue));
                            // The listener is cleared so a recycled badge does not keep a continue
                            // or fix action from an earlier chat.
                            actionView.setOnClickListener(null);
                        }
                    } else if (chat.PageUrl.endsWith("-event.m3u8")) {
                        if (Math.abs(chat.AccountID) == AppConfiguration.get().ACCOUNT_ID) {
                            actionView.setText(ApplicationContext.getApplication().getString(R.string.fix));
                            actionView.setBackgroundColor(actionView.getContext().getResources().getColor(R.color.icon_green));
                            // Unlike the live-stream fix below, this listener runs the fix even in
                            // selection mode.
                            actionView.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    new BroadcastFixer(actionView.getContext(), chat, new ChatCallback() {
                                        @Override
                                        public void callback(Chat c, List<Comment> cs) {
                                            // The fixed PageUrl is copied back only when ret
                                            // equals 1; the badge text is not rebound here.
                                            if (ret == 1) {
                                                chat.PageUrl = c.PageUrl;
                                            }
                                        }
                                    }).executeFix();
                                }
                            });
                        } else {
                            actionView.setText(ApplicationContext.getApplication().getString(R.string.broadcast_state_replay));
                            actionView.setBackgroundColor(actionView.getContext().getResources().getColor(R.color.action_blue));
                            actionView.setOnClickListener(null);
                        }
                    } else {
                        // A live stream offers a fix to its owner, or when a local cache folder
                        // named after the chat id exists.
                        File cacheFolder = new File(FileUtil.getDirectory("cache"), chat.getId().toString());
                        if (Math.abs(chat.AccountID) == AppConfiguration.get().ACCOUNT_ID || cacheFolder.exists()) {
                            actionView.setText(ApplicationContext.getApplication().getString(R.string.fix));
                            actionView.setBackgroundColor(actionView.getContext().getResources().getColor(R.color.icon_green));
                            actionView.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (!isSelectFunction()) {
                                        new BroadcastFixer(actionView.getContext(), chat, new ChatCallback() {
                                            @Override
                                            public void callback(Chat c, List<Comment> cs) {
                                                if (ret == 1) {
                                                    chat.PageUrl = c.PageUrl;
                                                }
                                            }
                                        }).executeFix();
                                    }
                                }
                            });
                        } else {
                            actionView.setText(ApplicationContext.getApplication().getString(R.string.broadcast_state_living));
                            actionView.setBackgroundColor(actionView.getContext().getResources().getColor(R.color.live_red));
                            actionView.setOnClickListener(null);
                        }
                    }
                    // The badge becomes visible only after one of the three URL branches has set
                    // its text, colour and listener.
                    actionView.setVisibility(View.VISIBLE);
                }
                durationView.setVisibility(View.VISIBLE);
            } else {
                durationView.setVisibility(View.GONE);
                if (actionView != null) {
                    actionView.setVisibility(View.GONE);
                }
            }
            // The title is rendered with rich text; the movement method set in the constructor
            // makes links in it clickable.
            Util.setRichText(descriptionView, chat.Title);
            // Each counter and its icon are shown only for a non-null positive value; null or zero
            // hides both.
            if (chat.CommentCount != null && chat.CommentCount > 0) {
                commentView.setText("" + chat.CommentCount);
                commentView.setVisibility(View.VISIBLE);
                commentIcon.setVisibility(View.VISIBLE);
            } else {
                commentView.setVisibility(View.GONE);
                commentIcon.setVisibility(View.GONE);
            }
            if (Util.validateLocation(c.Lat, c.Log)) {
                Double distance = Util.distance(AppConfiguration.get().lat, AppConfiguration.get().lng, chat.Lat, chat.Log);
                distanceView.setText(Util.convertDistance(distanceView.getContext(), distance));
                distanceView.setVisibility(View.VISIBLE);
                distanceIcon.setVisibility(View.VISIBLE);
            } else {
                // Unlike the compact tile, an invalid location keeps the text visible with the
                // unknown-place string and hides only the icon.
                distanceView.setVisibility(View.VISIBLE);
                distanceView.setText(R.string.unknow_planet);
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

            if (chat.ShareCount != null && chat.ShareCount > 0) {
                shareView.setText("" + chat.ShareCount);
                shareView.setVisibility(View.VISIBLE);
                shareIcon.setVisibility(View.VISIBLE);
            } else {
                shareView.setVisibility(View.GONE);
                shareIcon.setVisibility(View.GONE);
            }

            if (chat.VoteNumber != null && chat.VoteNumber > 0) {
                favView.setText("" + chat.VoteNumber);
                favView.setVisibility(View.VISIBLE);
                favIcon.setVisibility(View.VISIBLE);
            } else {
                favView.setVisibility(View.GONE);
                favIcon.setVisibility(View.GONE);
            }

            if (priceAmountView != null && priceIconView != null) {
                // A positive CashPoints value shows the amount with the diamond icon; zero or
                // negative hides both price views.
                if (chat.CashPoints > 0) {
                    priceAmountView.setVisibility(View.VISIBLE);
                    priceIconView.setVisibility(View.VISIBLE);
                    priceAmountView.setText("" + chat.CashPoints);
                    priceIconView.setImageResource(R.mipmap.diamond);
                } else {
                    priceAmountView.setVisibility(View.GONE);
                    priceIconView.setVisibility(View.GONE);
                }
            }

            // In selection mode, tapping the card posts the chat and finishes the activity;
            // otherwise multi-click handling is attached.
            if (isSelectFunction()) {
                itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EventBus.getBus().post(new SelectItemEvent(chat));
                        mActivity.finish();
                    }
                });
            } else {
                setOnMultiClick(itemView);
            }

            if (buyBtn != null) {
                // The shop URL is captured as a final local, so the listener opens the URL that
                // was bound with this chat.
                final String shopUrl = chat.getExtraInfo("shopurl");
                if (!TextUtils.isEmpty(shopUrl)) {
                    buyBtn.setVisibility(View.VISIBLE);
                    buyBtn.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!isSelectFunction()) {
                                BrowserActivity.goActivity(buyBtn.getContext(),
                                        buyBtn.getContext().getResources().getString(R.string.shop_now), shopUrl);
                            }
                        }
                    });
                } else {
                    buyBtn.setVisibility(View.GONE);
                    // Hiding the button also clears its listener, so a recycled card cannot open a
                    // previous chat's shop.
                    buyBtn.setOnClickListener(null);
                }
            }

            if (headIconView != null) {
                headIconView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // In selection mode the avatar posts the chat without finishing the
                        // activity; otherwise it opens the profile, except for the user's own
                        // account.
                        if (isSelectFunction()) {
                            EventBus.getBus().post(new SelectItemEvent(chat));
                        } else {
                            if (Math.abs(chat.AccountID) != AppConfiguration.get().ACCOUNT_ID) {
                                ActivityHelper.goProfile(view.getContext(), Math.abs(chat.AccountID));
                            }
                        }
                    }
                });
            }

            if (moreView != null) {
                moreView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The item screen receives the inherited channel's ID together with this
                        // chat's ID.
                        ItemActivity.goActivity(moreView.getContext(), channel.ID, chat.ID);
                    }
                });
            }
        }
    }

    @Override
    public void setTileWidth(int width) {
        // The cover is made square; the avatar's top margin is the tile width minus 30 dp, so a
        // 400 pixel tile at density 2 gives 340, placing the avatar over the cover's lower edge.
        tileWidth = width;
        themeView.getLayoutParams().width = tileWidth;
        themeView.getLayoutParams().height = tileWidth;

        ((RelativeLayout.LayoutParams) headIconView.getLayoutParams()).topMargin = tileWidth - Util.dip2px(headIconView.getContext(), 30);
        // The buy button sits 35 dp above the cover's bottom edge, converted with the avatar's
        // context.
        if (buyBtn != null) {
            ((RelativeLayout.LayoutParams) buyBtn.getLayoutParams()).topMargin = tileWidth - Util.dip2px(headIconView.getContext(), 35);
        }
    }

    @Override
    public void onSingleClicked() {
        // Opens the currently bound chat; the double-click override opens the chat list instead.
        forChat(chat);
    }

    @Override
    public void onDoubleClicked() {
        forChatList();
    }
}
