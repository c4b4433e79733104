/*
 * Shows a voice chat message as a play tile with its duration and an optional recognized text, and
 * starts playback through VoicePlayService on click. The constructor lays the tile out on the
 * right for the host and on the left otherwise, and registers the holder on the Otto EventBus;
 * onDestroy is what unregisters it. bindData and the two event handlers keep the play icon in step
 * with the service. A frame animation runs while the chat's FileUrl contains the file being played
 * and stops on a matching VoiceStopEvent. A SpeechRecognizeEvent for the same file writes the
 * recognized text into chat.Title and the text view.
 */
package com.garmeren.android.view.room;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.SpeechRecognizeEvent;
import com.garmeren.android.events.VoiceStopEvent;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.model.Chat;
import com.garmeren.android.service.VoicePlayService;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.Util;
import com.squareup.otto.Subscribe;

import java.util.List;

public class VoiceChatViewHolder extends BaseChatViewHolder {

    public TextView durationView;
    public TextView textView;
    public ImageView playView;

    /**
     * Each holder has one animation drawable, swapped into playView while its chat is playing.
     */
    private AnimationDrawable frameAnim = null;

    public LinearLayout voiceTile;

    public VoiceChatViewHolder(View itemView, boolean isHost) {
        super(itemView, isHost);
        goItemBtn.setVisibility(View.GONE);
        durationView = itemView.findViewById(R.id.duration_view);
        textView = itemView.findViewById(R.id.text_view);
        playView = itemView.findViewById(R.id.voice_view);
        voiceTile = itemView.findViewById(R.id.voice_tile);

        frameAnim = (AnimationDrawable) itemView.getContext().getResources().getDrawable(R.drawable.room_voice_play_anim);
        RelativeLayout.LayoutParams tileLayout = (RelativeLayout.LayoutParams) voiceTile.getLayoutParams();
        RelativeLayout.LayoutParams textLayout = (RelativeLayout.LayoutParams) textView.getLayoutParams();
        RelativeLayout.LayoutParams durationLayout = (RelativeLayout.LayoutParams) durationView.getLayoutParams();
        // Host messages align right, with the duration to the tile's left, the outgoing
        // background, a green tint and the icon turned 180 degrees. Other messages mirror this on
        // the left.
        if (isHost) {
            tileLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            textLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            durationLayout.addRule(RelativeLayout.LEFT_OF, R.id.voice_tile);
            voiceTile.setGravity(Gravity.RIGHT);
            voiceTile.setBackgroundResource(R.drawable.chat_msg_to);
            playView.setColorFilter(itemView.getContext().getResources().getColor(R.color.icon_green));
            playView.setRotation(180);
        } else {
            tileLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            textLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            voiceTile.setGravity(Gravity.LEFT);
            durationLayout.addRule(RelativeLayout.RIGHT_OF, R.id.voice_tile);
            playView.setColorFilter(itemView.getContext().getResources().getColor(R.color.black_black_middle));
            voiceTile.setBackgroundResource(R.drawable.chat_msg_from);
            playView.setRotation(0);
        }
        EventBus.getBus().register(this);
    }

    @Override
    public void bindData(Chat chat) {
        super.bindData(chat);
        durationView.setText(DateUtil.getDurationTime(chat.PhotoID.intValue()));
        // chat.Title holds any recognized text, filled in by whenSpeechRecognize, so a rebind
        // shows it again.
        if (!TextUtils.isEmpty(chat.Title)) {
            textView.setText(chat.Title);
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }

        // When the service has no instance or nothing current, the icon is left as it was.
        if (chat.FileUrl != null && VoicePlayService.getInstance() != null &&
                VoicePlayService.getInstance().getCurrent() != null) {
            // Matching is by substring: the current value only has to appear somewhere in FileUrl.
            if (chat.FileUrl.contains(VoicePlayService.getInstance().getCurrent())) {
                playView.setImageDrawable(frameAnim);
                frameAnim.start();
            } else {
                frameAnim.stop();
                playView.setImageResource(R.drawable.voice_playing_f3);
            }
        }
    }

    @Override
    protected void configClick() {
        playView.setOnClickListener(itemClickListener);
        playView.setOnLongClickListener(this);
        voiceTile.setOnLongClickListener(this);
    }

    @Override
    protected void executeClick() {
        if (!TextUtils.isEmpty(chat.FileUrl)) {
            String uri;
            // An integer FileUrl plays chat.AudioUrl, an http one is signed, and any other is
            // played as it is.
            if (Util.isInteger(chat.FileUrl)) {
                uri = chat.AudioUrl;
            } else if (chat.FileUrl.startsWith("http")) {
                uri = TransferMgr.signUrl(chat.FileUrl);
            } else {
                uri = chat.FileUrl;
            }
            if (!TextUtils.isEmpty(uri)) {
                // The animation starts at once, before the service reports anything; whenVoiceStop
                // later stops it.
                playView.setImageDrawable(frameAnim);
                frameAnim.start();
                Intent startServiceIntent = new Intent(itemView.getContext(), VoicePlayService.class);
                // The service receives the address under "url" and the action code 0 under
                // "action".
                startServiceIntent.putExtra("url", uri);
                startServiceIntent.putExtra("action", 0);
                itemView.getContext().startService(startServiceIntent);
            }
        }
    }

    @Override
    protected List<NameValue> getExtraAction() {
        List<NameValue> options = NameValue.list();
        options.add(new NameValue(itemView.getContext().getString(R.string.recognize), Integer.valueOf(7)));
        options.add(new NameValue(itemView.getContext().getString(R.string.detail), Integer.valueOf(6)));
        return options;
    }

    @Subscribe
    public void whenVoiceStop(final VoiceStopEvent ev) {
        // Each registered holder gets every stop event and reacts only when its own FileUrl
        // contains the stopped file name.
        if (chat != null && chat.FileUrl != null && ev.filename != null && chat.FileUrl.contains(ev.filename)) {
            frameAnim.stop();
            playView.setImageResource(R.drawable.voice_playing_f3);
        }
    }

    @Subscribe
    public void whenSpeechRecognize(final SpeechRecognizeEvent ev) {
        if (chat != null && chat.FileUrl != null && ev.text != null) {
            if (chat.FileUrl.contains(ev.filename)) {
                // Writing the text into chat.Title keeps it for later binds of the same Chat
                // object.
                chat.Title = ev.text;
                textView.setVisibility(View.VISIBLE);
                textView.setText(ev.text);
            }
        }
    }

    public void onDestroy() {
        EventBus.getBus().unregister(this);
    }
}
