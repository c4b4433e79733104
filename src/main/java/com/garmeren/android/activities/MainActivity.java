/*
 * Starts the app's home screen. onCreate locks the drawer closed and fetches the launch
 * configuration on a background thread. It then posts start() back to the main thread. start()
 * waits until fragments can be committed, requires a signed-in host user, picks the main fragment
 * by homeStyle, starts LocationService and opens any notification carried by the intent. The
 * started flag decides whether onNewIntent handles pushes itself. Only a nonzero ltMenu unlocks
 * the drawer, which is what lets OpenDrawEvent open it, and drawer picks arrive over the otto
 * event bus.
 */
package com.garmeren.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.common.push.NotificationItem;
import com.garmeren.android.events.DrawerMenuItemSelectedEvent;
import com.garmeren.android.events.OpenDrawEvent;
import com.garmeren.android.fragments.DrawerMenuFragment;
import com.garmeren.android.fragments.TabFragment;
import com.garmeren.android.fragments.style.MainFragment12;
import com.garmeren.android.fragments.style.MainFragment3;
import com.garmeren.android.fragments.style.stylefive.MainFragment5;
import com.garmeren.android.fragments.style.stylethree.MainFragmentZorro3;
import com.garmeren.android.fragments.style.yuutool.YuutoolFragment;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.service.LocationService;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.module.cupid.fragment.MainCupidFragment;
import com.garmeren.module.poker.MainPokerFragment;
import com.garmeren.module.team.MainTeamFragment;
import com.squareup.otto.Subscribe;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The launcher: loads the launch configuration, then shows the home screen.
 */
public class MainActivity extends DefaultActivity {

    private static final String TAG = "MainActivity";

    private DrawerLayout drawerLayout;

    /**
     * Set once start() has shown the main fragment; until then onNewIntent leaves push handling to
     * start(), which reads the current intent.
     */
    private boolean started = false;

    /**
     * True between onSaveInstanceState and the next onPostResume, the span in which a fragment
     * commit() throws IllegalStateException.
     */
    private boolean stateSaved = false;

    /**
     * Records a start() that arrived while stateSaved was true, so onPostResume can run it once
     * later.
     */
    private boolean startPending = false;

