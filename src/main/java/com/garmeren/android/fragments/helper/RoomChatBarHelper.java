/*
 * Runs a chat room's input bar. It switches between typed text and hold-to-talk voice, shows a
 * sticker panel filled by two server commands and a paged grid of extra actions, and hands each
 * finished message to a MessageCallback. initView must run first: it looks up the views, registers
 * on the event bus and starts loading the sticker album list. setRoom then restores that room's
 * unsent draft and builds the action grid, and setCallback supplies the receiver. At most one of
 * the sticker panel and the action grid is open at a time, and focusing the text box closes both;
 * onDestory unregisters from the bus.
 */
package com.garmeren.android.fragments.helper;

import android.app.Activity;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContentListActivity;
import com.garmeren.android.activities.HLSRecorderActivity;
import com.garmeren.android.activities.PickFileActivity;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.activities.PinMapActivity;
import com.garmeren.android.activities.SelectRoomActivity;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.events.AiteUserInChatRoomEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.android.view.ShortVideoRecorder;
import com.garmeren.android.view.VoiceRecordPopup;
import com.garmeren.android.widget.GridPagerView;
import com.garmeren.android.widget.HoldTextButton;
import com.garmeren.android.widget.OnHoldListener;
import com.garmeren.android.widget.PagerFlipperBar;
import com.garmeren.module.gram.Gram2Event;
import com.ocrlibrary.OcrCaptureActivity;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class RoomChatBarHelper {
    public static final String TAG = "RoomChatBarHelper";

    /**
     * Host activity, used for inflating layouts, asking for permissions, reading resources and
     * posting network results back to the UI thread.
     */
    private Activity mActivity;
    /**
     * Set only by setRoom and null before it. While null, drafts are not saved and the live video,
     * live audio and file actions do nothing.
     */
    private Like mRoom;
    /**
     * Offer amount in hundredths. Zero means initView adds no pre-filled offer text.
     */
    private int mCashPoints;
    private View mContentView;
    private View switchBtn;
    private View emotionBtn;
    private View moreBtn;
    private EditText messageEditBox;
    private HoldTextButton talkBtn;
    private View sendBtn;
    private View stickerLayout;
    /**
     * Built by getActionItems inside setRoom. mTileFactory reads it by position, so it must be set
     * before the action grid creates tiles.
     */
    private List<RoomActionItem> actionItems;
    private GridPagerView stickerPagerView;
    private GridPagerView moreActionLayout;
    private PagerFlipperBar flipperBar;
    private RecyclerView albumListView;
    private AlbumAdapter albumAdapter;
    /**
     * Stays null until the first sticker set arrives, and the emotion button uses that null to
     * decide whether to load the first album. Each album load replaces the whole list.
     */
    private List<Chat> stickers;
    /**
     * Every send path checks this for null, so a message produced while no callback is set is
     * dropped.
     */
    private MessageCallback mCallback;

    public RoomChatBarHelper(Activity act){
        mActivity = act;
    }

    /**
     * A nonzero cashPoints makes initView pre-fill the text box with an offer.
     */
    public RoomChatBarHelper(Activity act,int cashPoints){
        mActivity = act;
        mCashPoints = cashPoints;
    }

    /**
     * Call this before setRoom, isExtendUp, closeBottomUp, setVisible or any bus event, since they
     * all use the views looked up here. The listeners below read stickerLayout and
     * moreActionLayout, which are assigned further down; this works because a listener can only
     * fire after this method returns. Returns this for chaining.
     */
    public RoomChatBarHelper initView(View view) {
        EventBus.getBus().register(this);
        mContentView = view;

        switchBtn = mContentView.findViewById(R.id.switch_btn);
        switchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the configured post style is 1, this button no longer toggles voice input
                // and only posts Gram2Event(false) on the bus.
                if(!TextUtils.isEmpty(AppConfiguration.get().postStyle) && Integer.parseInt(AppConfiguration.get().postStyle) == 1){
                    EventBus.getBus().post(new Gram2Event(false));
                    return;
                }

                // The record-audio permission is asked for only when turning voice mode on. If the
                // request returns false, the toggle stays off.
                if (!switchBtn.isSelected() && !SystemUtil.requestRecordAudioPermission(mActivity)) {
                    return;
                }

                // Selected means voice mode: the text box is hidden and the hold-to-talk button is
                // shown.
                switchBtn.setSelected(switchBtn.isSelected() ? false : true);

                if (switchBtn.isSelected()) {
                    SystemUtil.hideSoftKeyboard(messageEditBox);
                    messageEditBox.setVisibility(View.GONE);
                    talkBtn.setVisibility(View.VISIBLE);
                    messageEditBox.clearFocus();
                } else {
                    messageEditBox.setVisibility(View.VISIBLE);
                    talkBtn.setVisibility(View.GONE);
                    messageEditBox.requestFocus();
                    SystemUtil.showSoftKeyboard(messageEditBox);
                }
                // Both panels close whichever way the toggle went.
                stickerLayout.setVisibility(View.GONE);
                moreActionLayout.setVisibility(View.GONE);
            }
        });
        emotionBtn = mContentView.findViewById(R.id.emotion_btn);
        emotionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stickerLayout.setVisibility(View.VISIBLE);
                moreActionLayout.setVisibility(View.GONE);
                SystemUtil.hideSoftKeyboard(messageEditBox);
                messageEditBox.clearFocus();
                // Only the first opening loads the first album. If the album list has not arrived
                // yet, getItem returns null and nothing loads, and the next opening tries again
                // because stickers is still null.
                if (stickers == null) {
                    Event event = albumAdapter.getItem(0);
                    if (event != null) {
                        loadSticker(event);
                    }
                }
            }
        });
        moreBtn = mContentView.findViewById(R.id.more_btn);
        moreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SystemUtil.hideSoftKeyboard(messageEditBox);
                stickerLayout.setVisibility(View.GONE);
                moreActionLayout.setVisibility(View.VISIBLE);
                messageEditBox.clearFocus();
            }
        });

        messageEditBox = (EditText) mContentView.findViewById(R.id.message_edit_box);

        talkBtn = (HoldTextButton) mContentView.findViewById(R.id.talk_button);
        talkBtn.setOnHoldListener(new OnHoldListener() {
            private boolean cancelFlag = false;

            @Override
            public void onClick(View view) {

            }

            @Override
            public void onHoldStart(View view) {
                talkBtn.setBackgroundResource(R.drawable.rounder_corners_rectangle_sblack_grey);
                talkBtn.setText(R.string.release_to_send);
                // The popup hands over the recorded file and its duration, which are passed on to
                // voiceCallback.
                VoiceRecordPopup.show(mActivity, talkBtn, new VoiceRecordPopup.VoiceCallback() {
                    @Override
                    public void callback(String audioFile, long duration) {
                        if (mCallback != null) {
                            mCallback.voiceCallback(audioFile, duration);
                        }
                    }
                });

            }

            @Override
            public void onHoldEnd(View view) {
                talkBtn.setBackgroundResource(R.drawable.rounder_corners_rectangle_sblack_white);
                talkBtn.setText(R.string.hold_to_talk);
                VoiceRecordPopup.dismiss();
            }

            @Override
            public void onHoldMove(View view, float distance) {
                // Dragging the finger farther than 80dp (converted to pixels by Util.dip2px) marks
                // the recording inactive in the popup. Moving back within that range makes it
                // active again.
                if (distance > Util.dip2px(mActivity, 80)) {
                    cancelFlag = true;
                    VoiceRecordPopup.setActive(false);
                } else {
                    cancelFlag = false;
                    VoiceRecordPopup.setActive(true);
                }
            }
        });
        messageEditBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Gaining focus is how the keyboard takes over from either panel.
                if (hasFocus) {
                    stickerLayout.setVisibility(View.GONE);
                    moreActionLayout.setVisibility(View.GONE);
                }
            }
        });
        sendBtn = mContentView.findViewById(R.id.send_btn);
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only nonempty text is sent. Clearing the box afterwards goes through the
                // TextWatcher, which saves an empty draft and brings back the more and emotion
                // buttons.
                if (!TextUtils.isEmpty(messageEditBox.getText()) && mCallback != null) {
                    mCallback.textCallback(messageEditBox.getText().toString());
                    messageEditBox.setText("");
                }
            }
        });
        // Pre-fill the box with an offer for the given cash amount
        if (mCashPoints != 0){
            // The pre-fill runs before the TextWatcher is attached, so the watcher doesn't fire
            // for it and the buttons must be switched by hand here. For example, 1234 becomes
            // 12.34 and prints as "12.34", and 50 prints as "0.50".
            sendBtn.setVisibility(View.VISIBLE);
            moreBtn.setVisibility(View.GONE);
            emotionBtn.setVisibility(View.GONE);
            float price = (float) mCashPoints / 100;
            DecimalFormat decimalFormat = new DecimalFormat("0.00");
            String priceText = decimalFormat.format(price);
            // The localized prefix is joined directly to the amount, with no separator added here.
            // DecimalFormat built from a pattern uses the default locale's decimal symbol.
            messageEditBox.setText(mActivity.getString(R.string.offer_for_job) + priceText);
        }
        messageEditBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Every change is saved as this room's draft, keyed by room ID. That includes
                // setRoom's restore and the clearing after a send.
                if (mRoom != null) {
                    CacheMap.setWaitSendMessage(mActivity, mRoom.ID, charSequence.toString());
                }
                // Nonempty text shows the send button in place of the more and emotion buttons,
                // and empty text reverses this.
                if (!TextUtils.isEmpty(charSequence)) {
                    sendBtn.setVisibility(View.VISIBLE);
                    moreBtn.setVisibility(View.GONE);
                    emotionBtn.setVisibility(View.GONE);
                } else {
                    sendBtn.setVisibility(View.GONE);
                    moreBtn.setVisibility(View.VISIBLE);
                    emotionBtn.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        stickerLayout = mContentView.findViewById(R.id.sticker_layout);
        moreActionLayout = (GridPagerView) mContentView.findViewById(R.id.more_action_layout);
        stickerPagerView = (GridPagerView) mContentView.findViewById(R.id.sticker_pager);
        flipperBar = (PagerFlipperBar) mContentView.findViewById(R.id.flipper_bar);
        // Configures the page indicator under the sticker pager from dimension and colour
        // resources.
        flipperBar.setSize(mActivity.getResources().getDimensionPixelSize(R.dimen.view_pager_flipper_radius)
                , mActivity.getResources().getDimensionPixelSize(R.dimen.content_margin));
        flipperBar.setPointColor(mActivity.getResources().getColor(R.color.black_black_small)
                , mActivity.getResources().getColor(R.color.grey));
        albumListView = (RecyclerView) mContentView.findViewById(R.id.album_view);
        // Albums scroll horizontally, and tapping an album tile loads that album's stickers.
        albumListView.setLayoutManager(new LinearLayoutManager(mActivity,LinearLayoutManager.HORIZONTAL,false));
        albumAdapter = new AlbumAdapter();
        albumListView.setAdapter(albumAdapter);
        // Starts the album fetch now so that getItem(0) can return an album by the time the
        // emotion panel first opens.
        loadStickerAlbum();

        return this;
    }

    /**
     * Sends the sticker command with ":" and no extra arguments, then reads the ret and events
     * fields the callback carries. The list is applied on the UI thread through runOnUiThread. If
     * ret is not 1 or the list is empty, the adapter keeps its old data and nothing is reported.
     */
    private void loadStickerAlbum() {
        EventProxy.getInstance().command(Event.EVENT_STICKER, ":", null, null, new CommandCallback() {
            @Override
            public void callback() {
                if (ret == 1 && events.size() > 0) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            albumAdapter.setDatas(events);
                        }
                    });
                }
            }
        });
    }

    /**
     * Fetches one album's stickers using the album's ID as the command. On success it builds a new
     * pager adapter with grid arguments 4 and 2 and resets the page indicator. On failure or an
     * empty result, the panel keeps showing whatever it had.
     */
    private void loadSticker(Event item) {
        EventProxy.getInstance().command(item.ID, ":", null, null, new CommandCallback() {
            @Override
            public void callback() {
                if (ret == 1 && chats.size() > 0) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A fresh list is built from chats here so that mStickerFactory, which
                            // indexes stickers by position, matches the size the new adapter was
                            // given.
                            stickers = new ArrayList<>();
                            stickers.addAll(chats);
                            GridPagerView.GridPagerAdapter adapter = new GridPagerView.GridPagerAdapter(mActivity, stickers.size(), 4, 2, mStickerFactory, stickerPageLisnter);
                            stickerPagerView.setAdapter(adapter);
                            stickerPagerView.addOnPageChangeListener(adapter);
                            flipperBar.removeAllViews();
                            // The indicator is rebuilt for the new adapter's page count, with
                            // index 0 current.
                            flipperBar.reset(adapter.getCount(), 0);
                        }
                    });
                }
            }
        });
    }

    /**
     * True when either panel is open. closeBottomUp is the matching way to close both.
     */
    public boolean isExtendUp(){
        return stickerLayout.getVisibility() == View.VISIBLE || moreActionLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Also hides the keyboard and drops focus, which leaves only the input row showing.
     */
    public void closeBottomUp(){
        SystemUtil.hideSoftKeyboard(messageEditBox);
        messageEditBox.clearFocus();
        stickerLayout.setVisibility(View.GONE);
        moreActionLayout.setVisibility(View.GONE);
    }

    /**
     * Needs a non-null room, since its ID is read at once, and a prior initView. A restored draft
     * passes through the TextWatcher, which saves it again and shows the send button. An empty
     * draft leaves the box unchanged.
     */
    public void setRoom(Like room) {
        mRoom = room;
        String message = CacheMap.getWaitSendMessage(mActivity, mRoom.ID);
        if (!TextUtils.isEmpty(message)) {
            messageEditBox.setText(message);
        }
        // The action list depends on the room type, so it is rebuilt for each room. The grid is
        // sized from the list, which has nine or ten items.
        actionItems = getActionItems();
        GridPagerView.GridPagerAdapter adapter = new GridPagerView.GridPagerAdapter(mActivity, actionItems.size(), 4, 2, mTileFactory);
        moreActionLayout.setAdapter(adapter);
    }

    public void setCallback(MessageCallback callback) {
        mCallback = callback;
    }

    public void setVisible(boolean visible) {
        mContentView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Subscribe
    public void whenAiteUserInChatRoom(AiteUserInChatRoomEvent ev){
        int index = messageEditBox.getSelectionStart();
        Editable editable = messageEditBox.getText();
        editable.insert(index, " @" + ev.userName + " ");
    }

    /**
     * Undoes the register in initView. Without this call, the bus keeps a reference to this helper
     * and, through it, to the activity.
     */
    public void onDestory() {
        EventBus.getBus().unregister(this);
    }

    /**
     * Action codes say which tile was tapped and are compared in ActionHolder. They are not list
     * positions: ACTION_CALL (7) comes after ACTION_OCR (9) in the list, and the list order sets
     * the tile order.
     */
    private final int ACTION_PHOTO = 0;
    private final int ACTION_VIDEO= 1;
    private final int ACTION_LOCATION = 2;
    private final int ACTION_FAVORITE = 3;
    private final int ACTION_NAMECARD = 4;
    private final int ACTION_LIVEVIDEO = 5;
    private final int ACTION_LIVEAUDIO = 6;
    private final int ACTION_CALL = 7;
    private final int ACTION_FILE = 8;
    private final int ACTION_OCR = 9;

    /**
     * Returns the items in display order. The call tile is added only when the room's Type is one
     * of the two person types, and the file tile always comes last.
     */
    private List<RoomActionItem> getActionItems() {
        List<RoomActionItem> actionItems = new ArrayList<>();
        actionItems.add(new RoomActionItem(ACTION_PHOTO, R.mipmap.room_add_album, R.string.picture));
        actionItems.add(new RoomActionItem(ACTION_VIDEO, R.mipmap.room_add_camera, R.string.short_video));
        actionItems.add(new RoomActionItem(ACTION_LOCATION, R.mipmap.room_add_address, R.string.location));
        actionItems.add(new RoomActionItem(ACTION_FAVORITE, R.mipmap.room_add_myfav, R.string.favorite));
        actionItems.add(new RoomActionItem(ACTION_NAMECARD, R.mipmap.room_add_namecard, R.string.card));
        actionItems.add(new RoomActionItem(ACTION_LIVEVIDEO, R.mipmap.room_add_livevideo, R.string.live_video));
        actionItems.add(new RoomActionItem(ACTION_LIVEAUDIO, R.mipmap.room_add_liveaudio, R.string.live_audio));
        actionItems.add(new RoomActionItem(ACTION_OCR, R.mipmap.ocr_icon_android, R.string.optical_character_recognition));
        if (mRoom != null && (mRoom.Type.intValue() == Like.TYPE_PERSON_ALERT_OFF
                || mRoom.Type.intValue() == Like.TYPE_PERSON_ALERT_ON)) {
            actionItems.add(new RoomActionItem(ACTION_CALL, R.mipmap.add_screenrecord, R.string.call));
        }
        actionItems.add(new RoomActionItem(ACTION_FILE, R.mipmap.room_add_file, R.string.file));
        return actionItems;
    }

    /**
     * Holds album Events. It starts with an empty list so getItemCount and getItem work before the
     * fetch returns.
     */
    private class AlbumAdapter extends RecyclerView.Adapter {

        private List<Event> albums;

        private AlbumAdapter() {
            albums = new ArrayList<>();
        }

        /**
         * Keeps the given list itself rather than a copy, then redraws.
         */
        private void setDatas(List<Event> datas) {
            albums = datas;
            notifyDataSetChanged();
        }

        /**
         * Returns null for a position at or past the end, which the emotion button relies on
         * before albums load.
         */
        public Event getItem(int position) {
            if (albums != null && position < albums.size()) {
                return albums.get(position);
            }
            return null;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without a parent, so the inflater does not apply the layout's root layout
            // params.
            View albumView = LayoutInflater.from(mActivity).inflate(R.layout.album_tile, null, false);
            RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(albumView) {
                @Override
                public String toString() {
                    return super.toString();
                }
            };
            albumView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The album is read from the tag set in onBindViewHolder, so one listener per
                    // holder serves whatever album it is bound to at that moment.
                    Event album = (Event) view.getTag();
                    loadSticker(album);
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Event album = albums.get(position);
            ImageView iconView = (ImageView) holder.itemView.findViewById(R.id.album_icon_view);
            holder.itemView.setTag(album);
            // The image is resized to the icon's layout width and height, so album_tile must give
            // the icon fixed sizes rather than wrap or match values.
            Picasso.with(mActivity).load(album.HostPhotoUrl).centerInside()
                    .resize(iconView.getLayoutParams().width, iconView.getLayoutParams().height).into(iconView);
        }

        @Override
        public int getItemCount() {
            return albums.size();
        }
    }

    /**
     * Pairs an action code with an icon drawable and a label string resource.
     */
    private class RoomActionItem {
        private int action, iconId, textId;
        RoomActionItem(int action, int iconId, int textId) {
            this.action = action;
            this.iconId = iconId;
            this.textId = textId;
        }
    }

    /**
     * Fills the action grid by position. Positions past the last item, on the final page, get
     * blank tiles.
     */
    private GridPagerView.TileFactory mTileFactory = new GridPagerView.TileFactory() {
        @Override
        public GridPagerView.TileHolder createTile(int position) {
            if (position < actionItems.size()) {
                RoomActionItem item = actionItems.get(position);
                return new ActionHolder(item);
            }
            return new BlankHolder();
        }
    };

    /**
     * Does the same for stickers. It reads the current stickers list, so it is only used by the
     * adapter that loadSticker builds after setting that list.
     */
    private GridPagerView.TileFactory mStickerFactory = new GridPagerView.TileFactory() {
        @Override
        public GridPagerView.TileHolder createTile(int position) {
            if (position < stickers.size()) {
                return new StickerHolder(stickers.get(position));
            }
            return new BlankHolder();
        }
    };

    /**
     * One action tile. Its click listener branches on the item's action code, so a new action
     * needs both a list entry and a branch here.
     */
    private class ActionHolder extends GridPagerView.TileHolder {

        private RoomActionItem item;
        private ImageView iconView;
        private TextView textView;

        ActionHolder(RoomActionItem item){
            this.item = item;
        }

        @Override
        public View getView() {
            tileView = LayoutInflater.from(mActivity).inflate(R.layout.room_action_tile, null, false);
            iconView = (ImageView) tileView.findViewById(R.id.icon_view);
            iconView.setImageResource(item.iconId);
            textView = (TextView) tileView.findViewById(R.id.text_view);
            textView.setText(item.textId);
            tileView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (item.action == ACTION_PHOTO) {
                        messageEditBox.clearFocus();
                        PickPhotoActivity.pickPhoto(mActivity, 9);
                    } else if (item.action == ACTION_VIDEO) {
                        // The recorder opens only if the permission request returns true. The
                        // recorded file and its duration go to videoCallback.
                        if (SystemUtil.requestRecordPermission(mActivity)) {
                            ShortVideoRecorder.show(mActivity, new ShortVideoRecorder.RecordCallback(){
                                @Override
                                public void onRecord(String videoFile, long duration) {
                                    if (mCallback != null) {
                                        mCallback.videoCallback(videoFile, duration);
                                    }
                                }
                            });
                        }
                    } else if (item.action == ACTION_LOCATION) {
                        PinMapActivity.pinMap(mActivity);
                    } else if (item.action == ACTION_FAVORITE) {
                        ContentListActivity.goActivity(mActivity, null, Event.EVENT_FAVORITE, null, ":@", true);
                    } else if (item.action == ACTION_NAMECARD) {
                        SelectRoomActivity.pickRoom(mActivity, 17, 1);
                    } else if (item.action == ACTION_LIVEVIDEO) {
                        if (mRoom != null) {
                            // Android 6.0 (API 23) and later need the runtime permission
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (SystemUtil.requestRecordPermission(mActivity)) {
                                    HLSRecorderActivity.goActivity(mActivity, mRoom.FollowingID, mRoom.ID, 0);
                                }
                            } else {
                                HLSRecorderActivity.goActivity(mActivity, mRoom.FollowingID, mRoom.ID, 0);
                            }
                        }
                    } else if (item.action == ACTION_LIVEAUDIO) {
                        if (mRoom != null) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (SystemUtil.requestRecordPermission(mActivity)) {
                                    // Same as live video, except that 1 is passed as the last
                                    // argument instead of 0.
                                    HLSRecorderActivity.goActivity(mActivity, mRoom.FollowingID, mRoom.ID, 1);
                                }
                            } else {
                                HLSRecorderActivity.goActivity(mActivity, mRoom.FollowingID, mRoom.ID, 1);
                            }
                        }
                    } else if (item.action == ACTION_FILE) {
                        if (mRoom != null) {
                            PickFileActivity.pickFile(mActivity, 1);
                        }
                    } else if (item.action == ACTION_CALL) {
                        // Both the float-window and record permissions must be granted before the
                        // choice appears. Option id 0 (video) becomes rtcCallback(true) and id 1
                        // (audio) becomes rtcCallback(false). The cast requires the host activity
                        // to be a FragmentActivity.
                        if (SystemUtil.requestFloatWindowPermission(mActivity)) {
                            if (SystemUtil.requestRecordPermission(mActivity)) {
                                List<NameValue> options = new ArrayList<NameValue>();
                                options.add(new NameValue(mActivity.getString(R.string.video_call), 0));
                                options.add(new NameValue(mActivity.getString(R.string.audio_call), 1));
                                OptionListDialog.show((FragmentActivity) mActivity, options, new OptionListDialog.OnOptionActionListener() {
                                    @Override
                                    public void onOptionSelected(int id) {
                                        if (mCallback != null) {
                                            mCallback.rtcCallback(id == 0);
                                        }
                                    }
                                });
                            }
                        }
                    } else if (item.action == ACTION_OCR){
                        OcrCaptureActivity.goActivity(mActivity, mRoom.ID, mRoom.FollowingID);
                    }
                }
            });
            return tileView;
        }
    }

    /**
     * Fills the unused cells of a page. It inflates the action tile layout but sets no icon, text
     * or click handling.
     */
    private class BlankHolder extends GridPagerView.TileHolder {

        @Override
        public View getView() {
            tileView = LayoutInflater.from(mActivity).inflate(R.layout.room_action_tile, null, false);
            return tileView;
        }
    }

    private class StickerHolder extends GridPagerView.TileHolder {
        private Chat sticker;

        private StickerHolder(Chat sticker) {
            this.sticker = sticker;
        }

        @Override
        public View getView() {
            View tileView = LayoutInflater.from(mActivity).inflate(R.layout.sticker_tile, null, false);
            ImageView iconView = (ImageView) tileView.findViewById(R.id.icon_view);
            // The image is loaded from the URL as signed by TransferMgr, but a tap passes the
            // unsigned FileUrl to stickerCallback.
            Picasso.with(mActivity).load(TransferMgr.signUrl(sticker.FileUrl)).centerInside()
                    .resize(iconView.getLayoutParams().width, iconView.getLayoutParams().height).into(iconView);
            iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CLog.i("Sticker", sticker.FileUrl);
                    if (mCallback != null) {
                        mCallback.stickerCallback(sticker.FileUrl);
                    }
                }
            });
            return tileView;
        }
    }

    /**
     * Keeps the indicator dot on the sticker page currently shown.
     */
    private GridPagerView.PagerLisnter stickerPageLisnter = new GridPagerView.PagerLisnter() {
        @Override
        public void onPageChanged(int page) {
            flipperBar.setIndex(page);
        }
    };

    /**
     * Receiver for each kind of outgoing message the bar produces. Recordings arrive as the file
     * string and duration their recorder returned.
     */
    public interface MessageCallback {
        void textCallback(String text);
        void voiceCallback(String voiceFile, long duration);
        void stickerCallback(String sticker);
        void videoCallback(String videoFile, long duration);
        /**
         * videoCall is true when the video option was chosen and false for audio.
         */
        void rtcCallback(boolean videoCall);
    }
}
