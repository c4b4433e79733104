/*
 * Builds and drives one card page of a gram pager from a Chat. A Chat with no PageUrl shows a
 * still image from FileUrl, and one with a PageUrl plays that URL as a muted, looping video. The
 * CardView carries this holder as its tag, which lets the pager adapter find the holder again from
 * a page view to start, pause or release playback. start, pause and release only act when the
 * video view is visible, so image cards ignore them.
 */
package com.garmeren.module.gram;

import android.app.Activity;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.timeline.CardDeforeHolder;
import com.garmeren.android.view.timeline.animation.ImageScaleAnimation;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.widget.IjkVideoView;

public class GramCardHolder extends CardDeforeHolder {
    private CardView cardView;
    private ImageView imageView;
    private TextView nameView, descView;
    private TextView time;
    private TextView title;
    private TextView channelView;
    private IjkVideoView videoView;
    private Chat mChat;
    private ImageView play;

    public GramCardHolder(Activity context, ViewGroup container, Long chatId, Chat chat) {
        mContext = context;
        mChatId = chatId;
        // Inflated without attaching, because the pager adds the card to the container itself.
        View view = LayoutInflater.from(context).inflate(R.layout.card_page_item_view, container, false);
        cardView = (CardView) view.findViewById(R.id.fund_card_view);
        // The tag is how GramPageAdapter maps a page view back to its holder in destroyItem, start
        // and pause.
        cardView.setTag(this);
        title = (TextView) view.findViewById(R.id.textView_gram_card_title);
        time = (TextView) view.findViewById(R.id.textView_gram_card_time);
        videoView = (IjkVideoView) view.findViewById(R.id.cover_video_view);
        imageView = (ImageView) view.findViewById(R.id.cover_image_view);
        play = (ImageView) view.findViewById(R.id.play_imageView);
        channelView = (TextView) view.findViewById(R.id.channel_name_view);
        nameView = (TextView) view.findViewById(R.id.fund_name_view);
        descView = (TextView) view.findViewById(R.id.fund_desc_view);

        // Opens whatever chat was bound most recently, since mChat is read at click time.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                forChat(mChat);
            }
        });
    }

    @Override
    public void bindData(Chat data) {
        mChat = data;
        // Title and name are only set when non-empty; a fresh holder per page means no earlier
        // text needs clearing.
        if (!TextUtils.isEmpty(mChat.Title)) {
            title.setText(mChat.Title);
        }
        if (!TextUtils.isEmpty(mChat.Message)) {
            nameView.setText(mChat.Message);
        }
        // Relative time such as "5 minutes" followed by the localized "ago" string.
        time.setText(DateUtil.getDateTimeAgo(time.getContext(), mChat.ModifyTime) + time.getContext().getResources().getString(R.string.ago));
        if (TextUtils.isEmpty(mChat.PageUrl)) {
            // FileUrl is dereferenced here, so a Chat without PageUrl needs a non-null FileUrl;
            // only png or jpg endings are shown, and other file types leave both views as
            // inflated.
            if (mChat.FileUrl.toLowerCase().endsWith("png")||mChat.FileUrl.toLowerCase().endsWith("jpg")) {
                imageView.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.GONE);
                String signUrl = TransferMgr.signUrl(mChat.FileUrl);

                int tempWidth = imageView.getLayoutParams().width;
                int tempHeight = imageView.getLayoutParams().height;
                // The layout's declared size is passed through Util.resize before Picasso crops to
                // it.
                int[] newSize = Util.resize(tempWidth, tempHeight);
                Picasso.with(imageView.getContext()).load(signUrl).resize(newSize[0], newSize[1]).centerCrop().into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        // The scale animation runs only after the bitmap is actually in the view,
                        // and a failed load falls back to the shadow image.
                        new ImageScaleAnimation(imageView).start();
                    }

                    @Override
                    public void onError() {
                        imageView.setImageResource(R.mipmap.shadow);
                    }
                });
            }
        } else {
            imageView.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
            // Loads the native player libraries before the first use of the video view in this
            // branch.
            IjkMediaPlayer.loadLibrariesOnce(null);
            IjkMediaPlayer.native_profileBegin("libijkplayer.so");
            videoView.setVideoPath(mChat.PageUrl);
            videoView.start();
            if (videoView.isPlaying()) {

            }
            // Restarting on completion makes the video loop.
            videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(IMediaPlayer mp) {
                    videoView.start();
                }
            });
            videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(IMediaPlayer mp) {
                    // Volume 0 on both channels keeps the preview silent once the player is
                    // prepared.
                    mp.setVolume(0, 0);
                }
            });


        }
    }

    @Override
    public void forChat(Chat chat) {
        super.forChat(chat);
    }

    @Override
    public CardView getView() {
        return cardView;
    }

    @Override
    public void start() {
        // The visibility check limits playback control to cards bound with a PageUrl, and the play
        // icon is hidden while the video runs.
        if (videoView != null && videoView.getVisibility() == View.VISIBLE) {
            videoView.start();
            play.setVisibility(View.GONE);
        }
    }

    @Override
    public void pause() {
        if (videoView != null && videoView.getVisibility() == View.VISIBLE) {
            videoView.pause();
            // Showing the play icon signals the paused state.
            play.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void release() {
        if (videoView != null && videoView.getVisibility() == View.VISIBLE) {
            videoView.release(true);
        }
    }
}
