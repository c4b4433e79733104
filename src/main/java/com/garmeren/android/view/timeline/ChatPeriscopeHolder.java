/*
 * Binds a Chat as a broadcast tile that shows a cover image or the sender's face, plus name, age,
 * live or replay status, counters, distance and an optional audio play toggle. Each bindData call
 * fills every view and rewires click handling, choosing select mode or multi-click, and it
 * attaches the more button's item screen. Playback state lives in isPlay and is shared by the play
 * button, bindData and a broadcast receiver; each change made by the button or by bindData is
 * posted on the event bus as a ZorroEvent. The receiver is registered from bindData and must be
 * released through unregister before the activity goes away.
 */
package com.garmeren.android.view.timeline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.ApplicationContext;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.events.SelectItemEvent;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.timeline.animation.ImageScaleAnimation;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.zorro.ZorroEvent;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class ChatPeriscopeHolder extends BaseViewHolder<Chat> {
    /**
     * Each holder keeps its own receiver, registered on its first audio bind and released by
     * unregister.
     */
    private BroadcastReceiver mBroadcastReceiver;
    private static final String TAG = "ChatPeriscopeHolder";
    public Chat chat;
    public Event event;
    public TextView nameView;
    public TextView timeView;
    public TextView durationView;
    public TextView statusView;
    public ImageView coverView;
    public TextView titleView;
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
    public View maskView;
    private ImageView playBtn;
    /**
     * This stays zero until setTileWidth is called; when it is positive, the cover is sized as a
     * square with this side.
     */
    private int tileWidth;
    private boolean isPlay = false;

    public ChatPeriscopeHolder(View contentView) {
        super(contentView);
        playBtn = (RoundedImageView) contentView.findViewById(R.id.play_btn);
        maskView = contentView.findViewById(R.id.mask_view);
        nameView = (TextView) contentView.findViewById(R.id.user_name_view);
        timeView = (TextView) contentView.findViewById(R.id.time_view);
        durationView = (TextView) contentView.findViewById(R.id.duration_view);
        statusView = (TextView) contentView.findViewById(R.id.status_view);
        coverView = (ImageView) contentView.findViewById(R.id.cover_image_view);
        titleView = (TextView) contentView.findViewById(R.id.title_view);

        commentView = (TextView) contentView.findViewById(R.id.chat_count_view);
        distanceView = (TextView) contentView.findViewById(R.id.location_distance_view);
        viewerView = (TextView) contentView.findViewById(R.id.viewer_count_view);
        shareView = (TextView) contentView.findViewById(R.id.share_count_view);
        favView = (TextView) contentView.findViewById(R.id.fav_count_view);

        commentIcon = (ImageView) contentView.findViewById(R.id.chat_count_icon);
        distanceIcon = (ImageView) contentView.findViewById(R.id.location_distance_icon);
        viewerIcon = (ImageView) contentView.findViewById(R.id.viewer_count_icon);
        shareIcon = (ImageView) contentView.findViewById(R.id.share_count_icon);
        favIcon = (ImageView) contentView.findViewById(R.id.fav_count_icon);
        moreView = (ImageView) contentView.findViewById(R.id.more_view);

    }

    @Override
    public void bindData(Chat c) {
        // Play state survives a rebind to the same PageUrl and is cleared when the URL changes; on
        // the first bind, while chat is still null, isPlay keeps its value.
        if (chat != null && c != null && !TextUtils.equals(chat.PageUrl, c.PageUrl)) {
            isPlay = false;
        }
        chat = c;

        // This changes the model itself: a URL ending in -.m3u8 whose chat was modified more than
        // FIVE_MINUTES ago becomes -event.m3u8. For example, x-.m3u8 bound six minutes after its
        // last change becomes x-event.m3u8, and the check below then labels it a replay.
        if (chat.PageUrl != null && chat.PageUrl.endsWith("-.m3u8") && System.currentTimeMillis() - chat.ModifyTime > Constant.FIVE_MINUTES) {
            chat.PageUrl = chat.PageUrl.replaceAll("-.m3u8", "-event.m3u8");
        }

        String shortname = Util.getShortName(chat.m_FirstName, chat.m_LastName);
        // Without a tile width, the two sides come from the cover's layout params; with a tile
        // width of, say, 300, both sides are 300 before Util.resize.
        int tempWidth = tileWidth > 0 ? tileWidth : coverView.getLayoutParams().width;
        int tempHeight = tileWidth > 0 ? tileWidth : coverView.getLayoutParams().height;
        int[] newSize = Util.resize(tempWidth, tempHeight);
        if (chat.FileUrl != null && chat.FileUrl.length() > 0) {
            String signUrl = TransferMgr.signUrl(chat.FileUrl);
            // centerCrop fills the resized box; a cover that loads plays the scale animation, and
            // one that fails falls back to the shadow drawable.
            Picasso.with(coverView.getContext()).load(signUrl).resize(newSize[0], newSize[1]).centerCrop().into(coverView, new Callback() {
                @Override
                public void onSuccess() {
                    new ImageScaleAnimation(coverView).start();
                }

                @Override
                public void onError() {
                    coverView.setImageResource(R.mipmap.shadow);
                }
            });
        } else {
            // With no cover file, the sender's face with the short name is drawn instead, at the
            // computed width.
            FaceLoader.load(mActivity, chat.AccountID, shortname, Util.getBackgroundColor(chat.AccountID), newSize[0], coverView);
        }
        nameView.setText(chat.getAccountName());
        // The text reads as the relative age followed by the ago string, inside parentheses.
        timeView.setText("(" + DateUtil.getDateTimeAgo(timeView.getContext(), chat.ModifyTime) + timeView.getContext().getResources().getString(R.string.ago) + ")");
        if (!TextUtils.isEmpty(chat.PageUrl)) {
            // PhotoID must be non-null whenever PageUrl is set, because intValue is called on it;
            // its value times 10 is passed to getDurationTime.
            durationView.setText(DateUtil.getDurationTime(chat.PhotoID.intValue() * 10));
            // VOD or event playlists and youtu.be links count as replays; any other non-empty
            // PageUrl is shown as live.
            if (chat.PageUrl.endsWith("-vod.m3u8") || chat.PageUrl.endsWith("-event.m3u8") || chat.PageUrl.contains("//youtu.be")) {
                statusView.setText(ApplicationContext.getApplication().getString(R.string.broadcast_state_replay));
            } else {
                statusView.setText(ApplicationContext.getApplication().getString(R.string.broadcast_state_living));
            }
            statusView.setVisibility(View.VISIBLE);
            durationView.setVisibility(View.VISIBLE);
        } else {
            durationView.setVisibility(View.GONE);
            statusView.setVisibility(View.GONE);
        }

        titleView.setText(chat.Title);

        // Each counter and its icon appear only for a value above zero; null or zero hides both.
        if (chat.CommentCount != null && chat.CommentCount > 0) {
            commentView.setText(Util.floatString(chat.CommentCount));
            commentView.setVisibility(View.VISIBLE);
            commentIcon.setVisibility(View.VISIBLE);
        } else {
            commentView.setVisibility(View.GONE);
            commentIcon.setVisibility(View.GONE);
        }

        // Distance is measured from the location held in AppConfiguration; an invalid chat
        // location hides the text and the icon.
        if (Util.validateLocation(chat.Lat, chat.Log)) {
            Double distance = Util.distance(AppConfiguration.get().lat, AppConfiguration.get().lng, chat.Lat, chat.Log);
            distanceView.setText(Util.convertDistance(distanceView.getContext(), distance));
            distanceView.setVisibility(View.VISIBLE);
            distanceIcon.setVisibility(View.VISIBLE);
        } else {
            distanceView.setText(R.string.unknow_planet);
            distanceView.setVisibility(View.GONE);
            distanceIcon.setVisibility(View.GONE);
        }

        if (chat.ViewerCount != null && chat.ViewerCount > 0) {
            viewerView.setText(Util.floatString(chat.ViewerCount));
            viewerView.setVisibility(View.VISIBLE);
            viewerIcon.setVisibility(View.VISIBLE);
        } else {
            viewerView.setVisibility(View.GONE);
            viewerIcon.setVisibility(View.GONE);
        }

        if (chat.ShareCount != null && chat.ShareCount > 0) {
            shareView.setText(Util.floatString(chat.ShareCount));
            shareView.setVisibility(View.VISIBLE);
            shareIcon.setVisibility(View.VISIBLE);
        } else {
            shareView.setVisibility(View.GONE);
            shareIcon.setVisibility(View.GONE);
        }

        if (chat.VoteNumber != null && chat.VoteNumber > 0) {
            favView.setText(Util.floatString(chat.VoteNumber));
            favView.setVisibility(View.VISIBLE);
            favIcon.setVisibility(View.VISIBLE);
        } else {
            favView.setVisibility(View.GONE);
            favIcon.setVisibility(View.GONE);
        }
        // The listeners are set again on every bind so they follow the current select mode; in
        // select mode a tap returns the chat over the event bus and closes the activity, and
        // otherwise setOnMultiClick handles taps.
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

        // moreView may be absent from the layout, so the listener is attached only when the view
        // was found.
        if (moreView != null) {
            moreView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (chat != null) {
                        ItemActivity.goActivity(moreView.getContext(), chat.getFollowingId(), chat.ID);
                    }
                }
            });
        }
        // The audio control appears only when a zorroDomain is configured and the chat carries an
        // "audio" extra.
        if (!TextUtils.isEmpty(AppConfiguration.get().zorroDomain) && chat.hasExtraInfo("audio")) {
            playBtn.setVisibility(View.VISIBLE);
            if (isPlay) {
                playBtn.setImageResource(R.mipmap.zorro_pose);
            } else {
                playBtn.setImageResource(R.mipmap.zorro_play);
            }
            // Every bind re-posts the holder's current play state for this PageUrl, so each rebind
            // tells listeners whether this stream should play.
            EventBus.getBus().post(new ZorroEvent(isPlay, chat.PageUrl, 1));
            playBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // isPlay belongs to the holder, not the chat; it is reset when the holder is
                    // bound to a chat with a different PageUrl.
                    isPlay = !isPlay;
                    EventBus.getBus().post(new ZorroEvent(isPlay, chat.PageUrl, 1));
                    if (isPlay) {
                        playBtn.setImageResource(R.mipmap.zorro_pose);
                    } else {
                        playBtn.setImageResource(R.mipmap.zorro_play);
                    }
                }
            });
            // The receiver is registered once per holder and kept until unregister.
            if (mBroadcastReceiver == null) {
                mBroadcastReceiver = new MyBroadCastReceiver();
                IntentFilter intentFilter = new IntentFilter();
                // Only intents with the "sendBroad" action reach the receiver.
                intentFilter.addAction("sendBroad");
                mActivity.registerReceiver(mBroadcastReceiver, intentFilter);
            }

        } else {
            playBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void setTileWidth(int width) {
        // The new width takes effect on the next bindData, where it sets both sides of the cover.
        this.tileWidth = width;
    }

    @Override
    public void onSingleClicked() {
        // After forChat handles the tap, an audio chat's stream is told to stop and the button
        // shows the play icon.
        forChat(chat);

        if (!TextUtils.isEmpty(AppConfiguration.get().zorroDomain) && chat.hasExtraInfo("audio")) {
            EventBus.getBus().post(new ZorroEvent(false, chat.PageUrl, 1));
            playBtn.setImageResource(R.mipmap.zorro_play);
        }
    }

    @Override
    public void onDoubleClicked() {
        // A double tap goes to forChatList and leaves the audio state untouched.
        forChatList();
    }

    @Override
    public void unregister() {
        super.unregister();
        // The field is null when no bound chat had audio or the receiver was already released.
        if (mBroadcastReceiver != null) {
            mActivity.unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
    }

    /**
     * The receiver mirrors playback reported by broadcast, comparing the intent's name extra with
     * the bound chat's PageUrl.
     */
    public class MyBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // A missing or empty name extra leaves the button unchanged.
                String url = intent.getStringExtra("name");
                if (!TextUtils.isEmpty(url)) {
                    // A null PageUrl never matches.
                    if (url.equals(chat.PageUrl)) {
                        // A match means this tile's stream is playing, so the pause icon is shown.
                        playBtn.setImageResource(R.mipmap.zorro_pose);
                        isPlay = true;
                    } else if ("name".equals(url)) {
                        playBtn.setImageResource(R.mipmap.zorro_play);
                        isPlay = false;
                    } else {
                        playBtn.setImageResource(R.mipmap.zorro_play);
                        isPlay = false;
                    }
                }
            }
        }
    }

}
