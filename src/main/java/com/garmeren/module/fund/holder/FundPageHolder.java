/*
 * Builds one page card for a fundraiser in a pager, showing the category, the name, the
 * description and a cover. The cover is an image, or a muted video that loops. The owner of the
 * page drives playback through start, pause and release, which act only when the last bind chose
 * the video view.
 */
package com.garmeren.module.fund.holder;

import android.app.Activity;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.widget.BasePageHolder;
import com.squareup.picasso.Picasso;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.widget.IjkVideoView;

public class FundPageHolder extends BasePageHolder<Event> {
    private CardView cardView;
    private IjkVideoView videoView;
    private ImageView imageView;
    private TextView channelView;
    private TextView nameView;
    private TextView descView;

    /**
     * The event from the last bind. The card's click listener opens it, so it is null until bind
     * runs.
     */
    private Event mEvent;

    public FundPageHolder(Activity activity, ViewGroup container, Long channelId) {
        this.mActivity = activity;
        this.mContainer = container;
        this.mChannelId = channelId;

        View view = LayoutInflater.from(activity).inflate(R.layout.fund_page_item_view, container, false);

        cardView = view.findViewById(R.id.fund_card_view);
        // Tagging the card with its holder lets code that only has the card view get the holder
        // back through getTag.
        cardView.setTag(this);
        videoView = view.findViewById(R.id.cover_video_view);
        imageView = view.findViewById(R.id.cover_image_view);
        channelView = view.findViewById(R.id.channel_name_view);
        nameView = view.findViewById(R.id.fund_name_view);
        descView = view.findViewById(R.id.fund_desc_view);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityHelper.goEvent(mActivity, mEvent);
            }
        });
    }

    @Override
    public void bind(Event event, int pos, int count) {
        mEvent = event;
        // Each text is set only when a value is present, so an empty field keeps whatever the view
        // already showed.
        if (event.hasTransferInfo("category")) {
            channelView.setText(event.getTransferInfo("category"));
        }
        if (!TextUtils.isEmpty(event.DeviceName)) {
            nameView.setText(event.DeviceName);
        }
        if (!TextUtils.isEmpty(event.Description)) {
            descView.setText(event.Description);
        }
        if (!TextUtils.isEmpty(event.CoverUrl)) {
            // Any cover URL that does not end in "png" or "jpg" after lowercasing is played as
            // video. For example, "a.jpeg" takes the video path.
            if (!event.CoverUrl.toLowerCase().endsWith("png") && !event.CoverUrl.toLowerCase().endsWith("jpg")) {
                imageView.setVisibility(View.GONE);
                videoView.setVisibility(View.VISIBLE);
                // When checkCpuArchInfo returns false the platform player is used, and otherwise
                // the Ijk player.
                if (!SystemUtil.checkCpuArchInfo()) {
                    videoView.setAndroidPlayer();
                } else {
                    videoView.setIjkPlayer();
                }
                // Restarting on completion makes the cover loop, and zero volume on prepare keeps
                // it silent.
                videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(IMediaPlayer mp) {
                        videoView.start();
                    }
                });
                videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(IMediaPlayer mp) {
                        mp.setVolume(0, 0);
                    }
                });
                videoView.setVideoPath(TransferMgr.signUrl(event.CoverUrl));
            } else {
                imageView.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.GONE);
                Picasso.with(mActivity).load(TransferMgr.signUrl(event.CoverUrl)).into(imageView);
            }
        }
    }

    @Override
    public void start() {
        // Playback follows the visibility of the video view, which bind sets to VISIBLE only for a
        // video cover.
        if (videoView.getVisibility() == View.VISIBLE) {
            videoView.start();
        }
    }

    @Override
    public void pause() {
        if (videoView.getVisibility() == View.VISIBLE) {
            videoView.pause();
        }
    }

    @Override
    public void release() {
        if (videoView.getVisibility() == View.VISIBLE) {
            // Release is skipped for image covers, because bind never set a path on the video view
            // in that case.
            videoView.release(true);
        }
    }

    @Override
    public CardView getView() {
        return cardView;
    }
}
