/*
 * Plays one broadcast chat: it picks a player fragment from the incoming video URL, loads the chat
 * and then its event from the server, lays a broadcast UI fragment over the player, and only
 * starts playback once the admin, passcode and payment checks pass. Control runs from onCreate
 * (read extras, attach the player) to onPostCreate (fetch the chat), initUiFragment (fetch the
 * event, add the overlay), checkAdmin, controlProcess or onActivityResult, checkPaid and finally
 * startPlayThead. StatusThread then polls about every four seconds, pushing time and chat data
 * into uiFragment, and on its first good reply it sets the video path and starts the player. The
 * fields chat, chatId, uiFragment and playerFragment are shared between server callbacks, the UI
 * thread and that thread. finish() is overridden so that the first call swaps in a finish screen
 * instead of closing, and event-bus subscribers handle pause, resume, fullscreen, close and
 * live/replay switching.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.common.player.DefaultPlayerFragment;
import com.garmeren.android.common.player.IjkPlayerFragment;
import com.garmeren.android.common.player.PlayerFragment;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.events.broadcast.CloseBtnActionEvent;
import com.garmeren.android.events.broadcast.OpenFullScreenEvent;
import com.garmeren.android.events.broadcast.PausePlayEvent;
import com.garmeren.android.events.broadcast.ResumePlayEvent;
import com.garmeren.android.events.broadcast.SwitchLiveReplayEvent;
import com.garmeren.android.fragments.AbstractBroadcastUIFragment;
import com.garmeren.android.fragments.BroadcastFinishFragment;
import com.garmeren.android.fragments.DanmuBroadcastUIFragment;
import com.garmeren.android.fragments.EmptyBroadcastUIFragment;
import com.garmeren.android.fragments.MainBroadcastUIFragment;
import com.garmeren.android.fragments.OrientBroadcastUIFragment;
import com.garmeren.android.fragments.PicturePlayerFragment;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.CommonProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.httpproxy.callback.IdArrayCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.service.IMService;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class HLSPlayerActivity extends DefaultActivity {
    private static final String TAG = "HLSPlayerActivity";

    /**
     * Chosen once in onCreate and set to null by finish(); the polling loop in StatusThread ends
     * as soon as it is null.
     */
    private PlayerFragment playerFragment;
    /**
     * The overlay over the player; on rotation in poollive builds it is replaced by a new
     * instance, and StatusThread always reads the current reference.
     */
    private AbstractBroadcastUIFragment uiFragment;
    /**
     * The polling thread; finish() and onSwitchLiveReplayMode set its status to 2 to make it wind
     * down.
     */
    private StatusThread thread;

    /**
     * Starts as the intent extra (0 when absent) and is overwritten with the server's chat ID
     * after each successful fetch.
     */
    private Long chatId;
    /**
     * Stays null when the intent has no eventId extra; onPostCreate then fills it from the chat's
     * FollowingID.
     */
    private Long eventId;
    private Chat chat;
    private long linkId;
    /**
     * Set once initUiFragment's fetch succeeds; onConfigurationChanged ignores rotation until it
     * exists.
     */
    private Event mEvent;

    /**
     * Seconds already played, parsed from the chat's "contpos" extra; getPhotoId multiplies it by
     * 1000.
     */
    private int totalDuration = 0;
    /**
     * Millisecond timestamp from the chat's "conttime" extra; it pairs with totalDuration in
     * getPhotoId.
     */
    private long continueTime = 0;
    /**
     * Holds either uiFragment or finishFragment; finish(), rotation and touch handling compare it
     * by identity to know which screen is shown.
     */
    private Fragment currentFragment;
    private BroadcastFinishFragment finishFragment;
    private View fullscreenBtn;

    /**
     * Used only to choose the player type and to decide on native_profileEnd in onStop; the URL
     * actually played comes from chat.PageUrl.
     */
    private String preVideoUrl;
    /**
     * Set by onBackPressed so onStop releases the player only when the user leaves with back.
     */
    private boolean mBackPressed;
    /**
     * A price that checkPaid and payForView use when the chat's own CashPoints is not positive; it
     * reads as 0 when the extra is missing.
     */
    private Integer exCashPoints;

    public static void goPlay(Context context, Long eid, Long cid, String url, long linkId) {
        goPlay(context, eid, cid, url, null, linkId);
    }

    /**
     * Same as the six-argument form with no extra price and linkId 0.
     */
    public static void goPlay(Context context, Long eid, Long cid, String url) {
        goPlay(context, eid, cid, url, null, 0);
    }

    /**
     * A null eid still creates the "eventId" key, so onCreate reads 0 for it and onPostCreate then
     * derives the real ID from the chat.
     */
    public static void goPlay(Context context, Long eid, Long cid, String url, Integer exCashPoints, long linkId) {
        Intent intent = new Intent(context, HLSPlayerActivity.class);
        intent.putExtra("eventId", eid);
        intent.putExtra("chatId", cid);
        intent.putExtra("videoUrl", url);
        intent.putExtra("linkId", linkId);
        intent.putExtra("exCashPoints", exCashPoints);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen awake for the whole time the activity is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_hlsplayer);

        // eventId stays null when the extra is absent; onPostCreate treats null the same as a
        // value of 0 or less.
        if (getIntent().hasExtra("eventId")) {
            eventId = getIntent().getLongExtra("eventId", 0);
        }
        if (getIntent().hasExtra("linkId")) {
            linkId = getIntent().getLongExtra("linkId", 0);
        }
        exCashPoints = getIntent().getIntExtra("exCashPoints", 0);

        chatId = getIntent().getLongExtra("chatId", 0);
        preVideoUrl = getIntent().getStringExtra("videoUrl");
        // Registered before any fragment exists so bus events from them are received; the matching
        // unregister is in onDestroy.
        EventBus.getBus().register(this);



        fullscreenBtn = findViewById(R.id.switch_fullscreen_btn);
        // Undoes needFullscreen(true): it hides the button, shows the overlay again and disables
        // the player's own controller. The null guard matters because finish() clears
        // playerFragment.
        fullscreenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(playerFragment != null) {
                    fullscreenBtn.setVisibility(View.GONE);
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.show(uiFragment);
                    playerFragment.disableController();
                    transaction.commit();
                }
            }
        });

        // No URL gives a picture player, YouTube links give DefaultPlayerFragment, and every other
        // URL needs the native Ijk player, which depends on the CPU check.
        if (TextUtils.isEmpty(preVideoUrl)){
            playerFragment = PicturePlayerFragment.newInstance();
        } else {
            if (preVideoUrl.contains("://youtu.be/") || preVideoUrl.contains("youtube.com/watch?v=")) {
                playerFragment = DefaultPlayerFragment.newInstance();
            } else {
                boolean libLoadSuccess = SystemUtil.checkCpuArchInfo();
                // On failure no player is attached and no IM channel is joined; the dialog's only
                // button closes the activity, and since currentFragment is still null finish()
                // closes at once.
                if(!libLoadSuccess) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.error)
                            .setMessage("Your device not support this feature.")
                            .setCancelable(false)
                            .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    HLSPlayerActivity.this.finish();
                                }
                            }).show();
                    return;
                } else {
                    // The native libraries must be loaded before the Ijk fragment is created;
                    // onStop ends the profile only for rtsp or rtmp URLs.
                    IjkMediaPlayer.loadLibrariesOnce(null);
                    IjkMediaPlayer.native_profileBegin("libijkplayer.so");
                    playerFragment = IjkPlayerFragment.newInstance();
                }
            }
        }

        // The player is attached here so that the chat callback in onPostCreate can hand it its
        // entry with setEntry.
        setPlayerFragment(playerFragment);
        // The channel name is built from chatId; onDestroy leaves it again.
        IMService.joinChannel(this, "#CYBLIVE" + chatId);
    }

    /**
     * When playback completes, a chat with a non-empty "shopurl" extra opens that page in a
     * browser first; finish() then shows the finish screen if the broadcast overlay is up, and
     * closes otherwise.
     */
    public void setPlayerFragment (PlayerFragment fragment) {
        fragment.setOnStatusListener(new PlayerFragment.OnStatusListener() {
            @Override
            public void onInitial() {

            }

            @Override
            public void onCompletion() {
                if(chat != null) {
                    String shopUrl = chat.getExtraInfo("shopurl");
                    if(!TextUtils.isEmpty(shopUrl)) {
                        BrowserActivity.goActivity(HLSPlayerActivity.this, getResources().getString(R.string.shop_now), shopUrl);
                    }
                }
                HLSPlayerActivity.this.finish();
            }
        });
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.player_view_layout, fragment)
                .show(fragment)
                .commit();
    }

    /**
     * Reads the original intent extra, not the chatId field, which may have been replaced by the
     * server's ID.
     */
    public Long getchatid(){
        return getIntent().getLongExtra("chatId", 0);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mEvent == null) {
            return;
        }
        // Only poollive builds react, and only while the broadcast overlay is shown: the system
        // bars are hidden in landscape and restored in portrait, and the overlay is rebuilt as a
        // fresh OrientBroadcastUIFragment.
        if (currentFragment == uiFragment) {
            if ("poollive".equals(AppConfiguration.get().APP)) {
                if (SystemUtil.isLandscape(this)) {
                    SystemUtil.hideSystemStatusBar(this);
                    SystemUtil.hideSystemNavBar(this);
                } else {
                    SystemUtil.showSystemNavBar(this, getWindow().getDecorView().getSystemUiVisibility());
                    SystemUtil.showSystemStatusBar(this);
                }
                // The comments already shown are taken before the old fragment is removed, so
                // refreshData can refill the new one with them.
                List<Comment> comments = uiFragment.getShownCommentList();
                AbstractBroadcastUIFragment tempUiFragment = OrientBroadcastUIFragment.newInstance(getchatid(),linkId);
                tempUiFragment.setData(mEvent,chat);
                getSupportFragmentManager()
                        .beginTransaction()
                        .remove(uiFragment)
                        .add(R.id.play_ui_container, tempUiFragment)
                        .show(tempUiFragment)
                        .commit();
                // All references move to the new fragment so StatusThread, touch handling and
                // finish() act on it from now on.
                uiFragment = tempUiFragment;
                uiFragment.setChatId(this, chat.ID);
                currentFragment = uiFragment;
                uiFragment.refreshData(chat, comments);
            }
        } else if (currentFragment == finishFragment) {
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // ret == 1 marks a successful fetch. A chat with a negative FollowingID gets only the
        // finish screen and never plays; otherwise the URL is adjusted, the server ID is adopted
        // and the overlay is built.
        ChatProxy.getInstance().getChat(chatId, new ChatCallback() {
            @Override
            public void callback(Chat c, List<Comment> comments) {
                if (ret == 1 && c != null) {
                    HLSPlayerActivity.this.chat = c;
                    if (c.FollowingID < 0 && fullscreenBtn != null) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                finishFragment = BroadcastFinishFragment.newInstance(null, chat, linkId);

                                HLSPlayerActivity.this.getSupportFragmentManager()
                                        .beginTransaction()
                                        .replace(R.id.play_ui_container, finishFragment)
                                        .commit();
                                currentFragment = finishFragment;

                                fullscreenBtn.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        // A playlist ending in "-.m3u8" whose ModifyTime lies more than
                        // Constant.FIVE_MINUTES in the past is switched to "-event.m3u8", so
                        // ".../abc-.m3u8" becomes ".../abc-event.m3u8"; StatusThread repeats this
                        // on every reply.
                        if (chat.PageUrl.endsWith("-.m3u8") && System.currentTimeMillis() - chat.ModifyTime > Constant.FIVE_MINUTES) {
                            chat.PageUrl = chat.PageUrl.replaceAll("-.m3u8", "-event.m3u8");
                        }
                        chatId = c.ID;
                        // For example, with no eventId extra and a FollowingID of 42, the event
                        // fetched next is 42.
                        if (eventId == null || eventId <= 0) {
                            eventId = Math.abs(chat.FollowingID);
                        }

                        if (playerFragment != null) {
                            // The player gets the chat before the overlay is built; initUiFragment
                            // reads chat, so it must only run after chat is set.
                            playerFragment.setEntry(chat);
                            initUiFragment();
                        }
                    }
                }
            }
        });
    }

    private void initUiFragment() {
        // The overlay type comes from the event's "istyle" value: "1" gives the empty UI and "2"
        // the danmu UI. Otherwise poollive builds with a non-empty PageUrl get the orient UI and
        // all others get the main UI.
        EventProxy.getInstance().getEvent(eventId, new EventCallback() {
            @Override
            public void callback(Event ev) {
                if (ret == 1 && ev != null) {
                    mEvent = ev;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            String istyle = ev.getTransferInfo("istyle");
                            if (istyle != null && istyle.equals("1")) {
                                uiFragment = EmptyBroadcastUIFragment.newInstance();
                            } else if (istyle != null && istyle.equals("2")) {
                                uiFragment = DanmuBroadcastUIFragment.newInstance();
                            } else {
                                // This if has no braces, so the else below the inner block pairs
                                // with the PageUrl test and the last else pairs with the poollive
                                // test.
                                if((("poollive").equals(AppConfiguration.get().APP)))
                                    if(chat.PageUrl !=null && chat.PageUrl.length()>0){
                                        uiFragment = OrientBroadcastUIFragment.newInstance(getchatid(),linkId);
                                    }
                                    else {
                                        uiFragment = MainBroadcastUIFragment.newInstance();
                                    }
                                else{
                                    uiFragment = MainBroadcastUIFragment.newInstance();
                                }

                            }
                            // The fragment gets the event and chat before the transaction is
                            // committed.
                            uiFragment.setData(ev,chat);
                            HLSPlayerActivity.this.getSupportFragmentManager()
                                    .beginTransaction()
                                    .add(R.id.play_ui_container, uiFragment, "uiFragment")
                                    .show(uiFragment)
                                    .commit();

                            uiFragment.setChatId(HLSPlayerActivity.this, HLSPlayerActivity.this.chat.ID);
                            currentFragment = uiFragment;

                            // Only integer strings are accepted; otherwise both fields stay 0 and
                            // getPhotoId measures from the chat's CreateTime.
                            String contPos = chat.getExtraInfo("contpos");
                            String contTime = chat.getExtraInfo("conttime");

                            if (contPos != null && Util.isInteger(contPos)) {
                                totalDuration = Integer.parseInt(contPos);
                            }
                            if (contTime != null && Util.isLong(contTime)) {
                                continueTime = Long.parseLong(contTime);
                            }
                            // The admin check runs last, after the overlay and the resume values
                            // are in place.
                            checkAdmin(chat.FollowingID);
                        }
                    });
                }
            }
        });

    }

    /**
     * Fetches the channel event. If it has a "group" value, that value is parsed as a group ID;
     * members of the group start playing without passcode or payment, and everyone else goes
     * through controlProcess. If the fetch fails, nothing further runs.
     */
    public void checkAdmin(Long channelId) {
        EventProxy.getInstance().getEvent(channelId, new EventCallback() {
            @Override
            public void callback(Event channel) {
                if (ret == 1 && channel != null) {
                    if (channel.hasTransferInfo("group")) {
                        Long adminGroupId = Long.parseLong(channel.getTransferInfo("group"));
                        ActivityHelper.isInGroup(HLSPlayerActivity.this, adminGroupId, new BaseCallback() {
                            @Override
                            public void callback() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // This ret belongs to the group-membership callback, not
                                        // to the event fetch.
                                        if (ret == 1) {
                                            startPlayThead();
                                        } else {
                                            controlProcess();
                                        }
                                    }
                                });
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                controlProcess();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * A PIN is asked for only when the chat has a "passcode" extra, the viewer is not its owner
     * (compared with the absolute AccountID) and no passcode is cached for this account and chat.
     * The entered PIN comes back through onActivityResult.
     */
    public void controlProcess() {
        if (chat.hasExtraInfo("passcode") && Math.abs(chat.AccountID) != AppConfiguration.get().ACCOUNT_ID && !CacheMap.hasPasscode(this, AppConfiguration.get().ACCOUNT_ID, chat.ID)) {
            String passcode = chat.getExtraInfo("passcode");
            ValidatePinActivity.startValidate(this, passcode, getString(R.string.passcode_tip));
        } else {
            checkPaid();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The player is stopped and released only when the user left with back; other stops, such
        // as switching apps, leave it alive.
        if (mBackPressed) {
            if (playerFragment != null) {
                playerFragment.stopPlayback();
                playerFragment.release(true);
            }
        }

        // This matches the native_profileBegin call in onCreate, but only for Ijk players whose
        // starting URL is rtsp or rtmp.
        if (playerFragment != null
                && playerFragment instanceof IjkPlayerFragment
                && !TextUtils.isEmpty(preVideoUrl)
                && (preVideoUrl.startsWith("rtsp")
                    || preVideoUrl.startsWith("rtmp"))) {
            IjkMediaPlayer.native_profileEnd();
        }
    }

    @Subscribe
    public void whenCloseBtnClicked(CloseBtnActionEvent ev) {
        // The event carries the hash of the activity it targets, so any other instance on the bus
        // ignores it.
        if (ev.hashId == hashCode()) {
            onBackPressed();
        }
    }

    @Subscribe
    public void triggerPausePlay(PausePlayEvent ev) {
        // Both subscribers check for null because finish() clears playerFragment while the bus
        // stays registered.
        if (playerFragment != null) {
            playerFragment.pause();
        }
    }

    @Subscribe
    public void triggerResumePlay(ResumePlayEvent ev) {
        if (playerFragment != null) {
            playerFragment.resume();
        }
    }

    @Override
    public void onBackPressed() {
        // The flag is set before super so that the onStop which follows sees it.
        mBackPressed = true;
        super.onBackPressed();
    }

    @Override
    public void finish() {
        // The first call made while a broadcast overlay is shown stops the thread and the player
        // and shows the finish screen in place of the overlay. That makes currentFragment the
        // finish fragment, so the next call really closes the activity.
        if (currentFragment == null || !(currentFragment instanceof AbstractBroadcastUIFragment)) {
            super.finish();
        } else {
            if (thread != null) {
                // Status 2 makes the thread send its final request and then stop; the loop also
                // ends once playerFragment is null.
                thread.status = 2;
            }
            if (playerFragment != null) {
                playerFragment.stopPlayback();
            }

            getSupportFragmentManager()
                    .beginTransaction()
                    .remove(playerFragment)
                    .commit();
            playerFragment = null;

            // Without a loaded chat no finish screen can be built, so the activity closes at once.
            if (chat == null) {
                super.finish();
            } else {
                finishFragment = BroadcastFinishFragment.newInstance(mEvent, chat, linkId);
                fullscreenBtn.setVisibility(View.GONE);

                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.play_ui_container, finishFragment)
                        .commit();
                currentFragment = finishFragment;
                fullscreenBtn.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Undoes the channel join and bus registration from onCreate.
        IMService.partChannel(this);
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only successful results are handled. Request 0 compares the returned PIN with the chat's
        // passcode: a match caches it and starts playback directly, without checkPaid, and a
        // mismatch calls finish(). Other codes go to the fragment currently shown.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0) {
                String pin = intent.getStringExtra("pin");
                String passcode = chat.getExtraInfo("passcode");
                if (passcode.equals(pin)) {
                    CacheMap.savePasscode(this, AppConfiguration.get().ACCOUNT_ID, chat.ID);
                    startPlayThead();
                } else {
                    finish();
                }
            } else {
                currentFragment.onActivityResult(requestCode, resultCode, intent);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results go to the overlay even when the finish screen is in front.
        if (uiFragment != null) {
            uiFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Subscribe
    public void needFullscreen(OpenFullScreenEvent ev) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // need == true hides the overlay and gives the player its own controls, showing the
        // way-back button except in poollive builds; false reverses all three steps, as the
        // button's click does.
        if (ev.need) {
            if (!"poollive".equals(AppConfiguration.get().APP)) {
                fullscreenBtn.setVisibility(View.VISIBLE);
            }
            transaction.hide(uiFragment);
            playerFragment.enableController();
        } else {
            fullscreenBtn.setVisibility(View.GONE);
            transaction.show(uiFragment);
            playerFragment.disableController();
        }
        transaction.commit();
    }

    @Subscribe
    public void onSwitchLiveReplayMode(SwitchLiveReplayEvent switchEvent) {
        // The running thread is marked with status 2 and dropped, and a new one starts at status
        // 0, so its first reply sets the video path and starts the player again. Mode 0 keeps the
        // live URL; any other mode forces the event playlist and uses the player position for the
        // segment index.
        playerFragment.stopPlayback();
        uiFragment.clearForSwitch();
        if (thread != null) {
            thread.status = 2;
            thread = null;
        }
        if (switchEvent.mode == 0) {
            thread = new StatusThread(0);
        } else {
            thread = new StatusThread(1);
        }
        thread.running = true;
        thread.start();
    }

    private void checkPaid() {
        // The owner and poollive builds always play. Otherwise a chat is priced when either
        // CashPoints or exCashPoints is above 0, and a priced chat plays only for its owner or
        // when the payment is cached; otherwise the user is asked to pay or to sync.
        if (Math.abs(chat.AccountID) == AppConfiguration.get().ACCOUNT_ID || ("poollive").equals(AppConfiguration.get().APP)) {
            startPlayThead();
        } else {
            if (chat.CashPoints > 0 || exCashPoints > 0) {
                if (chat.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()) {
                    startPlayThead();
                } else if (CacheMap.hasPaid(this, AppConfiguration.get().ACCOUNT_ID, chat.ID)) {
                    startPlayThead();
                } else {
                    CharSequence[] items = {
                            getString(R.string.tip_no_pay_pay_it_now),
                            getString(R.string.tip_sync_paid_history)
                    };
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.tip_paid_pay_or_sync)
                            .setItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == 0) {
                                        payForView();
                                        dialog.dismiss();
                                    } else {
                                        // Syncing fetches the IDs of paid chats from the server.
                                        // On success the cache is replaced by that list; on
                                        // failure the cache is kept and a toast is shown. Both
                                        // paths run checkPaid again, which shows the same dialog
                                        // when the chat is still unpaid.
                                        final ProgressDialog progress = ProgressDialog.show(HLSPlayerActivity.this, null, getString(R.string.please_wait));
                                        CommonProxy.getInstance().pdids(new IdArrayCallback() {
                                            @Override
                                            public void callback(long[] items) {
                                                if (ret == 1) {
                                                    CacheMap.clearPaid(HLSPlayerActivity.this);
                                                    if (items.length > 0) {
                                                        for (long item : items) {
                                                            CacheMap.savePaid(HLSPlayerActivity.this, AppConfiguration.get().ACCOUNT_ID, item);
                                                        }
                                                    }
                                                } else {
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Toast.makeText(HLSPlayerActivity.this, getString(R.string.tip_sync_failed), Toast.LENGTH_SHORT).show();
                                                        }
                                                    });
                                                }
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        progress.dismiss();
                                                        checkPaid();
                                                    }
                                                });
                                            }
                                        });
                                    }
                                }
                            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Cancelling the dialog leaves through finish(), which shows the
                            // finish screen while the overlay is up.
                            HLSPlayerActivity.this.finish();
                        }
                    }).show();
                }
            } else {
                startPlayThead();
            }
        }
    }

    private void payForView() {
        // Fetches the viewer's profile to compare its CashPoints with the price. For example, a
        // chat price of 0 with exCashPoints 50 gives a price of 50: a balance of 30 shows the
        // not-enough message and closes, while 80 shows the confirm dialog.
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
            @Override
            public void callback(final Event user) {
                if (ret == 1 && user != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The message text sent with the payment is built from the "pay" and
                            // "diamonds" strings.
                            StringBuffer message = new StringBuffer("");
                            String canPay = null;
                            message.append(getString(R.string.pay) + " " + getString(R.string.diamonds));
                            Integer payPoints = chat.CashPoints > 0 ? chat.CashPoints : exCashPoints;
                            String warning = getString(R.string.tip_pay_to_view, "" + payPoints, getString(R.string.diamonds));
                            if (payPoints > user.CashPoints) {
                                canPay = getString(R.string.diamonds) + " " + getString(R.string.tip_not_enough);
                            }
                            if (TextUtils.isEmpty(canPay)) {
                                new AlertDialog.Builder(HLSPlayerActivity.this)
                                        .setMessage(warning)
                                        .setPositiveButton(R.string.pay, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Paying posts a comment to the channel (the
                                                // absolute FollowingID) and chat with this message.
                                                // Only a successful reply caches the payment and
                                                // starts playback; a failure leaves the screen as it
                                                // is.
                                                List<NameValue> params = NameValue.list();
                                                params.add(new NameValue("message", message.toString()));
                                                CommentProxy.getInstance().sendComment(Math.abs(chat.FollowingID), chat.ID, 6, 20, params, new CommentCallback() {
                                                    @Override
                                                    public void callback(Comment item) {
                                                        if (ret == 1) {
                                                            CacheMap.savePaid(HLSPlayerActivity.this, AppConfiguration.get().ACCOUNT_ID, chat.ID);
                                                            startPlayThead();
                                                        }
                                                    }
                                                });
                                            }
                                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        HLSPlayerActivity.this.finish();
                                    }
                                }).show();
                            } else {
                                new AlertDialog.Builder(HLSPlayerActivity.this)
                                        .setMessage(canPay)
                                        .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                HLSPlayerActivity.this.finish();
                                            }
                                        }).show();
                            }
                        }
                    });
                }
            }
        });
    }

    private void startPlayThead() {
        // Always runs on the UI thread, so callers inside background callbacks, such as the group
        // check and the payment reply, can call it directly; each call replaces the thread
        // reference.
        runOnUiThread(new Runnable() {
            public void run() {
                thread = new StatusThread(0);
                thread.running = true;
                thread.start();
            }
        });
    }

    /**
     * mode is fixed when the thread is built (0 live, 1 replay). status moves from 0 (first poll,
     * which sets up the player) to 1 (regular refresh) and, when set to 2 from outside, to a last
     * poll that clears running.
     */
    public class StatusThread extends Thread {
        public boolean running = false;
        public int mode = 0;
        private boolean polling = true;
        public int status = 0;

        public StatusThread(int mode) {
            this.mode = mode;
        }

        @Override
        public void run() {
            // Each pass makes one sync and then sleeps up to four seconds in one-second steps,
            // checking running between them so that a stop is noticed within about a second.
            while (running && playerFragment != null) {
                try {
                    // Status 0 sends pf 1, status 1 sends pf 2, and any other status sends pf 3
                    // with no segment index.
                    if (status == 0) {
                        syncBroadcastPlay(getPhotoId(), 1);
                    } else if (status == 1) {
                        if (playerFragment != null) {
                            syncBroadcastPlay(getPhotoId(), 2);
                        }
                    } else {
                        syncBroadcastPlay(null, 3);
                    }

                    for (int i = 0; i < 4; i++) {
                        if (!running) break;
                        sleep(1000);
                    }
                } catch (InterruptedException ie) {
                    // An interrupt is only logged, and the loop carries on while running holds.
                    ie.printStackTrace();
                }
            }
        }

        private void syncBroadcastPlay(Integer photoid, Integer pf) {
            // The time display gets totalDuration and a one-based segment number, for example
            // segment 12 is shown as 13.
            if (photoid != null) {
                uiFragment.refreshTime(totalDuration, photoid + 1);
            }

            // The empty overlay gets no network poll in the regular state; it is refreshed from
            // the chat already held.
            if (uiFragment instanceof EmptyBroadcastUIFragment && pf == 2) {
                uiFragment.refreshData(chat, null);
            } else {
                // polling becomes false once the IM connection is up and the stream is a "-.m3u8",
                // rtmp or rtsp URL; after that only the local time refresh runs.
                if (polling) {
                    List<NameValue> params = new ArrayList<NameValue>();
                    // The index is sent with a leading minus, so 12 goes out as "-12"; tmp adds
                    // the current time to every request.
                    params.add(new NameValue("photoid", "-" + photoid));
                    params.add(new NameValue("pf", pf));
                    params.add(new NameValue("tmp", System.currentTimeMillis()));
                    ChatProxy.getInstance().chatApi(null, chatId, params, new ChatCallback() {
                        @Override
                        public void callback(final Chat chat, List<Comment> comments) {
                            if (ret == 1 && chat != null) {
                                // Each reply replaces the activity's chat. A negative FollowingID
                                // ends the broadcast through onBackPressed, and finish() then
                                // shows the finish screen.
                                HLSPlayerActivity.this.chat = chat;
                                if (chat.FollowingID < 0) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            HLSPlayerActivity.this.onBackPressed();
                                        }
                                    });
                                }
                                if (chat.PageUrl.endsWith("-.m3u8") && System.currentTimeMillis() - chat.ModifyTime > Constant.FIVE_MINUTES) {
                                    chat.PageUrl = chat.PageUrl.replaceAll("-.m3u8", "-event.m3u8");
                                }
                                if (IMService.isConnected() && (chat.PageUrl.endsWith("-.m3u8") || chat.PageUrl.startsWith("rtmp") || chat.PageUrl.startsWith("rtsp"))) {
                                    polling = false;
                                }
                                chatId = chat.ID;
                                // Status is set to 1 right after the player setup is queued on the
                                // UI thread, so the next pass only refreshes data and does not set
                                // the video path again.
                                if (status == 0) {
                                    uiFragment.refreshData(chat, comments);

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            String videoUrl = chat.PageUrl;
                                            // Replay mode always plays the event playlist. Picture
                                            // players get FileUrl instead, and a "vod.m3u8" URL
                                            // gets "?photoid=" plus the current milliseconds added
                                            // to it.
                                            if (mode == 1) {
                                                videoUrl = videoUrl.replaceAll("-.m3u8", "-event.m3u8");
                                            }
                                            videoUrl = TransferMgr.signUrl(videoUrl);

                                            if (playerFragment != null) {
                                                if (playerFragment instanceof PicturePlayerFragment) {
                                                    playerFragment.setVideoPath(chat.FileUrl);
                                                } else if (playerFragment instanceof DefaultPlayerFragment) {
                                                    if (videoUrl.endsWith("vod.m3u8")) {
                                                        playerFragment.setVideoPath(videoUrl + "?photoid=" + System.currentTimeMillis());
                                                    } else {
                                                        playerFragment.setVideoPath(videoUrl);
                                                    }
                                                } else {
                                                    if (videoUrl.endsWith("vod.m3u8")) {
                                                        playerFragment.setVideoPath(videoUrl + "?photoid=" + System.currentTimeMillis());
                                                    } else {
                                                        playerFragment.setVideoPath(videoUrl);
                                                    }
                                                }
                                                playerFragment.start();
                                            }
                                        }
                                    });

                                    status = 1;
                                } else if (status == 1) {
                                    uiFragment.refreshData(chat, comments);
                                } else {
                                    running = false;
                                }
                            }
                        }

                    });
                }
            }
        }

        // index of the current 4-second segment of the stream
        public int getPhotoId() {
            int photoid;
            // Live playlists (non-empty, not YouTube, rtsp or vod) use the wall clock unless the
            // mode is 1 or the URL ends in "-event.m3u8". For example, with totalDuration 120 and
            // continueTime 10 s ago the index is (10000+120000)/4000 = 32; without resume data, 60
            // s after CreateTime it is 15. All other URLs use the player position, where 9500 ms
            // gives 2.
            if (!TextUtils.isEmpty(chat.PageUrl) && !chat.PageUrl.contains("://youtu.be/") && !chat.PageUrl.contains("rtsp") && !chat.PageUrl.contains("youtube.com/watch?v=") && !chat.PageUrl.contains("vod")) {
                if (mode == 1 || (chat.PageUrl.endsWith("-event.m3u8"))) {
                    photoid = playerFragment.getCurrentPosition() / 4000;
                } else {
                    if (totalDuration > 0) {
                        // totalDuration * 1000 is worked out in int arithmetic before it is added
                        // to the long difference.
                        photoid = new Long((System.currentTimeMillis() - continueTime + totalDuration * 1000) / 4000).intValue();
                    } else {
                        photoid = new Long((System.currentTimeMillis() - chat.CreateTime) / 4000).intValue();
                    }
                }
            } else {
                photoid = playerFragment.getCurrentPosition() / 4000;
            }
            return photoid;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touches reach the overlay only while the orient overlay is the screen shown; super
        // always gets the event as well.
        if (uiFragment != null && currentFragment == uiFragment && uiFragment instanceof OrientBroadcastUIFragment) {
            uiFragment.onActivityTouched();
        }
        return super.onTouchEvent(ev);
    }

}
