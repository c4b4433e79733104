/*
 * Shows one fundraising event as a list tile with a cover image or video thumbnail, a title, a
 * description, the goal and current amounts, and a progress bar. setTileWidth fixes the 4:3 cover
 * size that bindData later passes to Picasso, so it has to run before bindData. Each bindData call
 * stops the previous thumbnail loader and Picasso request before starting a new cover load. Video
 * thumbnails come back through uiHandler, which sets them on coverView from the thread that built
 * the holder. The share button and the whole tile act on whichever event was bound last.
 */
package com.garmeren.module.fund.holder;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.EventTimelineActivity;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.Util;
import com.garmeren.android.utils.VideoThumbLoader;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

public class FundViewHolder extends BaseViewHolder<Event>{
    private TextView titleView;
    private TextView descView;
    private View videoPlayFlag;
    private ImageView coverView;
    private TextView goalView, currentView;
    private ProgressBar progressBar;
    private View shareBtn;
    private int width;
    private int height;
    /**
     * Last bound event, read later by the click listeners, so a click always acts on the current
     * binding.
     */
    private Event event;
    /**
     * Video thumbnail loader still running for this holder, handed in through initial() and
     * cleared by finish() or the next bindData.
     */
    private VideoThumbLoader loader;

    /**
     * Created with no Looper argument, so messages run on the thread that constructed the holder;
     * what 0 carries a ready Bitmap, what 1 a File that Picasso decodes and crops to the tile
     * size.
     */
    private Handler uiHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                Bitmap bitmap = (Bitmap) msg.obj;
                coverView.setImageBitmap(bitmap);
            }
            else if (msg.what == 1) {
                File file = (File) msg.obj;
                Picasso.with(itemView.getContext())
                        .load(file)
                        .resize(width, height)
                        .centerCrop()
                        .into(coverView);
            }
        }
    };

    public FundViewHolder(final View itemView) {
        super(itemView);
        videoPlayFlag = itemView.findViewById(R.id.video_play_flag);
        coverView = (ImageView) itemView.findViewById(R.id.cover_image_view);
        shareBtn = itemView.findViewById(R.id.share_btn);
        progressBar = (ProgressBar) itemView.findViewById(R.id.goal_progress_bar);
        titleView = (TextView) itemView.findViewById(R.id.title_view);
        descView = (TextView) itemView.findViewById(R.id.desc_view);
        goalView = (TextView) itemView.findViewById(R.id.goal_text_view);
        currentView = (TextView) itemView.findViewById(R.id.current_text_view);
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the server to create a share item for the current event; nothing is shared
                // unless the callback gets a non-null Chat with ret equal to 1.
                ChatProxy.getInstance().newShareItem(Event.EVENT_SHARE, event.ID, event.DeviceName, event.Description, Chat.SUBTYPE_LINK_EV, new ChatCallback() {
                    @Override
                    public void callback(final Chat c, List<Comment> comments) {
                        if (ret == 1 && c != null) {
                            // Title reads "From <account> (<app name>)", the text is the device
                            // name or else the description, and the cover is signed only when a
                            // cover URL exists, otherwise null.
                            final ShareEntry entry = new ShareEntry(5, "From " + c.getAccountName() + " ("+ mActivity.getResources().getString(R.string.app_name) +")", !TextUtils.isEmpty(event.DeviceName) ? event.DeviceName: event.Description, c.getShareUrl(), !TextUtils.isEmpty(event.CoverUrl) ? TransferMgr.signUrl(event.CoverUrl) : null, c.getAccountName(), "");
                            // The share dialog needs an Activity context, so it is launched
                            // through runOnUiThread instead of directly from the callback.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ShareHelper.sendShare(mActivity, entry);
                                }
                            });
                        }
                    }
                });
            }
        });

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTimelineActivity.goActivity(mActivity, event.ID);
            }
        });
    }

    @Override
    public void bindData(final Event data) {
        event = data;
        // Holders are reused, so the previous event's loader is stopped and its Picasso request
        // cancelled; otherwise an older cover could arrive after the new one and replace it.
        if (loader != null) {
            loader.triggerStop();
            loader = null;
        }
        Picasso.with(mActivity).cancelRequest(coverView);
        if (!TextUtils.isEmpty(event.CoverUrl)) {
            // A lower-cased URL ending in "jpg" or "png" is treated as a still image, and any
            // other ending goes to the video thumbnail path with the play marker shown.
            if (event.CoverUrl.toLowerCase().endsWith("jpg") || event.CoverUrl.toLowerCase().endsWith("png")) {
                videoPlayFlag.setVisibility(View.GONE);
                // Picasso rejects a 0 by 0 resize, so width and height must already be set by
                // setTileWidth.
                Picasso.with(mActivity)
                        .load(TransferMgr.signUrl(event.CoverUrl))
                        .resize(width, height)
                        .centerCrop()
                        .into(coverView);
            }
            else {
                videoPlayFlag.setVisibility(View.VISIBLE);
                // Results reach uiHandler as messages instead of touching coverView directly,
                // which keeps view updates on the handler's thread.
                new VideoThumbLoader(TransferMgr.signUrl(event.CoverUrl), new VideoThumbLoader.LoadCallback() {
                    @Override
                    public void initial(VideoThumbLoader l) {
                        loader = l;
                    }

                    @Override
                    public void callback(Bitmap bitmap) {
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
        }
        else {
            coverView.setImageDrawable(new ColorDrawable(Color.GRAY));
        }
        // Empty fields are cleared explicitly so a reused tile does not keep text from its
        // previous event.
        if (!TextUtils.isEmpty(event.DeviceName))
            titleView.setText(event.DeviceName);
        else
            titleView.setText("");
        if (!TextUtils.isEmpty(event.Description))
            descView.setText(event.Description);
        else
            descView.setText("");
        // Both amounts are formatted by Util.parseInt with the ",###" pattern and prefixed with a
        // dollar sign.
        goalView.setText("$"+ Util.parseInt(event.Points, ",###"));
        currentView.setText("$"+Util.parseInt(event.CashPoints, ",###"));
        // The guard avoids division by zero, and integer math truncates, for example 250 of 1000
        // gives 25 and 999 of 1000 gives 99.
        if (event.Points > 0) {
            progressBar.setProgress(event.CashPoints * 100 / event.Points);
        }
        else {
            progressBar.setProgress(0);
        }
    }

    @Override
    public void setTileWidth(int w) {
        width = w;
        // Divides before multiplying, so the 4:3 height is rounded down to a multiple of 3, for
        // example w 1081 gives 270 * 3 = 810.
        height = w/4*3;
        coverView.getLayoutParams().height = height;
        RelativeLayout.LayoutParams coverLayoutParams = (RelativeLayout.LayoutParams) shareBtn.getLayoutParams();
        // Places the share button 46dp above the bottom edge of the cover.
        coverLayoutParams.topMargin = height - Util.dip2px(mActivity, 46);
        RelativeLayout.LayoutParams playLayoutParams = (RelativeLayout.LayoutParams) videoPlayFlag.getLayoutParams();
        // Centers the play marker vertically on the cover, for example (810 - 120) / 2 = 345 for a
        // 120px marker.
        playLayoutParams.topMargin = (height - playLayoutParams.height)/2;
    }
}
