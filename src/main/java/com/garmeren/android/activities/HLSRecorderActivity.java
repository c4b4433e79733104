package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.SwitchGPSEvent;
import com.garmeren.android.events.broadcast.ChangeCameraLensEvent;
import com.garmeren.android.events.broadcast.ChangeFilterEvent;
import com.garmeren.android.events.broadcast.CloseBtnActionEvent;
import com.garmeren.android.events.broadcast.StartBroadcastEvent;
import com.garmeren.android.events.broadcast.StreamTargetChangeEvent;
import com.garmeren.android.events.broadcast.SwitchMuteEvent;
import com.garmeren.android.fragments.AbstractBroadcastUIFragment;
import com.garmeren.android.fragments.BroadcastFinishFragment;
import com.garmeren.android.fragments.BroadcastFragment;
import com.garmeren.android.fragments.BroadcastStartFragment;
import com.garmeren.android.fragments.CameraBroadcastFragment;
import com.garmeren.android.fragments.MainBroadcastUIFragment;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.service.IMService;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Util;
import com.garmeren.module.ama.CreateAnswerChatEvent;
import com.squareup.otto.Subscribe;

import io.lanbevio.sdk.event.FinishBroadcastEvent;

import java.util.List;

/**
 * The live broadcaster: the setup screen, then the camera (mode 0) or sound (mode 1) broadcast of
 * a post in channel eventId (in room roomId when it goes to a room), then its finish screen.
 * <p>
 * The post is made when the setup screen starts the broadcast; it shows as live once the first
 * segment and the live playlist are uploaded (its page URL is then the live playlist), and as a
 * replay once the last segment is up (the page URL becomes the vod playlist). While live, the
 * post's length (photoid, in tens of seconds) is sent every ten seconds, and the comments that
 * come back refresh the broadcast's overlay.
 */
public class HLSRecorderActivity extends DefaultActivity {
    private static final int SYNC_SECONDS = 10;

    /** 0 video, 1 audio with a still picture. */
    public int recordMode;

    private Long eventId;
    private Long roomId;
    private Long continueChatId;
    private boolean forAnswer;
    private Integer cashPoints;

    private Event mEvent;
    private Chat mChat;
    private TransferMgr mTransferMgr;
    private CameraBroadcastFragment cameraFragment;
    private BroadcastStartFragment startFragment;
    private AbstractBroadcastUIFragment uiFragment;
    private BroadcastFinishFragment finishFragment;
    private SyncThread syncThread;
    private int totalDuration;
    private String liveUrl;
    private boolean joinedChannel;

    public static void goActivity(Context context, Long eventId, Long roomId, int mode) {
        goActivity(context, eventId, roomId, mode, null);
    }

