/*
 * Shows a video chat message as a cover thumbnail with its duration, and opens the video in
 * ContainerActivity on click. bindData picks a video address, starts a VideoThumbLoader for it and
 * keeps the loader in a field so the next bind can stop it first. The loader's callbacks send
 * bitmaps and files as messages to uiHandler, which draws them into the cover view on the thread
 * that built the holder. bindData and executeClick choose the address the same way. A FileUrl that
 * is an integer uses chat.AudioUrl, one starting with http is signed by TransferMgr, and any other
 * is used as it is.
 */
package com.garmeren.android.view.room;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.utils.VideoThumbLoader;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

public class VideoChatViewHolder extends BaseChatViewHolder {

    public ImageView playBtnView;
    public ImageView videoCoverView;
    public TextView durationView;

    public VideoChatViewHolder(View itemView, boolean isHost) {
        super(itemView, isHost);
        playBtnView = itemView.findViewById(R.id.video_play_btn);
        videoCoverView = itemView.findViewById(R.id.video_content_view);
        durationView = itemView.findViewById(R.id.duration_view);
    }

    @Override
    public void bindData(Chat chat) {
        super.bindData(chat);
        if (chat.state == 0) {
            goItemBtn.setVisibility(View.VISIBLE);
        } else {
            goItemBtn.setVisibility(View.GONE);
        }
        // The duration shown comes from the integer value of chat.PhotoID.
        durationView.setText(DateUtil.getDurationTime(chat.PhotoID.intValue()));
        // A loader started by an earlier bind is told to stop and dropped before the new one
        // starts.
        if (loader != null) {
            loader.triggerStop();
            loader = null;
        }
        String videoUrl;
        if (Util.isInteger(chat.FileUrl)) {
            videoUrl = chat.AudioUrl;
        } else if (chat.FileUrl.startsWith("http")) {
            videoUrl = TransferMgr.signUrl(chat.FileUrl);
        } else {
            videoUrl = chat.FileUrl;
        }

        new VideoThumbLoader(videoUrl, new VideoThumbLoader.LoadCallback() {
            @Override
            public void initial(VideoThumbLoader loader) {
                // initial hands over the loader so the field can be stopped later, and finish
                // clears it again once loading is over.
                VideoChatViewHolder.this.loader = loader;
            }

            @Override
            public void callback(Bitmap bitmap) {
                // The callbacks send messages instead of setting views, so the cover view is
                // touched only by uiHandler on its own looper's thread.
                Message msg = uiHandler.obtainMessage(0, bitmap);
                uiHandler.sendMessage(msg);
            }

            @Override
            public void callback(File file) {
                Message msg = uiHandler.obtainMessage(1, file);
                uiHandler.sendMessage(msg);
            }

            @Override
            public void finish() {
                loader = null;
            }
        }).load();
    }

    private VideoThumbLoader loader;

    @Override
    protected void configClick() {
        playBtnView.setOnClickListener(itemClickListener);
        videoCoverView.setOnClickListener(itemClickListener);
        durationView.setOnClickListener(itemClickListener);
        playBtnView.setOnLongClickListener(this);
        videoCoverView.setOnLongClickListener(this);
        durationView.setOnLongClickListener(this);
    }

    @Override
    protected void executeClick() {
        if (!TextUtils.isEmpty(chat.FileUrl)) {
            String uri;
            if (Util.isInteger(chat.FileUrl)) {
                uri = chat.AudioUrl;
            } else if (chat.FileUrl.startsWith("http")) {
                uri = TransferMgr.signUrl(chat.FileUrl);
            } else {
                uri = chat.FileUrl;
            }
            // An integer FileUrl with an empty AudioUrl leaves nothing to open, so the click does
            // nothing.
            if (!TextUtils.isEmpty(uri)) {
                ContainerActivity.go(itemView.getContext(), ContainerActivity.TYPE_VIDEO, uri);
            }
        }
    }

    @Override
    protected List<NameValue> getExtraAction() {
        List<NameValue> options = NameValue.list();
        // Detail is offered only for nonzero states, the ones where bindData hides the go button.
        if (chat.state != 0) {
            options.add(new NameValue(itemView.getContext().getString(R.string.detail), Integer.valueOf(6)));
        }
        return options;
    }

    // what == 0: thumbnail bitmap, what == 1: thumbnail file
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                Bitmap bitmap = (Bitmap) msg.obj;
                videoCoverView.setImageBitmap(bitmap);
            } else if (msg.what == 1) {
                File file = (File) msg.obj;
                // A thumbnail file is loaded by Picasso, resized to the cover's layout size and
                // center-cropped.
                Picasso.with(itemView.getContext()).load(file).resize(videoCoverView.getLayoutParams().width, videoCoverView.getLayoutParams().height).centerCrop().into(videoCoverView);
            }
        }
    };
}
