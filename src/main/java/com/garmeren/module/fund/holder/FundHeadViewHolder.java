/*
 * Renders the header card of a fundraising event: the host, the cover image or video thumbnail,
 * the title and description, the goal, the amount raised and a progress bar, plus buttons to share
 * the event and to play its updates. setTileWidth sizes the cover at a 4:3 ratio and stores the
 * width and height that bindData uses to resize cover images. bindData keeps the Event it is
 * given, and the click listeners and the two update methods read it later. updateAmount and
 * updateItemCount change that Event in place and refresh only the views they affect.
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
import com.garmeren.android.activities.AutoPlayActivity;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.Util;
import com.garmeren.android.utils.VideoThumbLoader;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

public class FundHeadViewHolder extends BaseViewHolder<Event> {
    /**
     * Set by bindData and read by every click listener and by updateAmount and updateItemCount, so
     * bindData must run before any of them.
     */
    private Event event;

    private ImageView coverView;
    private View videoPlayFlag;
    private ProgressBar progressBar;
    private View shareBtn;
    private TextView titleView;
    private TextView descView;
    private TextView goalView;
    private TextView currentView;

    private ImageView hostIconView;
    private TextView hostNameView;
    private TextView timeView;

    private TextView updateItemsTextView;
    private View updateItemsBtn;
    /**
     * width and height are written only by setTileWidth and used as the Picasso resize target for
     * the cover, both here and in uiHandler.
     */
    private int width;
    private int height;
    /**
     * Holds the thumbnail loader between its initial and finish callbacks; it is null at other
     * times.
     */
    private VideoThumbLoader loader;
    /**
     * The no-argument Handler is bound to the looper of the thread that builds the holder. It
     * receives what 0 with a Bitmap to show directly, or what 1 with a File that Picasso loads and
     * crops to the cover size.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                Bitmap bitmap = (Bitmap) msg.obj;
                coverView.setImageBitmap(bitmap);
            } else if (msg.what == 1) {
                File file = (File) msg.obj;
                Picasso.with(itemView.getContext()).load(file)
                        .resize(width, height).centerCrop().into(coverView);
            }
        }
    };

    public FundHeadViewHolder(View itemView) {
        super(itemView);
        videoPlayFlag = itemView.findViewById(R.id.video_play_flag);
        coverView = itemView.findViewById(R.id.cover_image_view);
        shareBtn = itemView.findViewById(R.id.share_btn);
        progressBar = itemView.findViewById(R.id.goal_progress_bar);
        titleView = itemView.findViewById(R.id.title_view);
        descView = itemView.findViewById(R.id.desc_view);
        goalView = itemView.findViewById(R.id.goal_text_view);
        currentView = itemView.findViewById(R.id.current_text_view);

        hostIconView = itemView.findViewById(R.id.profile_icon_view);
        hostNameView = itemView.findViewById(R.id.host_name_view);
        timeView = itemView.findViewById(R.id.time_view);

        updateItemsTextView = itemView.findViewById(R.id.update_items_text_view);

        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the server for a share item for this event, passing the event ID,
                // DeviceName and Description with the event-link subtype.
                ChatProxy.getInstance().newShareItem(Event.EVENT_SHARE, event.ID, event.DeviceName, event.Description, Chat.SUBTYPE_LINK_EV, new ChatCallback() {
                    @Override
                    public void callback(Chat c, List<Comment> comments) {
                        // Shares only when ret is 1 and a Chat came back. The shared text falls
                        // back from DeviceName to Description, and the image is the signed cover
                        // URL, or null when there is no cover.
                        if (ret == 1 && c != null) {
                            final ShareEntry entry = new ShareEntry(5, "From " + c.getAccountName() + " (" + mActivity.getResources().getString(R.string.app_name) + ")",
                                    TextUtils.isEmpty(event.DeviceName) ? event.Description : event.DeviceName,
                                    c.getShareUrl(),
                                    TextUtils.isEmpty(event.CoverUrl) ? null : TransferMgr.signUrl(event.CoverUrl), c.getAccountName(),
                                    "");
                            // The callback's thread is not assumed, so the share dialog is started
                            // through runOnUiThread.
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

        updateItemsBtn = itemView.findViewById(R.id.update_items_btn);
        updateItemsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses ":" as the command unless the event carries an "iCMD" transfer-info value.
                String cmd = ":";
                if (event.hasTransferInfo("iCMD")) {
                    cmd = event.getTransferInfo("iCMD");
                }
                EventProxy.getInstance().command(event.ID, cmd, null, null, new CommandCallback() {
                    @Override
                    public void callback() {
                        // When ret is 1 and at least one chat came back, the chat IDs are copied
                        // in order into an array, which opens the auto-play screen on the UI
                        // thread.
                        if (ret == 1 && chats.size() > 0) {
                            long[] ids = new long[chats.size()];
                            for (int i = 0; i < chats.size(); i++) {
                                Chat chat = chats.get(i);
                                ids[i] = chat.ID;
                            }
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AutoPlayActivity.goPlay(mActivity, ids);
                                }
                            });
                        }
                    }
                });
            }
        });

        hostIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityHelper.goProfile(mActivity, event.AccountID);
            }
        });

        coverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cover is treated as an image only if its lowercased URL ends in "jpg" or
                // "png". For example, "clip.JPEG" ends in "jpeg", so it opens in the video viewer.
                if (!TextUtils.isEmpty(event.CoverUrl)) {
                    if (event.CoverUrl.toLowerCase().endsWith("jpg") || event.CoverUrl.toLowerCase().endsWith("png")) {
                        ContainerActivity.go(mActivity, ContainerActivity.TYPE_LARGE_IMAGE, TransferMgr.signUrl(event.CoverUrl));
                    } else {
                        ContainerActivity.go(mActivity, ContainerActivity.TYPE_VIDEO, TransferMgr.signUrl(event.CoverUrl));
                    }

                }
            }
        });
    }

    @Override
    public void bindData(Event data) {
        this.event = data;
        // The avatar size comes from the icon's layout width, so the layout must give that width a
        // fixed value.
        FaceLoader.load(mActivity, event.AccountID, Util.getShortName(event.FirstName, event.LastName),
                Util.getBackgroundColor(event.AccountID),
                hostIconView.getLayoutParams().width, hostIconView);
        hostNameView.setText(event.getAccountName());
        timeView.setText(DateUtil.formatTime(event.CreateTime, "yy-MM-dd HH:mm"));

        // A positive TotalChat shows the button with its count. Zero or a negative count hides it.
        if (event.TotalChat > 0) {
            updateItemsTextView.setText("View Updates " + event.TotalChat + " >");
            updateItemsBtn.setVisibility(View.VISIBLE);
        } else {
            updateItemsBtn.setVisibility(View.GONE);
        }

        // The same extension test as the cover click: images go straight to Picasso and hide the
        // play badge, and anything else is treated as video.
        if (!TextUtils.isEmpty(event.CoverUrl)) {
            if (event.CoverUrl.toLowerCase().endsWith("jpg") || event.CoverUrl.toLowerCase().endsWith("png")) {
                videoPlayFlag.setVisibility(View.GONE);
                Picasso.with(mActivity).load(TransferMgr.signUrl(event.CoverUrl)).resize(width, height).centerCrop().into(coverView);
            } else {
                videoPlayFlag.setVisibility(View.VISIBLE);
                // Thumbnail results may arrive off the UI thread, so each result is wrapped in a
                // Message and handed to uiHandler instead of touching coverView here.
                new VideoThumbLoader(TransferMgr.signUrl(event.CoverUrl), new VideoThumbLoader.LoadCallback() {
                    @Override
                    public void initial(VideoThumbLoader thumbLoader) {
                        loader = thumbLoader;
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
        } else {
            // A gray drawable replaces any image left over from an earlier bind when the event has
            // no cover.
            coverView.setImageDrawable(new ColorDrawable(Color.GRAY));
        }


        // Both texts are set to "" when empty, so a reused holder never shows the previous event's
        // title or description.
        if (!TextUtils.isEmpty(event.DeviceName)) {
            titleView.setText(event.DeviceName);
        }else{
            titleView.setText("");
        }

        if (!TextUtils.isEmpty(event.Description)) {
            descView.setText(event.Description);
        }else{
            descView.setText("");
        }

        goalView.setText("$" + Util.parseInt(event.Points, ",###"));
        currentView.setText("$" + Util.parseInt(event.CashPoints, ",###"));

        // Progress is integer percent of the goal. For example, CashPoints 250 and Points 1000
        // give 250 * 100 / 1000 = 25. A goal of zero or less shows 0 and skips the division.
        if (event.Points > 0) {
            progressBar.setProgress(event.CashPoints * 100 / event.Points);
        } else {
            progressBar.setProgress(0);
        }
    }

    /**
     * Adds a new donation to the bound Event itself, so any other code holding that Event sees the
     * new CashPoints. The progress bar is then recalculated in the same way as in bindData.
     */
    public void updateAmount(int plusAmount) {
        event.CashPoints += plusAmount;
        currentView.setText("$" + Util.parseInt(event.CashPoints, ",###"));
        if (event.Points > 0) {
            progressBar.setProgress(event.CashPoints * 100 / event.Points);
        } else {
            progressBar.setProgress(0);
        }
    }

    /**
     * Shows the updates button whatever the new total is, even though bindData would hide it for a
     * total of zero.
     */
    public void updateItemCount(int count) {
        event.TotalChat += count;
        updateItemsBtn.setVisibility(View.VISIBLE);
        updateItemsTextView.setText("View Updates " + event.TotalChat + " >");
    }

    @Override
    public void setTileWidth(int tileWidth) {
        this.width = tileWidth;
        // Divides before multiplying. For example, a width of 1082 gives 1082 / 4 = 270, and 270 *
        // 3 = 810.
        this.height = tileWidth / 4 * 3;
        coverView.getLayoutParams().height = height;
        RelativeLayout.LayoutParams coverLayoutParams = (RelativeLayout.LayoutParams) shareBtn.getLayoutParams();
        // Places the share button 46dp above the bottom edge of the cover.
        coverLayoutParams.topMargin = height - Util.dip2px(mActivity, 46);

        RelativeLayout.LayoutParams playLayoutParams = (RelativeLayout.LayoutParams)videoPlayFlag.getLayoutParams();
        // Centres the play badge vertically in the cover. For example, a cover height of 810 and a
        // badge height of 120 give (810 - 120) / 2 = 345. This depends on the badge's layout
        // height being fixed in pixels.
        playLayoutParams.topMargin = (height - playLayoutParams.height) / 2;
    }
}
