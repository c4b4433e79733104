/*
 * Binds a replay broadcast card for a Chat: cover image, poster name, time since the last change,
 * title and poster face. A tap on the face opens the poster's profile. A tap on the cover starts
 * the HLS player for the chat, or for the chat it refers to. The face comes from an asynchronous
 * profile request, and the bound chat is captured so a reply that arrives after a rebind is
 * dropped.
 */
package com.garmeren.android.view.item;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.HLSPlayerActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.timeline.animation.ImageScaleAnimation;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

public class ItemYoutubeViewHolder extends BaseViewHolder<Chat> {

    public Chat chat;
    private final ImageView themeImageView;
    private final ImageView headIconView;
    private final TextView userName, postTime, contentView;
    private final TextView actionTextView;

    public ItemYoutubeViewHolder(final View itemView) {
        super(itemView);
        themeImageView = (ImageView) itemView.findViewById(R.id.theme_image_view);
        headIconView = (ImageView) itemView.findViewById(R.id.head_icon_view);
        userName = (TextView) itemView.findViewById(R.id.user_name_view);
        postTime = (TextView) itemView.findViewById(R.id.time_view);
        contentView = (TextView) itemView.findViewById(R.id.content_view);
        actionTextView = (TextView) itemView.findViewById(R.id.action_text_view);
        headIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The profile is opened by the absolute account id, so a negative id maps to its
                // positive value.
                ActivityHelper.goProfile(v.getContext(), Math.abs(chat.getAccountId()));
            }
        });

        themeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // channel comes from the base class, and a null channel passes a null id. A
                // nonzero ReferenceID wins as an absolute value, so -42 plays 42; otherwise the
                // chat's own ID is used.
                HLSPlayerActivity.goPlay(itemView.getContext(), channel != null ? channel.ID : null,
                        chat.ReferenceID != 0 ? Math.abs(chat.ReferenceID) : chat.ID, chat.PageUrl);
            }
        });
    }

    @Override
    public void bindData(Chat data) {
        this.chat = data;
        actionTextView.setText(mActivity.getString(R.string.broadcast_state_replay));
        Util.getShortName(chat.m_FirstName, chat.m_LastName);

        // A null or empty FileUrl, or a failed load, shows the shadow image; a successful load
        // runs the scale animation on the cover.
        if (chat.FileUrl != null && chat.FileUrl.length() > 0) {
            String src = TransferMgr.signUrl(chat.FileUrl);
            Picasso.with(mActivity).load(src).into(themeImageView, new com.squareup.picasso.Callback() {

                @Override
                public void onSuccess() {
                    new ImageScaleAnimation(themeImageView).start();
                }

                @Override
                public void onError() {
                    themeImageView.setImageResource(R.mipmap.shadow);
                }
            });
        } else {
            themeImageView.setImageResource(R.mipmap.shadow);
        }

        userName.setText(chat.getAccountName());
        // The text is an opening parenthesis, the relative time from ModifyTime, the ago string
        // and a closing parenthesis.
        postTime.setText("(" + DateUtil.getDateTimeAgo(postTime.getContext(), chat.ModifyTime) + postTime.getContext().getResources().getString(R.string.ago) + ")");
        contentView.setText(chat.Title);

        // bound is checked in both callbacks; if the holder was rebound meanwhile, chat differs
        // and the late result is ignored.
        final Chat bound = data;
        // Cancels any Picasso load an earlier bind aimed at this face view, so it cannot overwrite
        // the new face.
        Picasso.with(mActivity).cancelRequest(headIconView);
        UserProxy.getInstance().getProfile(chat.getAccountId(), new EventCallback() {
            @Override
            public void callback(final Event event) {
                if (ret == 1) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (chat != bound) {
                                return;
                            }
                            // Uses the host photo when the profile has a URL; otherwise it draws
                            // an initials face like the failure path.
                            if (!TextUtils.isEmpty(event.HostPhotoUrl)) {
                                Picasso.with(mActivity).load(event.HostPhotoUrl).resize(headIconView.getLayoutParams().width, headIconView.getLayoutParams().height).centerCrop().into(headIconView);
                            } else {
                                FaceLoader.load(headIconView.getContext(), Math.abs(chat.AccountID), Util.getShortName(chat.m_FirstName, chat.m_LastName), Util.getBackgroundColor(chat.AccountID), headIconView.getLayoutParams().width, headIconView);
                            }
                        }
                    });
                } else {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (chat != bound) {
                                return;
                            }
                            // A failed profile request falls back to the initials face, drawn at
                            // the view's layout width.
                            FaceLoader.load(headIconView.getContext(), Math.abs(chat.AccountID), Util.getShortName(chat.m_FirstName, chat.m_LastName), Util.getBackgroundColor(chat.AccountID), headIconView.getLayoutParams().width, headIconView);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void setTileWidth(int w) {

    }
}