    /** With chatId, the broadcast continues that earlier one. */
    public static void goActivity(Context context, Long eventId, Long roomId, int mode, Long chatId) {
        Intent intent = new Intent(context, HLSRecorderActivity.class);
        intent.putExtra("eventId", eventId);
        intent.putExtra("roomId", roomId);
        intent.putExtra("mode", mode);
        intent.putExtra("chatId", chatId);
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Records an answer post that costs cashPoints to watch; once it is broadcast its chat is
     * posted as CreateAnswerChatEvent.
     */
    public static void goActivityForAnswer(Context context, Long eventId, Long roomId, Integer cashPoints, int mode) {
        Intent intent = new Intent(context, HLSRecorderActivity.class);
        intent.putExtra("eventId", eventId);
        intent.putExtra("roomId", roomId);
        intent.putExtra("mode", mode);
        intent.putExtra("cashPoints", cashPoints);
        intent.putExtra("forAnswer", true);
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The post of a broadcast set up with ev: a type-14 post with its title, content, price,
     * shop link, passcode, privacy, comment switch and (when asked) the device's location.
     */
    public static List<NameValue> broadcastParams(StartBroadcastEvent ev, Long roomId, Integer cashPoints) {
        List<NameValue> params = NameValue.list();
        if (roomId != null)
            params.add(new NameValue("room", roomId));
        params.add(new NameValue("title", ev.title));
        params.add(new NameValue("type", Chat.TYPE_BROADCAST));
        params.add(new NameValue("subtype", ev.canComment ? "0" : "1"));
        params.add(new NameValue("pf", ev.isPrivate ? "11" : "12"));
        if (!TextUtils.isEmpty(ev.content))
            params.add(new NameValue("message", ev.content));
        if (cashPoints != null && cashPoints > 0)
            params.add(new NameValue("cashpoints", cashPoints));
        else if (!TextUtils.isEmpty(ev.cashpoint))
            params.add(new NameValue("cashpoints", ev.cashpoint));
        String extrainfo = "";
        if (!TextUtils.isEmpty(ev.shopUrl))
            extrainfo = "#shopurl=" + ev.shopUrl;
        if (!TextUtils.isEmpty(ev.passcode))
            extrainfo += (TextUtils.isEmpty(extrainfo) ? "" : " ") + "#passcode=" + ev.passcode;
        if (!TextUtils.isEmpty(extrainfo))
            params.add(new NameValue("extrainfo", extrainfo));
        if (ev.withLocation && Util.validateLocation(AppConfiguration.get().lat, AppConfiguration.get().lng))
            params.add(new NameValue("geocode", "" + AppConfiguration.get().lat + "," + AppConfiguration.get().lng));
        return params;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_hlsrecorder);

        Intent intent = getIntent();
        recordMode = intent.getIntExtra("mode", 0);
        eventId = intent.hasExtra("eventId") ? (Long) intent.getSerializableExtra("eventId") : null;
        roomId = (Long) intent.getSerializableExtra("roomId");
        continueChatId = (Long) intent.getSerializableExtra("chatId");
        forAnswer = intent.getBooleanExtra("forAnswer", false);
        cashPoints = (Integer) intent.getSerializableExtra("cashPoints");
        if (eventId == null)
            eventId = AppConfiguration.get().postId;
        EventBus.getBus().register(this);

        mTransferMgr = new TransferMgr(this);
        cameraFragment = CameraBroadcastFragment.getInstance(0, recordMode, false, broadcastListener, mTransferMgr);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.recorder_view_layout, cameraFragment, "broadcast")
                .commit();

        EventProxy.getInstance().getEvent(eventId, new EventCallback() {
            @Override
            public void callback(final Event ev) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing())
                            return;
                        mEvent = ev;
                        if (continueChatId != null)
                            continueBroadcast();
                        else
                            showStartScreen();
                    }
                });
            }
        });
    }

    private void showStartScreen() {
        startFragment = BroadcastStartFragment.getInstance(recordMode);
        startFragment.setPostChannel(mEvent);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.play_ui_container, startFragment)
                .commit();
    }

    private void continueBroadcast() {
        ChatProxy.getInstance().getChat(continueChatId, true, new ChatCallback() {
            @Override
            public void callback(final Chat c, List<Comment> comments) {
                if (ret != 1 || c == null) {
                    toastAndFinish();
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cameraFragment.setNeedContinue();
                        startLive(c, null);
                    }
                });
            }
        });
    }

    @Subscribe
    public void whenStartBroadcast(final StartBroadcastEvent ev) {
        if (mChat != null || startFragment == null)
            return;
        recordMode = ev.recordMode;
        ChatProxy.getInstance().chatApi(eventId, null, broadcastParams(ev, roomId, cashPoints), new ChatCallback() {
            @Override
            public void callback(final Chat chat, List<Comment> comments) {
                if (ret != 1 || chat == null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(HLSRecorderActivity.this, R.string.tip_broadcast_not_started, Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing())
                            startLive(chat, ev);
                    }
                });
            }
        });
    }

    // Records the post and shows the broadcast's overlay in place of the setup screen.
    private void startLive(Chat chat, StartBroadcastEvent ev) {
        mChat = chat;
        if (ev != null)
            cameraFragment.setMediaType(ev.filter, recordMode, ev.canDownload);
        String cover = ev != null ? ev.coverPath : null;
        if (cover != null)
            cameraFragment.setCover(cover);
        String contPos = chat.getExtraInfo("contpos");
        if (continueChatId != null && chat.PhotoID != null)
            totalDuration = chat.PhotoID * SYNC_SECONDS;
        else if (contPos != null && TextUtils.isDigitsOnly(contPos))
            totalDuration = Integer.parseInt(contPos);
        cameraFragment.startBroadcasting(chat.ID, "flash/" + AppConfiguration.get().ACCOUNT_ID + "/", cover);

        IMService.joinChannel(this, "#CYBLIVE" + chat.ID);
        joinedChannel = true;

        uiFragment = MainBroadcastUIFragment.newInstance();
        uiFragment.setData(mEvent, chat);
        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (startFragment != null)
            transaction.remove(startFragment);
        transaction.add(R.id.play_ui_container, uiFragment, "uiFragment").commit();
        uiFragment.setChatId(this, chat.ID);
        startFragment = null;

        syncThread = new SyncThread();
        syncThread.start();
    }

    private final BroadcastFragment.OnBroadcastListener broadcastListener = new BroadcastFragment.OnBroadcastListener() {
        @Override
        public void onSegment() {
        }

        @Override
        public void onManifest(String url) {
            // the live playlist's address is set once; the vod one replaces it at the end
            if (url.contains("vod") || !url.equals(liveUrl)) {
                if (!url.contains("vod"))
                    liveUrl = url;
                updateChat("pageurl", url);
            }
        }

        @Override
        public void onThumbnail(String url) {
            updateChat("fileurl", url);
        }

        @Override
        public void exeContinue() {
        }
    };

    private void updateChat(String name, Object value) {
        if (mChat == null)
            return;
        List<NameValue> params = NameValue.list();
        params.add(new NameValue(name, value));
        params.add(new NameValue("tmp", System.currentTimeMillis()));
        ChatProxy.getInstance().chatApi(null, mChat.ID, params, new ChatCallback() {
            @Override
            public void callback(Chat c, List<Comment> comments) {
                if (ret == 1 && c != null)
                    mChat = c;
            }
        });
    }

    @Subscribe
    public void whenCloseBtnClicked(CloseBtnActionEvent ev) {
        if (ev.hashId == hashCode())
            onBackPressed();
    }

    @Override
    public void onBackPressed() {
        if (finishFragment != null || mChat == null || !cameraFragment.isReady()) {
            super.onBackPressed();
            return;
        }
        stopBroadcast();
    }

    // Stops recording; the uploads go on behind the upload dialog until FinishBroadcastEvent.
    private void stopBroadcast() {
        if (syncThread != null) {
            syncThread.running = false;
            syncThread = null;
        }
        updateChat("photoid", totalDuration / SYNC_SECONDS);
        if (cameraFragment.isRecording())
            cameraFragment.stopBroadcasting();
        else
            showFinish();
    }

    @Subscribe
    public void whenBroadcastFinished(FinishBroadcastEvent ev) {
        showFinish();
    }

    private void showFinish() {
        if (finishFragment != null || isFinishing())
            return;
        if (joinedChannel) {
            IMService.partChannel(this);
            joinedChannel = false;
        }
        if (forAnswer)
            EventBus.getBus().post(new CreateAnswerChatEvent(mChat));
        ChatProxy.getInstance().getChat(mChat.ID, true, new ChatCallback() {
            @Override
            public void callback(final Chat c, List<Comment> comments) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing())
                            return;
                        if (c != null)
                            mChat = c;
                        finishFragment = BroadcastFinishFragment.newInstance(mEvent, mChat, 0);
                        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        if (uiFragment != null)
                            transaction.remove(uiFragment);
                        transaction.remove(cameraFragment);
                        transaction.add(R.id.play_ui_container, finishFragment).commitAllowingStateLoss();
                        uiFragment = null;
                    }
                });
            }
        });
    }

    @Subscribe
    public void whenSwitchMute(SwitchMuteEvent ev) {
        if (cameraFragment.isReady())
            cameraFragment.setMute(ev.muteFlag);
    }

    @Subscribe
    public void whenChangeCameraLens(ChangeCameraLensEvent ev) {
        if (cameraFragment.isReady())
            cameraFragment.changeCameraLens();
    }

    @Subscribe
    public void whenChangeFilter(ChangeFilterEvent ev) {
        if (cameraFragment.isReady())
            cameraFragment.applyFilter(ev.cameraFilter);
    }

    @Subscribe
    public void whenStreamTargetChange(StreamTargetChangeEvent ev) {
        if (cameraFragment.isReady() && !cameraFragment.isRecording())
            cameraFragment.switchStreamType(ev.streamType);
    }

    @Subscribe
    public void whenSwitchGPS(SwitchGPSEvent ev) {
        if (ev.isOn && Util.validateLocation(AppConfiguration.get().lat, AppConfiguration.get().lng))
            updateChat("geocode", "" + AppConfiguration.get().lat + "," + AppConfiguration.get().lng);
        else
            updateChat("geocode", "0,0");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // the setup screen's forms and cover, the overlay's comments and the finish screen's cover
        if (startFragment != null)
            startFragment.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 30 && cameraFragment.isReady())
            cameraFragment.onActivityResult(requestCode, resultCode, intent);
        if (uiFragment != null)
            uiFragment.onActivityResult(requestCode, resultCode, intent);
        if (finishFragment != null)
            finishFragment.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (uiFragment != null)
            uiFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        if (syncThread != null)
            syncThread.running = false;
        if (joinedChannel)
            IMService.partChannel(this);
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    private void toastAndFinish() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(HLSRecorderActivity.this, R.string.tip_broadcast_not_started, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    // Counts the broadcast's seconds; every SYNC_SECONDS it sends the length and refreshes the
    // overlay with the post and its comments.
    private class SyncThread extends Thread {
        volatile boolean running = true;

        @Override
        public void run() {
            while (running) {
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
                if (!running)
                    return;
                totalDuration++;
                final AbstractBroadcastUIFragment ui = uiFragment;
                if (ui != null)
                    ui.refreshTime(totalDuration, totalDuration / 4);
                if (totalDuration % SYNC_SECONDS == 0) {
                    List<NameValue> params = NameValue.list();
                    params.add(new NameValue("photoid", totalDuration / SYNC_SECONDS));
                    params.add(new NameValue("tmp", System.currentTimeMillis()));
                    ChatProxy.getInstance().chatApi(null, mChat.ID, params, new ChatCallback() {
                        @Override
                        public void callback(final Chat chat, final List<Comment> comments) {
                            if (ret == 1 && chat != null) {
                                mChat = chat;
                                AbstractBroadcastUIFragment ui = uiFragment;
                                if (ui != null)
                                    ui.refreshData(chat, comments);
                            }
                        }
                    });
                }
            }
        }
    }
}
