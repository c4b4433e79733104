/*
 * Binds one Chat into a timeline row: a theme image, the author's icon and name, age, duration,
 * title and message text, distance, viewer count, price, group count and a coloured action badge.
 * bindData does all the work and can run again on the same holder for another chat, so each branch
 * sets every view it touches, including clearing click listeners, to leave nothing from the
 * previous bind. The badge state comes from the suffix of PageUrl, from whether the chat belongs
 * to the signed-in account and, for live streams, from whether a local cache folder exists.
 * setTileWidth, when called, makes the theme area square and also sets the image size that
 * bindData requests.
 */
package com.garmeren.android.view.timeline;

import android.os.Build;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.ApplicationContext;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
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
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

public class ChatRedHolder extends BaseViewHolder<Chat> {
    private static final String TAG = "ChatFullHolder";

    /**
     * Set by bindData and read by every click listener when tapped, so listeners act on the most
     * recently bound chat; it is null until the first bind.
     */
    public Chat chat;
    /**
     * Zero until setTileWidth is called; bindData then falls back to the theme view's own layout
     * size.
     */
    private int tileWidth;

    public View themeLayout;
    public View actionLayout;
    private View moreView;

    public ImageView headIconView; //Profile icon
    public TextView nameView; //Post author name
    public TextView timeView; //Post time
    public TextView durationView; //Video durationView
    public TextView actionView; //The state of post: Live, Replay, etc

    public ImageView themeView; //Post's theme
    public TextView descriptionView; //Message
    public TextView distanceView; //Distance from you
    public TextView viewerView; //The count of viewers

    public ImageView distanceIcon;
    public ImageView viewerIcon;

    private TextView priceAmountView; //value of cash points
    private ImageView priceIconView; //cash icon

    //Group
    private View groupLayout;
    private TextView groupItemCountView;

