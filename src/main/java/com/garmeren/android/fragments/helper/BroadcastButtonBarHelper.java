/*
 * Drives the button bar over a live or recorded broadcast: it binds the bar's image buttons, shows
 * or hides them per chat and per host activity, and turns taps into event-bus posts, server calls
 * through ChatProxy and UserProxy, or dialogs. Construction binds LocalMusicPlayService; initView
 * must run before bindData, and onClick does nothing until bindData has stored a chat in mChat.
 * The mute button opens a background-music dialog whose five radio slots mirror musicList, and its
 * add-new link opens a paged list of device audio loaded by GetAudiosTask. Call-in state lives in
 * the chat's extra info, which is rewritten as a '#key=value ' string and sent back with chatApi;
 * stopAudio saves the music list, pauses playback and may unbind the service.
 */
package com.garmeren.android.fragments.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore.Audio;
import android.support.annotation.IdRes;
import android.support.annotation.RequiresApi;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.HLSPlayerActivity;
import com.garmeren.android.activities.HLSRecorderActivity;
import com.garmeren.android.activities.MapShowActivity;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.events.AllowCallInEvent;
import com.garmeren.android.events.SendCallComment;
import com.garmeren.android.events.SwitchGPSEvent;
import com.garmeren.android.events.broadcast.ChangeCameraLensEvent;
import com.garmeren.android.events.broadcast.ChangeFilterEvent;
import com.garmeren.android.events.broadcast.LikeBroadcastEvent;
import com.garmeren.android.events.broadcast.OpenFullScreenEvent;
import com.garmeren.android.events.broadcast.SwitchMuteEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.android.view.RangeSeekBar;
import com.garmeren.android.view.audio.entry.AudioEntry;
import com.garmeren.android.view.audio.service.LocalMusicPlayService;
import com.garmeren.android.view.audio.service.MusicPlayInterface;
import com.garmeren.android.view.audio.util.CacheUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BroadcastButtonBarHelper implements View.OnClickListener {
    /**
     * Used twice in the MediaStore query: its length sets how many MIME_TYPE=? clauses are built,
     * and its entries fill those placeholders, so the two stay in step when a format is added or
     * removed.
     */
    private static final String[] SUPPORT_DECODE_AUDIOFORMAT =
            new String[]{"audio/mpeg", "audio/x-ms-wma", "audio/mp4a-latm", "audio/x-wav"};
    /**
     * Songs shown in the music dialog, one per radio slot; filled from the per-profile file in
     * initView and from the CacheUtils list each time the mute button is tapped.
     */
    LinkedList<AudioEntry> musicList = new LinkedList<>();
    /**
     * Host's call-in setting as read from the chat when the music dialog opens; flipped only after
     * the server accepts a change.
     */
    boolean isAllowCallIn = false;
    /**
     * Cleared by the first bindData that reaches the viewer branch, since each of its three
     * call-button cases resets it, so later binds leave the call button's background alone.
     */
    private boolean isFirstTimeEnter = true;
    private Activity mActivity;
    /**
     * Music-choice dialog; dismissed when a slot is picked or when add-new opens the local list.
     */
    private AlertDialog show;
    /**
     * Local audio list dialog, dismissed when an item is tapped.
     */
    private AlertDialog musicChoosedialog;
    /**
     * Background music volume from the seek bar, 1.0 by default; pushed to the service when it
     * connects and on every bar change.
     */
    private float num = 1.0f;
    /**
     * Mute state for the voice menu option; each pick flips it and posts the new value.
     */
    private boolean isVoiceOff = false;

    private View mContentView;

    private ImageView fullscreenBtn;
    private ImageView switchCallBtn;
    private ImageView shareBtn;
    private ImageView moreBtn;
    private ImageView likeBtn;
    private ImageView gpsBtn;
    private ImageView muteBtn;
    private ImageView cameraBtn;

    private Chat mChat;

    /**
     * Set by setParams; decides which comment toggle label the more menu shows, and that option
     * flips it.
     */
    private boolean canComment;
    private int filter;
    /**
     * Record mode from setParams; only mode 0 lets the lens switch show in the recorder.
     */
    private int recordMode;

    /**
     * Page of local audio the next GetAudiosTask will load, starting at 1; reset when the list
     * dialog opens and bumped by the scroll listener.
     */
    private int mPage = 1;
    private static final int PAGE_SIZE = 20;

    private RecyclerView mRvAudio;
    /**
     * False once a page returns fewer than PAGE_SIZE rows, which stops the scroll listener loading
     * more.
     */
    private boolean mHasMore = true;
    /**
     * Index of the current music slot; 5 lies outside the five slots 0 to 4, so no slot is drawn
     * as current until a slot is picked or a song is chosen from the local list.
     */
    private int currentPosition = 5;
    /**
     * Null until the service connects and again after it disconnects.
     */
    private MusicPlayInterface mMisPlayService;

    /**
     * The five radio buttons of the most recently built music dialog.
     */
    private List<RadioButton> radioButtons;

    /**
     * Binds the music service at once, but mMisPlayService becomes usable only after the
     * asynchronous connection callback; stopAudio(true) is the matching unbind.
     */
    public BroadcastButtonBarHelper(Activity act, View view) {
        mActivity = act;
        mContentView = view;
        //play music service
        Intent misIntent = new Intent(mActivity, LocalMusicPlayService.class);
        mActivity.bindService(misIntent, mMisSerciveConn, Service.BIND_AUTO_CREATE);
    }

    /**
     * Looks up the bar's buttons in the content view and makes this helper their click listener;
     * like, GPS, mute and camera buttons may be absent from the layout. It also restores the music
     * list saved for the current profile id and hands it to CacheUtils, leaving musicList
     * untouched when nothing was saved.
     */
    public void initView() {
        fullscreenBtn = (ImageView) mContentView.findViewById(R.id.full_screen_on_view);
        fullscreenBtn.setOnClickListener(this);
        switchCallBtn = (ImageView) mContentView.findViewById(R.id.switch_call_btn);
        switchCallBtn.setOnClickListener(this);
        shareBtn = (ImageView) mContentView.findViewById(R.id.share_view);
        shareBtn.setOnClickListener(this);
        moreBtn = (ImageView) mContentView.findViewById(R.id.more_view);
        moreBtn.setOnClickListener(this);
        likeBtn = (ImageView) mContentView.findViewById(R.id.like_view);
        if (likeBtn != null)
            likeBtn.setOnClickListener(this);
        gpsBtn = (ImageView) mContentView.findViewById(R.id.gps_view);
        if (gpsBtn != null)
            gpsBtn.setOnClickListener(this);

        if (mActivity != null && mActivity instanceof HLSRecorderActivity) {
            gpsBtn.setImageResource(R.drawable.location_switch);
        }

        muteBtn = (ImageView) mContentView.findViewById(R.id.switch_mute_btn);
        if (muteBtn != null) {
            muteBtn.setOnClickListener(this);
            muteBtn.setColorFilter(Color.WHITE);
        }

        cameraBtn = (ImageView) mContentView.findViewById(R.id.switch_camera_btn);
        if (cameraBtn != null) {
            cameraBtn.setOnClickListener(this);
        }

        List<AudioEntry> musicDataToFile = CacheUtils.getMusicDataToFile(mActivity, AppConfiguration.get().PROFILE_ID + "");
        if (musicDataToFile != null && musicDataToFile.size() > 0) {
            musicList.clear();
            musicList.addAll(musicDataToFile);
            CacheUtils.setAll(musicDataToFile);
        }
    }

    /**
     * Sets up the bar for chat c; null is ignored. In a recorder activity the bar shows GPS, mute
     * and, with more than one camera and record mode 0, the lens switch, and hides share, like and
     * call. Elsewhere it shows share, shows GPS only when the chat has a valid location and the
     * app is not poollive, and sets like and call state once. The chat is then kept in mChat for
     * the click handlers.
     */
    public void bindData(Chat c) {
        if (c != null) {
            // Playlists whose URL contains -vod.m3u8 or -event.m3u8 get no call button.
            if (c.PageUrl.contains("-vod.m3u8") || c.PageUrl.contains("-event.m3u8"))
                switchCallBtn.setVisibility(View.GONE);
            if (mActivity instanceof HLSRecorderActivity) {
                gpsBtn.setVisibility(View.VISIBLE);
                // The GPS button starts selected when the chat already carries a valid location.
                gpsBtn.setSelected(Util.validateLocation(c.getLat(), c.getLng()));
                if (mActivity instanceof HLSRecorderActivity) {
                    muteBtn.setVisibility(View.VISIBLE);
                } else {
                    muteBtn.setVisibility(View.GONE);
                }

                if (Camera.getNumberOfCameras() > 1 && recordMode == 0) {
                    cameraBtn.setVisibility(View.VISIBLE);
                } else {
                    cameraBtn.setVisibility(View.GONE);
                }
                shareBtn.setVisibility(View.GONE);
                likeBtn.setVisibility(View.GONE);
                switchCallBtn.setVisibility(View.GONE);
            } else {
                if (Util.validateLocation(c.getLat(), c.getLng())) {
                    if ("poollive".equals(AppConfiguration.get().APP)) {
                        gpsBtn.setVisibility(View.GONE);
                    } else {
                        gpsBtn.setVisibility(View.VISIBLE);
                    }
                } else {
                    gpsBtn.setVisibility(View.GONE);
                }
                muteBtn.setVisibility(View.GONE);
                cameraBtn.setVisibility(View.GONE);
                shareBtn.setVisibility(View.VISIBLE);

                if ("poollive".equals(AppConfiguration.get().APP)) {
                    likeBtn.setVisibility(View.GONE);
                } else {
                    likeBtn.setVisibility(View.VISIBLE);
                }

                // like state is only taken from the first bound chat
                if (mChat == null) {
                    updateLikeState(c.m_Like == 1);
                }
                // only the first bind sets up the call button
                if (c.hasExtraInfo("callaccountid") && !c.getExtraInfo("callaccountid").equals("0") && isFirstTimeEnter) {
                    isFirstTimeEnter = false;
                    // A call is in progress: load the caller's profile and draw their face on the
                    // call button once the reply arrives, on the UI thread.
                    Long callAccountId = Long.parseLong(c.getExtraInfo("callaccountid"));
                    UserProxy.getInstance().getProfile(callAccountId, new EventCallback() {
                        @Override
                        public void callback(final Event event) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (ret == 1) {
                                        switchCallBtn.setBackgroundResource(R.drawable.oval_black_20);
                                        FaceLoader.load(mActivity, event.AccountID, Util.getShortName(event.FirstName, event.LastName), Util.getBackgroundColor(event.AccountID), switchCallBtn.getLayoutParams().width, switchCallBtn);
                                    }
                                }
                            });
                        }
                    });
                } else if (c.hasExtraInfo("allowcallin") && isFirstTimeEnter) {
                    isFirstTimeEnter = false;
                    // An empty allowcallin value counts as not allowed; only the exact value 1
                    // turns the button green.
                    if (TextUtils.isEmpty(c.getExtraInfo("allowcallin"))) {
                        switchCallBtn.setBackgroundResource(R.drawable.oval_black_20);
                    } else {
                        switchCallBtn.setBackgroundResource(c.getExtraInfo("allowcallin").equals("1") ? R.drawable.oval_green : R.drawable.oval_black_20);
                    }

                } else if (isFirstTimeEnter) {
                    isFirstTimeEnter = false;
                    // No call info at all gives a grey background.
                    switchCallBtn.setBackgroundResource(R.drawable.oval_black_20);
                }
            }
            mChat = c;
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks before the first bindData are dropped, since every branch reads mChat.
        if (mChat == null)
            return;
        if (v.getId() == R.id.full_screen_on_view) {
            EventBus.getBus().post(new OpenFullScreenEvent(true));
        } else if (v.getId() == R.id.share_view) {
            // Creates a share item on the server for this chat, then builds a share entry from the
            // reply: the text prefers the chat title and falls back to its message, and the image
            // is the signed file URL, or null when the chat has no file. The share sheet opens on
            // the UI thread.
            ChatProxy.getInstance().newShareItem(Event.EVENT_SHARE, mChat.ID, mChat.Title, mChat.Message, Chat.SUBTYPE_LINK_CHAT, new ChatCallback() {
                @Override
                public void callback(Chat c, List<Comment> comments) {
                    if (ret == 1 && c != null) {
                        final ShareEntry entry = new ShareEntry(5, "From " + c.getAccountName() + " (" + shareBtn.getContext().getResources().getString(R.string.app_name) + ")", !TextUtils.isEmpty(mChat.Title) ? mChat.Title : mChat.Message, c.getShareUrl(), !TextUtils.isEmpty(mChat.FileUrl) ? TransferMgr.signUrl(mChat.FileUrl) : null, c.getAccountName(), "");
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ShareHelper.sendShare(mActivity, entry);
                            }
                        });
                    }
                }
            });

        } else if (v.getId() == R.id.more_view) {
            // The player activity gets report (id 0) and block (id 2); any other activity gets
            // voice (3), the comment toggle (4) and filter choice (5). The label of option 4
            // offers the opposite of the current canComment.
            List<NameValue> options = NameValue.list();
            if (mActivity instanceof HLSPlayerActivity) {
                options.add(new NameValue(mActivity.getResources().getString(R.string.report_inappropriate_content), 0));
                options.add(new NameValue(mActivity.getResources().getString(R.string.block_user), 2));
            } else {
                options.add(new NameValue(mActivity.getResources().getString(R.string.voice), 3));
                if (canComment) {
                    options.add(new NameValue(mActivity.getResources().getString(R.string.switch_off_comment), 4));
                } else {
                    options.add(new NameValue(mActivity.getResources().getString(R.string.switch_on_comment), 4));
                }
                options.add(new NameValue(mActivity.getResources().getString(R.string.select_magic_filter), 5));
            }
            OptionListDialog.show((FragmentActivity) mActivity, options, new OptionListDialog.OnOptionActionListener() {
                @Override
                public void onOptionSelected(int id) {
                    switch (id) {
                        case 0:
                            // Report files a new share item under the configured report event id,
                            // naming the chat id, title and owner; a snackbar confirms only when
                            // the reply's ret is 1.
                            new AlertDialog.Builder(mActivity).setMessage(R.string.tip_report_this_item)
                                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialog, int which) {
                                            ChatProxy.getInstance().newShareItem(AppConfiguration.get()
                                                    .reportEventId, mChat.ID, "Report item ID:(" + mChat.ID + ")", "Title:(" + mChat.getTitle() + ") from user : " + mChat.getAccountName(), Chat.SUBTYPE_LINK_CHAT, new ChatCallback() {
                                                @Override
                                                public void callback(Chat chat, List<Comment> comments) {
                                                    if (ret == 1) {
                                                        Snackbar.make(moreBtn, R.string.tip_reported, Snackbar.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                            dialog.dismiss();
                                        }
                                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                            break;
                        case 1:
                            ChatProxy.getInstance().newShareItem(Event.EVENT_SHARE, mChat.ID, mChat.Title, mChat.Message, Chat.SUBTYPE_LINK_CHAT, new ChatCallback() {
                                @Override
                                public void callback(Chat c, List<Comment> comments) {
                                    if (ret == 1 && c != null) {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                final ShareEntry entry = new ShareEntry(5, c.getAccountName() + " is live on " + mActivity.getResources().getString(R.string.app_name), !TextUtils.isEmpty(mChat.Title) ? mChat.Title : mChat.Message, c.getShareUrl(), !TextUtils.isEmpty(mChat.FileUrl) ? TransferMgr.signUrl(mChat.FileUrl) : null, c.getAccountName(), "");
                                                ShareHelper.sendShare(mActivity, entry);
                                            }
                                        });
                                    }
                                }
                            });
                            break;
                        case 2:
                            new AlertDialog.Builder(mActivity).setMessage(R.string.block_users)
                                    .setPositiveButton(R.string.confirm, (dialog, which) -> {
                                        // Blocking uses the absolute value of the chat's account
                                        // id, so a negative id is stored in its positive form.
                                        CacheMap.blockUser(mActivity, AppConfiguration.get().ACCOUNT_ID, Math.abs(mChat.AccountID.longValue()), mChat.getAccountName());
                                        Snackbar.make(moreBtn, R.string.tip_block_user, Snackbar.LENGTH_SHORT).show();
                                        dialog.dismiss();
                                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                            break;
                        case 3:
                            isVoiceOff = !isVoiceOff;
                            EventBus.getBus().post(new SwitchMuteEvent(isVoiceOff));
                            break;
                        case 4:
                            // The local flag flips before the request, then subtype 0 (comments
                            // on) or 1 (comments off) is sent; on success the returned chat
                            // replaces mChat.
                            canComment = !canComment;
                            List<NameValue> params = NameValue.list();
                            if (canComment) {
                                params.add(new NameValue("subtype", "0"));
                            } else {
                                params.add(new NameValue("subtype", "1"));
                            }
                            ChatProxy.getInstance().chatApi(mChat.FollowingID, mChat.ID, params, new ChatCallback() {
                                @Override
                                public void callback(Chat chat, List<Comment> comments) {
                                    if (ret == 1 && chat != null) {
                                        mChat = chat;
                                    }
                                }
                            });
                            break;
                        case 5:
                            showFilterList();
                            break;
                    }
                }
            });
        } else if (v.getId() == R.id.like_view) {
            // Posts the opposite of the button's current selection; the button itself changes only
            // when updateLikeState is called.
            EventBus.getBus().post(new LikeBroadcastEvent(!likeBtn.isSelected()));
        } else if (v.getId() == R.id.gps_view) {
            // In the recorder the button is a toggle posted as SwitchGPSEvent; in other activities
            // it opens a map at the chat's coordinates.
            if (mActivity instanceof HLSRecorderActivity) {
                gpsBtn.setSelected(!gpsBtn.isSelected());
                EventBus.getBus().post(new SwitchGPSEvent(gpsBtn.isSelected()));
            } else {
                MapShowActivity.goActivity(mActivity, mChat.Lat, mChat.Log);
            }
        } else if (v.getId() == R.id.switch_mute_btn) {
            // Refreshes musicList from the CacheUtils list, then reloads the chat so the music
            // dialog shows the host's current allowcallin; a missing key is treated as not
            // allowed.
            LinkedList<AudioEntry> musicData = CacheUtils.getMusicData();
            musicList.clear();
            musicList.addAll(musicData);
            ChatProxy.getInstance().getChat(mChat.getId(), true, new ChatCallback() {
                @Override
                public void callback(Chat chat, List<Comment> comments) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ret == 1) {
                                if (chat.hasExtraInfo("allowcallin")) {
                                    addNewBackgroundMusic(chat.getExtraInfo("allowcallin").equals("1") ? true : false);
                                } else {
                                    addNewBackgroundMusic(false);
                                }
                            }
                        }
                    });
                }
            });
        } else if (v.getId() == R.id.switch_camera_btn) {
            EventBus.getBus().post(new ChangeCameraLensEvent());
        } else if (v.getId() == R.id.switch_call_btn) {
            // Reloads the chat and keeps it in mChat, then checks in order: a non-zero
            // callaccountid means a call is on, allowcallin 0 means the host refuses, and a tag of
            // no means a request went out in the last ten seconds; only when none holds is a call
            // request sent.
            ChatProxy.getInstance().getChat(mChat.getId(), true, new ChatCallback() {
                @Override
                public void callback(Chat chat, List<Comment> comments) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ret == 1) {
                                BroadcastButtonBarHelper.this.mChat = chat;
                                if (chat.hasExtraInfo("callaccountid") && !chat.getExtraInfo("callaccountid").equals("0")) {
                                    Toast.makeText(mActivity, "On Call.", Toast.LENGTH_SHORT).show();
                                } else if (chat.hasExtraInfo("allowcallin") && chat.getExtraInfo("allowcallin").equals("0")) {
                                    Toast.makeText(mActivity, "Host Not Allow Call-In.", Toast.LENGTH_SHORT).show();
                                } else if (switchCallBtn.getTag() != null && switchCallBtn.getTag().toString().equals("no")) {
                                    Toast.makeText(mActivity, "Please wait for a moment.", Toast.LENGTH_SHORT).show();
                                } else {
                                    sendCallComment();
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Sends the call request only when the float-window permission check passes. The tag no blocks
     * new requests, and a background thread clears it after 10000 ms by messaging the handler.
     */
    private void sendCallComment() {
        if (SystemUtil.requestFloatWindowPermission(mActivity)) {
            EventBus.getBus().post(new SendCallComment());
            switchCallBtn.setTag("no");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(10000);
                        handler.sendEmptyMessage(3);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Any message clears the call button's tag, which lets the next call request through.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switchCallBtn.setTag(null);
        }
    };

    /**
     * Builds and shows the background-music dialog: volume bar, call-in toggle, up to five song
     * slots and an add-new link. isAllowCall seeds isAllowCallIn and the green or grey colour of
     * the call-in row.
     */
    private void addNewBackgroundMusic(boolean isAllowCall) {
        isAllowCallIn = isAllowCall;
        View view = LayoutInflater.from(mActivity).inflate(R.layout.dialog_music_list, null);
        RadioGroup rgMusicChoose = (RadioGroup) view.findViewById(R.id.rg_music_choose);
        RadioButton chooseBtn1 = (RadioButton) view.findViewById(R.id.rb_music_choose_btn_1);
        RadioButton chooseBtn2 = (RadioButton) view.findViewById(R.id.rb_music_choose_btn_2);
        RadioButton chooseBtn3 = (RadioButton) view.findViewById(R.id.rb_music_choose_btn_3);
        RadioButton chooseBtn4 = (RadioButton) view.findViewById(R.id.rb_music_choose_btn_4);
        RadioButton chooseBtn5 = (RadioButton) view.findViewById(R.id.rb_music_choose_btn_5);
        TextView tvAddNew = (TextView) view.findViewById(R.id.tv_add_new);
        ImageView ivVocieIcon = (ImageView) view.findViewById(R.id.iv_voice_icon);
        ImageView allowCallIcon = (ImageView) view.findViewById(R.id.allow_call_icon);
        TextView tvAllowCallTitle = (TextView) view.findViewById(R.id.tv_allow_call);
        RelativeLayout rlAllowCallButton = (RelativeLayout) view.findViewById(R.id.rl_allow_call);

        allowCallIcon.setColorFilter(isAllowCallIn ? Color.GREEN : Color.GRAY);
        tvAllowCallTitle.setTextColor(isAllowCallIn ? Color.GREEN : Color.GRAY);
        ivVocieIcon.setColorFilter(Color.BLACK);

        RangeSeekBar musicSelectBar = (RangeSeekBar) view.findViewById(R.id.music_select_bar);
        musicSelectBar.setValue(num);

        musicSelectBar.setOnRangeChangedListener(new RangeSeekBar.OnRangeChangedListener() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onRangeChanged(RangeSeekBar view, float min, float max, boolean isFromUser) {
                // The bar's lower value is the volume; it is stored in num so it outlives the
                // dialog and is applied again whenever the service connects.
                num = min;
                if (mMisPlayService != null) {
                    mMisPlayService.setVolume(num);
                }
            }
        });

        rlAllowCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the chat's parsed extra info, sets allowcallin to the opposite of the
                // current state and writes every key back as '#key=value ', or '#key ' when the
                // value is empty. For example allowcallin=1 and callaccountid=0 give
                // '#allowcallin=1 #callaccountid=0 ', in HashMap order. The tmp value is the
                // current time in milliseconds.
                List<NameValue> params = NameValue.list();
                Map<String, String> info = new HashMap<String, String>();
                info.putAll(mChat.parseExtraInfo());
                info.put("allowcallin", !isAllowCallIn ? "1" : "0");
                StringBuffer sb = new StringBuffer();
                for (String str : info.keySet()) {
                    String value = info.get(str);
                    if (!TextUtils.isEmpty(value)) {
                        sb.append("#" + str + "=" + value);
                    } else {
                        sb.append("#" + str);
                    }
                    sb.append(" ");
                }
                String s = sb.toString();
                params.add(new NameValue("extrainfo", s));
                params.add(new NameValue("tmp", System.currentTimeMillis()));
                ChatProxy.getInstance().chatApi(mChat.getFollowingId(), mChat.getId(), params, new ChatCallback() {
                    @Override
                    public void callback(Chat chat, List<Comment> comments) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Local state, the row colours and AllowCallInEvent change only
                                // after the server returns ret 1.
                                if (ret == 1) {
                                    isAllowCallIn = !isAllowCallIn;
                                    allowCallIcon.setColorFilter(isAllowCallIn ? Color.GREEN : Color.GRAY);
                                    tvAllowCallTitle.setTextColor(isAllowCallIn ? Color.GREEN : Color.GRAY);
                                    EventBus.getBus().post(new AllowCallInEvent(isAllowCallIn));
                                }
                            }
                        });
                    }
                });
            }
        });
        // The same list object is reused across dialogs, so clearing first leaves exactly the five
        // buttons of this dialog.
        if (radioButtons == null) {
            radioButtons = new ArrayList<>();
        }
        radioButtons.clear();
        radioButtons.add(chooseBtn1);
        radioButtons.add(chooseBtn2);
        radioButtons.add(chooseBtn3);
        radioButtons.add(chooseBtn4);
        radioButtons.add(chooseBtn5);

        changeMusicListState();

        // Each slot plays musicList at its index; isSame is true when the picked slot is already
        // current, so picking slot 2 twice in a row passes false and then true. The dialog closes
        // after any pick.
        rgMusicChoose.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                if (checkedId == R.id.rb_music_choose_btn_1) {
                    playBackgroundMusic(musicList.get(0), currentPosition == 0 ? true : false);
                    currentPosition = 0;
                } else if (checkedId == R.id.rb_music_choose_btn_2) {
                    playBackgroundMusic(musicList.get(1), currentPosition == 1 ? true : false);
                    currentPosition = 1;
                } else if (checkedId == R.id.rb_music_choose_btn_3) {
                    playBackgroundMusic(musicList.get(2), currentPosition == 2 ? true : false);
                    currentPosition = 2;
                } else if (checkedId == R.id.rb_music_choose_btn_4) {
                    playBackgroundMusic(musicList.get(3), currentPosition == 3 ? true : false);
                    currentPosition = 3;
                } else if (checkedId == R.id.rb_music_choose_btn_5) {
                    playBackgroundMusic(musicList.get(4), currentPosition == 4 ? true : false);
                    currentPosition = 4;
                }
                show.dismiss();
            }
        });

        // Closes this dialog before opening the local audio list, so only one is on screen.
        tvAddNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show.dismiss();
                showLocalMusicList();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setView(view);
        builder.create();
        show = builder.show();
        show.setCanceledOnTouchOutside(true);
    }

    /**
     * Shows one slot per song in musicList and styles it: the current slot is red and labelled
     * playing with a pause icon while the service plays, or pause with a play icon otherwise;
     * every other slot shows the plain file name. Reads mMisPlayService, so the service must
     * already be connected.
     */
    private void changeMusicListState() {
        for (int i = 0; i < musicList.size(); i++) {
            radioButtons.get(i).setVisibility(View.VISIBLE);
            if (currentPosition == i) {
                if (mMisPlayService.isPlaying()) {
                    radioButtons.get(i).setButtonDrawable(R.mipmap.zorro_pose);
                    radioButtons.get(i).setText(musicList.get(i).fileName + " < playing...>");
                } else {
                    radioButtons.get(i).setButtonDrawable(R.mipmap.zorro_play);
                    radioButtons.get(i).setText(musicList.get(i).fileName + " < pause...>");
                }
                radioButtons.get(i).setTextColor(mActivity.getResources().getColor(R.color.cupid_red));
            } else {
                radioButtons.get(i).setButtonDrawable(R.mipmap.zorro_play);
                radioButtons.get(i).setText(musicList.get(i).fileName);
                radioButtons.get(i).setTextColor(mActivity.getResources().getColor(R.color.text_content_black));
            }
        }
    }

    /**
     * Opens the paged list of device audio; the first task loads page 1 and the scroll listener
     * loads later pages.
     */
    private void showLocalMusicList() {
        View view = LayoutInflater.from(mActivity).inflate(R.layout.dialog_list, null);
        mRvAudio = (RecyclerView) view.findViewById(R.id.list_view);
        mRvAudio.setLayoutManager(new LinearLayoutManager(mActivity));
        mRvAudio.addOnScrollListener(mRvScrollListener);
        // Paging restarts from the first page each time the local list dialog opens.
        mPage = 1;
        mHasMore = true;
        new GetAudiosTask(mActivity).execute();
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setView(view);
        builder.create();
        musicChoosedialog = builder.show();
        musicChoosedialog.setCanceledOnTouchOutside(true);
    }

    /**
     * Each scroll that starts settling while more rows remain loads the next page; the new task
     * reads the bumped page number when it is created.
     */
    private RecyclerView.OnScrollListener mRvScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_SETTLING && mHasMore) {
                mPage += 1;
                new GetAudiosTask(mActivity).execute();
            }
        }
    };

    /**
     * Flips the entry's playing flag and lets the service decide, through isSame, how to treat a
     * repeat of the current song.
     */
    private void playBackgroundMusic(AudioEntry audioEntry, boolean isSame) {
        audioEntry.isPlaying = !audioEntry.isPlaying;
        mMisPlayService.changePlayState(Uri.parse(audioEntry.fileUrl), isSame);
    }

    /**
     * Selected and red when liked, unselected and white when not.
     */
    public void updateLikeState(boolean b) {
        likeBtn.setSelected(b);
        likeBtn.setColorFilter(b ? Color.RED : Color.WHITE);
    }

    /**
     * Called by the host to pass recording settings; withLocation becomes the GPS button's
     * selection.
     */
    public void setParams(boolean withLocation, boolean canComment, int filter, int mode) {
        gpsBtn.setSelected(withLocation);
        this.canComment = canComment;
        this.filter = filter;
        this.recordMode = mode;
    }

    public void setVisible(int visibility) {
        mContentView.setVisibility(visibility);
    }

    /**
     * Lists the camera filter names from resources with ids 0, 1, 2 and so on in array order; the
     * picked id is stored in filter and posted as ChangeFilterEvent.
     */
    private void showFilterList() {
        List<NameValue> options = NameValue.list();
        String[] names = mActivity.getResources().getStringArray(R.array.camera_filter_names);
        int id = 0;
        for (String name : names) {
            options.add(new NameValue(name, id++));
        }

        OptionListDialog.show((FragmentActivity) mActivity, options, new OptionListDialog.OnOptionActionListener() {
            @Override
            public void onOptionSelected(int id) {
                BroadcastButtonBarHelper.this.filter = id;
                EventBus.getBus().post(new ChangeFilterEvent(id));
            }
        });
    }

    /**
     * Saves the music list to file, pauses playback and clears the CacheUtils cache; the service
     * is unbound only when isDestory is true, so a call with true is needed to release the
     * binding.
     */
    public void stopAudio(boolean isDestory) {
        CacheUtils.setMusicDataToFile(mActivity);
        mMisPlayService.pause();
        if (isDestory) {
            mActivity.unbindService(mMisSerciveConn);
        }
        CacheUtils.clearCache();
    }

    /**
     * Shows the accept icon; photoID 1 gives a green background and any other value grey.
     */
    public void isAllowCallIn(Integer photoID) {
        switchCallBtn.setImageResource(R.mipmap.call_accept);
        switchCallBtn.setBackgroundResource(photoID == 1 ? R.drawable.oval_green : R.drawable.oval_black_20);
    }

    /**
     * When b is true and the current account owns the chat, the chat's extra info is rewritten
     * with callaccountid set to 0, in the same '#key=value ' form as the call-in toggle, and the
     * reply is ignored; a non-owner sees the accept icon on green. When b is false the profile for
     * id is loaded: if id is the current account the button shows hang-up on red, otherwise the
     * caller's face on grey.
     */
    public void isCallCancel(boolean b, final Integer id) {
        if (b) {
            if (AppConfiguration.get().ACCOUNT_ID.intValue() == mChat.getAccountId().longValue()) {
                List<NameValue> params = NameValue.list();
                Map<String, String> info = new HashMap<String, String>();
                info.putAll(mChat.parseExtraInfo());
                info.put("callaccountid", "0");
                StringBuffer sb = new StringBuffer();
                for (String str : info.keySet()) {
                    String value = info.get(str);
                    if (!TextUtils.isEmpty(value)) {
                        sb.append("#" + str + "=" + value);
                    } else {
                        sb.append("#" + str);
                    }
                    sb.append(" ");
                }
                String s = sb.toString();
                params.add(new NameValue("extrainfo", s));
                params.add(new NameValue("tmp", System.currentTimeMillis()));
                ChatProxy.getInstance().chatApi(mChat.getFollowingId(), mChat.getId(), params, new ChatCallback() {
                    @Override
                    public void callback(Chat chat, List<Comment> comments) {

                    }
                });
            } else {
                switchCallBtn.setBackgroundResource(R.drawable.oval_green);
                switchCallBtn.setImageResource(R.mipmap.call_accept);
            }
        } else {
            UserProxy.getInstance().getProfile(Long.valueOf(id), new EventCallback() {
                @Override
                public void callback(final Event event) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ret == 1) {
                                if (id.intValue() == AppConfiguration.get().ACCOUNT_ID.intValue()) {
                                    switchCallBtn.setImageResource(R.mipmap.call_hangup);
                                    switchCallBtn.setBackgroundResource(R.drawable.oval_red);
                                } else {
                                    switchCallBtn.setBackgroundResource(R.drawable.oval_black_20);
                                    FaceLoader.load(mActivity, event.AccountID, Util.getShortName(event.FirstName, event.LastName), Util.getBackgroundColor(event.AccountID), switchCallBtn.getLayoutParams().width, switchCallBtn);
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Only viewers, not the chat's owner, get the accept icon on green.
     */
    public void changeCallState() {
        if (mChat.getAccountId().intValue() != AppConfiguration.get().ACCOUNT_ID.longValue()) {
            switchCallBtn.setImageResource(R.mipmap.call_accept);
            switchCallBtn.setBackgroundResource(R.drawable.oval_green);
        }
    }

    /**
     * Keeps mMisPlayService in step with the binding and reapplies the stored volume as soon as
     * the service connects.
     */
    private ServiceConnection mMisSerciveConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mMisPlayService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mMisPlayService = ((LocalMusicPlayService.LocalMusicPlayBinder) service).getService();
            mMisPlayService.setVolume(num);
        }
    };

    /**
     * Loads one page of local audio off the UI thread and shows it in mRvAudio; page number is
     * taken from mPage when the task is created.
     */
    private class GetAudiosTask extends AsyncTask<Void, Void, List<AudioEntry>> {
        Context context;
        /**
         * Cursor row count before the size filter, written in doInBackground and read in
         * onPostExecute to decide mHasMore.
         */
        int rows;
        final int page = mPage;

        GetAudiosTask(Context context) {
            this.context = context;
        }

        @Override
        protected List<AudioEntry> doInBackground(Void... params) {
            return getLocalAudioes(context, page, PAGE_SIZE);
        }

        @Override
        protected void onPostExecute(List<AudioEntry> result) {
            super.onPostExecute(result);
            // A page of fewer rows than PAGE_SIZE, counted before the size filter, ends paging.
            mHasMore = rows >= PAGE_SIZE;
            // The first page makes the list; later pages are added to it.
            if (page == 1 || mRvAudio.getAdapter() == null) {
                mRvAudio.setAdapter(new AudioInfoAdapter(context, result));
            } else {
                ((AudioInfoAdapter) mRvAudio.getAdapter()).audioList.addAll(result);
                mRvAudio.getAdapter().notifyDataSetChanged();
            }
        }

        /**
         * Queries MediaStore external audio for the supported MIME types, ordered by title key,
         * one page at a time, and keeps only large files.
         */
        private ArrayList<AudioEntry> getLocalAudioes(Context context, int page, int pageSize) {
            StringBuilder selectionBuilder = new StringBuilder();
            for (int i = 0, size = SUPPORT_DECODE_AUDIOFORMAT.length; i != size; i++) {
                selectionBuilder.append(Audio.Media.MIME_TYPE + "=? or ");
            }
            int sbLen = selectionBuilder.length();
            // Removes the trailing 'or ', so four formats give 'mime_type=? or mime_type=? or
            // mime_type=? or mime_type=? ' with four placeholders for the four arguments.
            selectionBuilder.delete(sbLen - 3, sbLen);
            String selection = selectionBuilder.toString();
            // paging is appended to the sort order
            String orderBy =
                    String.format("%s LIMIT %s , %s ", Audio.Media.TITLE_KEY,
                            (page - 1) * pageSize, pageSize);
            // With page 3 and page size 20 the sort string reads 'title_key LIMIT 40 , 20 ', which
            // selects rows 41 to 60.
            Cursor cursor =
                    context.getContentResolver()
                            .query(Audio.Media.EXTERNAL_CONTENT_URI,
                                    new String[]{Audio.Media._ID, Audio.Media.DISPLAY_NAME,
                                            Audio.Media.TITLE, Audio.Media.DURATION,
                                            Audio.Media.ARTIST, Audio.Media.ALBUM, Audio.Media.YEAR, Audio.Media.MIME_TYPE,
                                            Audio.Media.SIZE, Audio.Media.DATA}, selection,
                                    SUPPORT_DECODE_AUDIOFORMAT, orderBy);
            ArrayList<AudioEntry> audios = new ArrayList<AudioEntry>();
            rows = cursor == null ? 0 : cursor.getCount();
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // Column indexes follow the projection order: 0 id, 1 display name, 2 title, 3
                    // duration, 4 artist, 5 album, 6 year, 7 MIME type, 8 size, 9 data path.
                    long audioSize = cursor.getLong(8);
                    // Only files larger than 800000 bytes are listed, so a page can come back with
                    // fewer than PAGE_SIZE entries, or none, even when later pages still hold
                    // rows (paging goes by the cursor's rows).
                    if (audioSize > 800000) {
                        AudioEntry audioEntry = new AudioEntry();
                        audioEntry.id = cursor.getLong(0);
                        audioEntry.fileName = cursor.getString(1);
                        audioEntry.title = cursor.getString(2);
                        audioEntry.duration = cursor.getInt(3);
                        audioEntry.artist = cursor.getString(4);
                        audioEntry.album = cursor.getString(5);
                        audioEntry.year = cursor.getString(6);
                        audioEntry.mime = cursor.getString(7).trim();
                        audioEntry.size = cursor.getString(8);
                        // The data column holds the file path that playback later parses as a URI.
                        audioEntry.fileUrl = cursor.getString(9);
                        audios.add(audioEntry);
                    }
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
            return audios;
        }

    }

    /**
     * Adapter for the local audio list; GetAudiosTask appends later pages straight into its
     * audioList.
     */
    class AudioInfoAdapter extends RecyclerView.Adapter<AudioInfoAdapter.AudioInfoViewHolder> {
        List<AudioEntry> audioList;

        LayoutInflater layoutInflater;

        AudioInfoAdapter(Context context, List<AudioEntry> audioList) {
            this.audioList = audioList;
            this.layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            return audioList == null ? 0 : audioList.size();
        }

        @Override
        public void onBindViewHolder(AudioInfoViewHolder viewHolder, int position) {
            AudioEntry audioEntry = audioList.get(position);
            viewHolder.tvArtist.setText(audioEntry.artist);
            viewHolder.tvFileName.setText(audioEntry.fileName);
            // Holders are recycled, so each bind points the holder's single listener at the entry
            // now in this row.
            viewHolder.itemClickListener.setItemHolder(audioEntry);
        }

        @Override
        public AudioInfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new AudioInfoViewHolder(
                    layoutInflater.inflate(R.layout.listitem_audio_info, parent, false));
        }

        class AudioInfoViewHolder extends RecyclerView.ViewHolder {
            TextView tvFileName;
            TextView tvArtist;
            ImageView ivPlay;
            OnItemClickListener itemClickListener;

            AudioInfoViewHolder(View view) {
                super(view);
                tvFileName = (TextView) view.findViewById(R.id.tv_file_name);
                tvArtist = (TextView) view.findViewById(R.id.tv_artist);
                ivPlay = (ImageView) view.findViewById(R.id.iv_play);
                // The play icon is always hidden in this list.
                ivPlay.setVisibility(View.GONE);
                itemClickListener = new OnItemClickListener();
                view.setOnClickListener(itemClickListener);
            }

            class OnItemClickListener implements View.OnClickListener {
                AudioEntry audioEntry;

                @Override
                public void onClick(View v) {
                    if (audioEntry.isPlaying) {
                        mMisPlayService.pause();
                        audioEntry.isPlaying = false;
                    } else {
                        audioEntry.isPlaying = true;
                        mMisPlayService.play(Uri.parse(audioEntry.fileUrl));
                    }
                    CacheUtils.setMusicData(audioEntry);
                    currentPosition = CacheUtils.getMusicCurrentPosition(audioEntry);
                    musicChoosedialog.dismiss();
                }

                void setItemHolder(AudioEntry audio) {
                    audioEntry = audio;
                }
            }

        }
    }
}
