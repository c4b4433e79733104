/*
 * Chat row for a broadcast item: a thumbnail, duration, title and rich-text description. A tap
 * plays audio through VoicePlayService or opens HLSPlayerActivity for video. bindData extends the
 * base binding with these views. configClick sends taps on the thumbnail, duration and title to
 * itemClickListener, and long presses on all four views to the option dialog.
 */
package com.garmeren.android.view.room;

import android.content.Intent;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.HLSPlayerActivity;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.model.Chat;
import com.garmeren.android.service.VoicePlayService;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.Util;
import com.squareup.picasso.Picasso;

import java.util.List;

public class BroadcastChatViewHolder extends BaseChatViewHolder {
    public ImageView themeView;
    public TextView durationView;
    public TextView descriptionView;
    public TextView titleView;

    public BroadcastChatViewHolder(View itemView, boolean isHost) {
        super(itemView, isHost);
        durationView = (TextView) itemView.findViewById(R.id.duration_time_view);
        themeView = (ImageView) itemView.findViewById(R.id.theme_image_view);
        descriptionView = (TextView) itemView.findViewById(R.id.description_view);
        // Lets links in the rich-text description respond to taps.
        descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
        titleView = (TextView) itemView.findViewById(R.id.title_view);
    }

    @Override
    public void bindData(final Chat chat) {
        super.bindData(chat);
        
        // The item button appears only for messages in state 0; getExtraAction offers detail for
        // the other states.
        if (chat.state == 0) {
            goItemBtn.setVisibility(View.VISIBLE);
        } else {
            goItemBtn.setVisibility(View.GONE);
        }

        // "#audio" in ExtraInfo selects the audio icon. Otherwise a non-empty FileUrl is signed
        // and loaded by Picasso, cropped to the view's layout size. With neither, the video icon
        // is shown.
        if (chat.ExtraInfo != null && chat.ExtraInfo.contains("#audio")) {
            themeView.setImageResource(R.mipmap.add_liveaudio);
        } else {
            if (chat.FileUrl != null && chat.FileUrl.length() > 0) {
                Picasso.with(themeView.getContext()).load(TransferMgr.signUrl(chat.FileUrl)).resize(themeView.getLayoutParams().width,
                        themeView.getLayoutParams().height).centerCrop().into(themeView);
            } else {
                themeView.setImageResource(R.mipmap.add_livevideo);
            }
        }

        // Example: PhotoID 5 gives (5 + 1) * 10 = 60 for getDurationTime.
        durationView.setText(DateUtil.getDurationTime((chat.PhotoID + 1) * 10));
        Util.setRichText(descriptionView, chat.Message);
        titleView.setText(chat.Title);
    }

    @Override
    protected void configClick() {
        themeView.setOnClickListener(itemClickListener);
        durationView.setOnClickListener(itemClickListener);
        titleView.setOnClickListener(itemClickListener);
        // The description gets only long-press handling, so taps on it reach its links rather than
        // starting playback.
        descriptionView.setOnLongClickListener(this);
        themeView.setOnLongClickListener(this);
        durationView.setOnLongClickListener(this);
        titleView.setOnLongClickListener(this);
        descriptionView.setOnLongClickListener(this);
    }

    @Override
    protected void executeClick() {
        // Playback needs a PageUrl; without one a tap does nothing.
        if (chat != null && chat.PageUrl != null) {
            if (chat.hasExtraInfo("audio")) {
                Intent intent = new Intent(itemView.getContext(), VoicePlayService.class);
                intent.putExtra("url", TransferMgr.signUrl(chat.PageUrl));
                intent.putExtra("action", 0);
                itemView.getContext().startService(intent);
            } else {
                // A nonzero ReferenceID, taken as its absolute value, is passed in place of the
                // chat's own ID.
                HLSPlayerActivity.goPlay(itemView.getContext(), null, chat.ReferenceID != 0 ? Math.abs(chat.ReferenceID) : chat.ID, chat.PageUrl);
            }
        }
    }

    @Override
    protected List<NameValue> getExtraAction() {
        List<NameValue> options = NameValue.list();
        // Detail is added for messages not in state 0, which have no visible item button.
        if (chat.state != 0) {
            options.add(new NameValue(itemView.getContext().getString(R.string.detail), ACTION_DETAIL));
        }
        return options;
    }
}