    public ChatRedHolder(View itemView) {
        super(itemView);
        themeLayout = itemView.findViewById(R.id.theme_layout);
        actionLayout = itemView.findViewById(R.id.action_layout);
        moreView = itemView.findViewById(R.id.more_view);
        headIconView = (ImageView) itemView.findViewById(R.id.head_icon_view);
        nameView = (TextView) itemView.findViewById(R.id.user_name_view);
        timeView = (TextView) itemView.findViewById(R.id.time_view);
        durationView = (TextView) itemView.findViewById(R.id.duration_time_view);
        actionView = (TextView) itemView.findViewById(R.id.action_text_view);

        themeView = (ImageView) itemView.findViewById(R.id.theme_image_view);
        descriptionView = (TextView) itemView.findViewById(R.id.description_view);
        descriptionView.setMovementMethod(LinkMovementMethod.getInstance()); //Enable click link
        distanceView = (TextView) itemView.findViewById(R.id.location_distance_view);
        viewerView = (TextView) itemView.findViewById(R.id.viewer_count_view);

        distanceIcon = (ImageView) itemView.findViewById(R.id.location_distance_icon);
        viewerIcon = (ImageView) itemView.findViewById(R.id.viewer_count_icon);

        priceAmountView = (TextView) itemView.findViewById(R.id.price_amount_view);
        priceIconView = (ImageView) itemView.findViewById(R.id.price_icon_view);

        //Group media
        groupLayout = itemView.findViewById(R.id.group_layout);
        groupItemCountView = (TextView) itemView.findViewById(R.id.group_item_count_view);

        // Reads chat.ID when tapped, so this one listener set in the constructor serves every
        // later bind; it also uses the inherited channel's ID.
        moreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ItemActivity.goActivity(moreView.getContext(), channel.ID, chat.ID);
            }
        });

    }

    @Override
    public void bindData(Chat item) {

        chat = item;

        // A live playlist ending in "-.m3u8" whose chat was modified more than
        // Constant.FIVE_MINUTES ago is rewritten to the event playlist, e.g. "abc-.m3u8" becomes
        // "abc-event.m3u8". The new URL is stored on the chat, so the state checks below and any
        // later bind see the event form.
        if (!TextUtils.isEmpty(chat.PageUrl) && chat.PageUrl.endsWith("-.m3u8") && System.currentTimeMillis() - chat.ModifyTime > Constant.FIVE_MINUTES) {
            chat.PageUrl = chat.PageUrl.replaceAll("-.m3u8", "-event.m3u8");
        }

        final String shortname = Util.getShortName(chat.m_FirstName, chat.m_LastName);

        // Only a non-empty FileUrl that contains "sc" followed by this chat's ID is loaded as a
        // picture; anything else falls back to a generated face built from the account ID and
        // initials.
        if (chat.FileUrl != null && chat.FileUrl.length() > 0 && chat.FileUrl.contains("sc" + chat.ID)) {
            String signUrl = TransferMgr.signUrl(chat.FileUrl);
            int tempWidth;
            // When tileWidth is set, both width and height come from it, so the request is square;
            // otherwise the theme view's layout width and height go to Util.resize.
            if (tileWidth > 0) {
                tempWidth = tileWidth;
            } else {
                tempWidth = themeView.getLayoutParams().width;
            }
            int[] newSize = Util.resize(tempWidth, tileWidth > 0 ? tileWidth : themeView.getLayoutParams().height);

            Picasso.with(themeView.getContext()).load(signUrl).resize(newSize[0], newSize[1]).centerCrop().into(themeView);
        } else {
            // Math.abs makes the face and its background colour depend only on the size of the
            // account ID, so -42 and 42 draw the same.
            FaceLoader.load(themeView.getContext(), Math.abs(chat.AccountID), shortname, Util.getBackgroundColor(Math.abs(chat.AccountID)), themeView.getLayoutParams().width, themeView);
        }

        // The null check lets this holder serve layouts without a head icon; timeView and
        // actionView are checked the same way below.
        if (headIconView != null) {
            FaceLoader.load(headIconView.getContext(), Math.abs(chat.AccountID), shortname, Util.getBackgroundColor(Math.abs(chat.AccountID)), headIconView.getLayoutParams().width, headIconView);
        }

        nameView.setText(chat.getAccountName());
        if (timeView != null) {
            timeView.setText("(" + DateUtil.getDateTimeAgo(timeView.getContext(), chat.ModifyTime) + timeView.getContext().getResources().getString(R.string.ago) + ")");
        }

        // An empty PageUrl hides the badge. Otherwise the suffix picks the state: "-vod.m3u8" is a
        // replay, "-event.m3u8" an event stream, and any other URL is handled as live.
        if (!TextUtils.isEmpty(chat.PageUrl)) {
            if (actionView != null) {
                if (chat.PageUrl.endsWith("-vod.m3u8")) { //Replay
                    // On the signed-in account's own replay the badge offers to continue
                    // broadcasting in pink; for anyone else it is a plain blue Replay badge with
                    // no action.
                    if (Math.abs(chat.AccountID) == AppConfiguration.get().ACCOUNT_ID) {
                        actionView.setText(ApplicationContext.getApplication().getString(R.string.continue_broadcast)); //Continue
                        viewerView.setTextColor(mActivity.getResources().getColor(R.color.pink_2_blue));
                        viewerIcon.setColorFilter(mActivity.getResources().getColor(R.color.pink_2_blue));
                        actionLayout.setBackgroundResource(R.drawable.rounder_dark_pink);

                        actionView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // From Android M on, the recorder opens only if
                                // requestRecordPermission returns true; earlier versions open it
                                // directly.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    if (SystemUtil.requestRecordPermission(mActivity)) {
                                        HLSRecorderActivity.goActivity(mActivity, chat.getFollowingId(), null, 0, chat.getId());
                                    }
                                } else {
                                    HLSRecorderActivity.goActivity(mActivity, chat.getFollowingId(), null, 0, chat.getId());
                                }
                            }
                        });
                    } else {
                        actionView.setText(ApplicationContext.getApplication().getString(R.string.broadcast_state_replay)); //Replay
                        viewerView.setTextColor(mActivity.getResources().getColor(R.color.dark_blue_f5));
                        viewerIcon.setColorFilter(mActivity.getResources().getColor(R.color.dark_blue_f5));
                        actionLayout.setBackgroundResource(R.drawable.rounder_dark_blue_f5);
                        // Cleared so that a listener from an earlier bind of this holder cannot
                        // fire on another user's replay.
                        actionView.setOnClickListener(null);
                    }
                } else if (chat.PageUrl.endsWith("-event.m3u8")) {
                    // The signed-in account's own event stream gets the green Fix badge; other
                    // users' event streams show as Replay.
                    if (Math.abs(chat.AccountID) == AppConfiguration.get().ACCOUNT_ID) {
                        actionView.setText(ApplicationContext.getApplication().getString(R.string.fix));
                        viewerView.setTextColor(mActivity.getResources().getColor(R.color.green_2_blue));
                        viewerIcon.setColorFilter(mActivity.getResources().getColor(R.color.green_2_blue));
                        actionLayout.setBackgroundResource(R.drawable.rounder_dark_green);
                        actionView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The chat is captured when tapped, so the callback updates the
                                // chat that was fixed even if the holder is rebound before the fix
                                // finishes.
                                final Chat fixChat = chat;
                                new BroadcastFixer(actionView.getContext(), fixChat, new ChatCallback() {
                                    @Override
                                    public void callback(Chat tmpChat, List<Comment> comments) {
                                        // The returned PageUrl replaces the stored one only when
                                        // ret equals 1.
                                        if (ret == 1) {
                                            fixChat.PageUrl = tmpChat.PageUrl;
                                        }
                                    }
                                }).executeFix();
                            }
                        });
                    } else {
                        actionView.setText(ApplicationContext.getApplication().getString(R.string.broadcast_state_replay));
                        viewerView.setTextColor(mActivity.getResources().getColor(R.color.dark_blue_f5));
                        viewerIcon.setColorFilter(mActivity.getResources().getColor(R.color.dark_blue_f5));
                        actionLayout.setBackgroundResource(R.drawable.rounder_dark_blue_f5);
                        actionView.setOnClickListener(null);
                    }
                } else {
                    // A folder named by the chat ID under the "cache" directory.
                    File cacheFolder = new File(FileUtil.getDirectory("cache"), chat.getId().toString());
                    // Red Live badge only when the chat belongs to another account and that folder
                    // is absent; the signed-in account's own chat, or any chat whose folder
                    // exists, gets the green Fix badge instead.
                    if (Math.abs(chat.getAccountId()) != AppConfiguration.get().ACCOUNT_ID && !cacheFolder.exists()) {
                        actionView.setText(ApplicationContext.getApplication().getString(R.string.broadcast_state_living)); //Living
                        viewerView.setTextColor(mActivity.getResources().getColor(R.color.pink_2_red));
                        viewerIcon.setColorFilter(mActivity.getResources().getColor(R.color.pink_2_red));
                        actionLayout.setBackgroundResource(R.drawable.rounder_dark_red);
                        actionView.setOnClickListener(null);
                    } else {
                        actionView.setText(ApplicationContext.getApplication().getString(R.string.fix));
                        viewerView.setTextColor(mActivity.getResources().getColor(R.color.green_2_blue));
                        viewerIcon.setColorFilter(mActivity.getResources().getColor(R.color.green_2_blue));
                        actionLayout.setBackgroundResource(R.drawable.rounder_dark_green);
                        actionView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final Chat fixChat = chat;
                                new BroadcastFixer(actionView.getContext(), fixChat, new ChatCallback() {
                                    @Override
                                    public void callback(Chat tmpChat, List<Comment> comments) {
                                        if (ret == 1) {
                                            fixChat.PageUrl = tmpChat.PageUrl;
                                        }
                                    }
                                }).executeFix();
                            }
                        });
                    }
                }
                // Set after every branch, because the empty-PageUrl path below hides the badge and
                // the holder may be reused.
                actionView.setVisibility(View.VISIBLE);
            }
        } else {
            if (actionView != null) {
                actionView.setVisibility(View.GONE);
            }
        }

        // PhotoID is multiplied by ten before it is formatted as a duration.
        durationView.setText(DateUtil.getDurationTime(chat.PhotoID * 10));

        // Cleared first because the title and message are appended rather than set.
        descriptionView.setText("");

        if (!TextUtils.isEmpty(chat.Title)) {
            descriptionView.append(Util.getColorSpan(itemView.getResources(), chat.Title, R.color.fore));
        }
        // A separator is added only when a title was appended: title "Hi" with message "there"
        // gives "Hi there", and with no title the result is "there" with no leading space.
        if (!TextUtils.isEmpty(descriptionView.getText())) {
            descriptionView.append(" ");
        }
        if (!TextUtils.isEmpty(chat.Message)) {
            descriptionView.append(Util.getColorSpan(itemView.getResources(), chat.Message, R.color.foreLight));
        }

        // With a valid location, the distance from the latitude and longitude held in
        // AppConfiguration is shown with its icon; otherwise the unknown-place text stays visible
        // and only the icon is hidden.
        if (Util.validateLocation(chat.Lat, chat.Log)) {
            Double distance = Util.distance(AppConfiguration.get().lat, AppConfiguration.get().lng, chat.Lat, chat.Log);
            distanceView.setText(Util.convertDistance(distanceView.getContext(), distance));
            distanceView.setVisibility(View.VISIBLE);
            distanceIcon.setVisibility(View.VISIBLE);
        } else {
            distanceView.setText(R.string.unknow_planet);
            distanceView.setVisibility(View.VISIBLE);
            distanceIcon.setVisibility(View.GONE);
        }

        viewerView.setText(chat.ViewerCount + "");

        // Both price views must exist in the layout. A positive CashPoints shows the price label,
        // a colon and the amount, for example label:5; zero or less hides both views.
        if (priceAmountView != null && priceIconView != null) {
            if (chat.CashPoints > 0) {
                priceAmountView.setVisibility(View.VISIBLE);
                priceIconView.setVisibility(View.VISIBLE);
                priceAmountView.setText(itemView.getContext().getResources().getString(R.string.price) + ":" + chat.CashPoints);
            } else {
                priceAmountView.setVisibility(View.GONE);
                priceIconView.setVisibility(View.GONE);
            }
        }

        // In select mode a tap posts the chat on the event bus and closes the activity; otherwise
        // setOnMultiClick handles taps on the row.
        if (isSelectFunction()) { //Select function
            itemView.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View v) {
                    EventBus.getBus().post(new SelectItemEvent(chat));
                    mActivity.finish();
                }
            });
        } else { //General function
            setOnMultiClick(itemView);
        }

        if (headIconView != null) {
            headIconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only another account's icon opens a profile; taps on the signed-in account's
                    // own icon do nothing.
                    if (Math.abs(chat.AccountID) != AppConfiguration.get().ACCOUNT_ID) {
                        ActivityHelper.goProfile(v.getContext(), Math.abs(chat.AccountID));
                    }
                }
            });
        }

        // The count badge appears only when more than one related item exists; a null, empty or
        // single-item list hides it.
        if (chat.relationItems != null && chat.relationItems.size() > 1) {
            groupLayout.setVisibility(View.VISIBLE);
            groupItemCountView.setText(chat.relationItems.size() + "");
        } else {
            groupLayout.setVisibility(View.GONE);
        }

        // Runs last so that file items hide the whole action area regardless of the state set
        // above.
        actionLayout.setVisibility(chat.hasExtraInfo("file") ? View.GONE : View.VISIBLE);
    }

    /**
     * Makes both the theme image and its container squares of tileWidth; bindData reads the same
     * field when sizing the image request.
     */
    @Override
    public void setTileWidth(int tileWidth) {
        this.tileWidth = tileWidth;
        themeView.getLayoutParams().width = this.tileWidth;
        themeView.getLayoutParams().height = this.tileWidth;

        themeLayout.getLayoutParams().width = this.tileWidth;
        themeLayout.getLayoutParams().height = this.tileWidth;
    }

    @Override
    public void onSingleClicked() {
        forChat(chat);
    }

    @Override
    public void onDoubleClicked() {
        forChatList();
    }

}