    /**
     * Fetches the launch configuration document from the manifest's CONFIG_URL and feeds it to
     * AppConfiguration and TransferConfig; blocking, so call it off the main thread.
     */
    public static boolean loadLaunchConfiguration(Context context) {
        HttpURLConnection connection = null;
        try {
            // Any failure from here to the parsing below, whether a bad URL, a network error or an
            // HTTP error status thrown by getInputStream, lands in the catch and returns false.
            connection = (HttpURLConnection) new URL(SystemUtil.getApplicationMetaData(context, "CONFIG_URL")).openConnection();
            // Bounds the connect and each read to 15 seconds, so a stalled network ends in the
            // catch instead of holding back start() indefinitely.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Copies 4096-byte chunks until read returns -1; n is how many bytes the last read
            // filled, so only that much is written.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            // The body is decoded only once it is complete, so a multi-byte UTF-8 character split
            // across two chunks still decodes correctly.
            String document = out.toString("UTF-8");
            // AppConfiguration is parsed and saved before TransferConfig parses; if TransferConfig
            // throws, the saved app configuration stays but the method returns false.
            AppConfiguration.get().parseInitData(document);
            AppConfiguration.save();
            TransferConfig.get().parseInitData(document);
            return true;
        } catch (Exception e) {
            CLog.e(TAG, "launch configuration: " + e);
            return false;
        } finally {
            // Runs on success and failure alike; connection stays null only if building the URL or
            // opening the connection threw.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The main fragments bring their own top bars.
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        setContentView(R.layout.activity_main);
        drawerLayout = (DrawerLayout) findViewById(R.id.main_drawer_layout);
        // Stays locked until showMainFragment finds ltMenu set; whenOpenDraw refuses to open the
        // drawer while it is locked.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // Registered before start() can run, so events posted by the fragments it shows can reach
        // this activity.
        EventBus.getBus().register(this);
        // Without the network the configuration saved last time is used.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The boolean result is ignored, so start() runs whether or not the fetch
                // succeeded.
                loadLaunchConfiguration(getApplicationContext());
                // start() commits fragments, so it goes back to the main thread; the activity may
                // have finished meanwhile, which start() checks first.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        start();
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() current, so a start() still waiting reads this notification
        // rather than the launch intent.
        setIntent(intent);
        // Before start() has run, the push waits for start() through getIntent(). After it, a user
        // who has signed out is sent to sign-in instead.
        if (started && checkSignedIn()) {
            handlePush(intent);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        stateSaved = true;
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // After onPostResume, fragment commits are allowed again, so a deferred start is replayed
        // exactly once.
        stateSaved = false;
        if (startPending) {
            startPending = false;
            start();
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    private void start() {
        // The loader thread can finish after the activity has closed; nothing is shown then.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // Committing now would throw, so the call is parked for onPostResume.
        if (stateSaved) {
            startPending = true;
            return;
        }
        // checkSignedIn has already opened sign-in and finished this activity.
        if (!checkSignedIn()) {
            return;
        }
        // Set before handlePush so an onNewIntent arriving afterwards handles its own push.
        started = true;
        showMainFragment();
        startService(new Intent(this, LocationService.class));
        handlePush(getIntent());
    }

    /**
     * Without a signed-in account the sign-in screen takes over.
     */
    private boolean checkSignedIn() {
        // Opens LoginActivity and finishes this activity, so the caller must stop at a false
        // result.
        if (UserProxy.getInstance().getHostUser() == null) {
            LoginActivity.goActivity(this);
            finish();
            return false;
        }
        return true;
    }

    /**
     * The main fragment of the configured homeStyle; any other style shows the home channel's tabs.
     */
    private void showMainFragment() {
        Fragment fragment;
        // For example, homeStyle 203 shows MainTeamFragment just as 201 does, while homeStyle 7
        // falls to the default and shows TabFragment for homeId.
        switch (AppConfiguration.get().homeStyle) {
            case 3:
                fragment = MainFragment3.newInstance();
                break;
            case 4:
                fragment = MainFragmentZorro3.newInstance();
                break;
            case 5:
                fragment = MainFragment5.newInstance();
                break;
            case 12:
                fragment = MainFragment12.newInstance();
                break;
            case 101:
                fragment = YuutoolFragment.newInstance();
                break;
            case 201:
            case 203:
                fragment = MainTeamFragment.newInstance();
                break;
            case 202:
                fragment = MainCupidFragment.newInstance();
                break;
            case 204:
                fragment = MainPokerFragment.newInstance();
                break;
            default:
                fragment = TabFragment.getInstance(AppConfiguration.get().homeId);
        }
        // replace swaps out whatever the container held instead of stacking, and commit is allowed
        // only because start() checked stateSaved.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_container, fragment).commit();
        // The top bars offer the drawer (menu://drawer) whenever ltMenu is set.
        if (AppConfiguration.get().ltMenu != 0) {
            // The drawer content is added only when the drawer is also unlocked; otherwise the
            // container stays empty.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_drawer_container, DrawerMenuFragment.newInstance()).commit();
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    /**
     * The actions the main fragment runs start their screens from this activity (request 43 of a
     * team's groups, 44 of a poker room): their results go on to that fragment.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.main_container);
        // Requests started through a support fragment carry the fragment's index above bit 16 and
        // are routed by super. Only codes this activity started, such as 43 (43 >> 16 == 0), go to
        // the current main fragment.
        if (current != null && (requestCode >> 16) == 0) {
            current.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * A tapped notification opens what it tells of: a room, a broadcast or an item.
     */
    private void handlePush(Intent intent) {
        // Intents that did not come from a tapped notification, such as a plain launch, are
        // ignored.
        if (!intent.getBooleanExtra("notification", false)) {
            return;
        }
        // The flag is removed because the intent stays the activity's intent; a later start() or
        // onNewIntent would otherwise open the item again.
        intent.removeExtra("notification");
        // Read as Long objects, so either id is null when its extra is absent.
        Long eventId = (Long) intent.getSerializableExtra("eventId");
        Long itemId = (Long) intent.getSerializableExtra("itemId");
        // itemAction wins and itemType is the fallback, with 0 when both are missing; an intent
        // with only itemType = ITEM_TYPE_ROOM opens the room.
        int itemAction = intent.getIntExtra("itemAction", intent.getIntExtra("itemType", 0));
        if (itemAction == NotificationItem.ITEM_TYPE_ROOM) {
            RoomActivity.goActivity(this, itemId);
        } else if (itemAction == NotificationItem.ITEM_TYPE_BROADCAST) {
            HLSPlayerActivity.goPlay(this, eventId, itemId, null);
        } else {
            ItemActivity.goActivity(this, eventId, itemId);
        }
    }

    @Subscribe
    public void whenOpenDraw(OpenDrawEvent ev) {
        // isSame(hashCode()) keeps the event to this activity instance, and the lock-mode test
        // ignores requests while ltMenu has left the drawer locked.
        if (ev.isSame(hashCode()) && ev.direction == OpenDrawEvent.LEFT_DRAW
                && drawerLayout.getDrawerLockMode(GravityCompat.START) == DrawerLayout.LOCK_MODE_UNLOCKED) {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    /**
     * The style fragments follow the drawer themselves; the plain home shows the picked team's
     * tabs, or the home channel's for the "Home" row.
     */
    @Subscribe
    public void whenDrawerMenuItemSelected(DrawerMenuItemSelectedEvent ev) {
        // The drawer closes on every pick, even when a style fragment handles the selection.
        drawerLayout.closeDrawer(GravityCompat.START);
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.main_container);
        if (current instanceof TabFragment) {
            // A null ev.event stands for the Home row. Picking an event with ID 12 puts
            // TabFragment.getInstance(12) in place of the current tabs.
            Long eventId = ev.event != null ? ev.event.ID : AppConfiguration.get().homeId;
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_container, TabFragment.getInstance(eventId)).commit();
        }
    }
}
