/*
 * A single Robolectric test of a screen broadcast. It starts ScreenRecordActivity from a bare host
 * and grants the media-projection request. It then polls the user's post channel until the post
 * points at a live playlist, stops it from the floating icon's menu, and checks that the post now
 * points at a finished replay playlist. Its own runServices and until replace Posting's so that
 * ScreenRecordService starts are run as well. Every start command for that service is sent to the
 * single controller kept in recorder.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.service.ScreenRecordService;
import com.garmeren.android.widget.FloatIconView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Broadcasting the screen: set up, go live, stop from the floating icon, and the replay is saved. */
@RunWith(RobolectricTestRunner.class)
public class ScreenBroadcastTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The controller stays null until the first recorder start intent arrives, and the same
     * instance is reused for every later start, so the service keeps its state across commands.
     */
    private ServiceController<ScreenRecordService> recorder;

    /** Runs the services the app started: the screen recorder (one instance) and S3 uploads. */
    private void runServices() {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            String name = started.getComponent().getClassName();
            if (TransferService.class.getName().equals(name)) {
                Robolectric.buildService(TransferService.class, started).create().startCommand(0, 1);
            } else if (ScreenRecordService.class.getName().equals(name)) {
                // The service is created once, with no intent; each start intent is then delivered
                // to it through withIntent.
                if (recorder == null) recorder = Robolectric.buildService(ScreenRecordService.class).create();
                recorder.withIntent(started).startCommand(0, 1);
            }
        }
    }

    private void until(Callable<Boolean> condition) throws Exception {
        // Allows up to 600 rounds of 50 ms, about 30 s, which is longer than Posting.until's 400
        // rounds.
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            runServices();
            if (condition.call()) return;
            Thread.sleep(50);
        }
        assertTrue("condition not reached in time", condition.call());
    }

    private Chat post(String title) throws Exception {
        // The channel's list is fetched fresh on every call. The first chat with an equal title is
        // returned, or null if there is none.
        for (Chat c : Posting.list(AppConfiguration.get().postId).chats) {
            if (title.equals(c.Title)) return c;
        }
        return null;
    }

    @Test
    public void theScreenGoesLiveAndIsSavedWhenStoppedFromTheIcon() throws Exception {
        Posting.signUp();
        // Reports overlay permission as granted, so the floating icon can be added; it is later
        // found among the window manager's views.
        ShadowSettings.setCanDrawOverlays(true);
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        ScreenRecordActivity.goBroadcast(home, AppConfiguration.get().postId);
        final ScreenRecordActivity setup = Robolectric.buildActivity(ScreenRecordActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // Polls because the start button may not be in the layout straight after setup.
        until(() -> setup.findViewById(R.id.start_broadcast_btn) != null);
        ((EditText) setup.findViewById(R.id.broadcast_tip_view)).setText("My screen");
        setup.findViewById(R.id.start_broadcast_btn).performClick();

        // the post is made, then the screen capture is asked for and granted
        final Intent[] capture = new Intent[1];
        until(() -> {
            // Each poll removes one for-result start from the queue. Starts that do not match are
            // dropped, and capture keeps the first intent whose component class name contains
            // "MediaProjection".
            ShadowActivity.IntentForResult started = shadowOf(setup).getNextStartedActivityForResult();
            if (started != null && started.intent.getComponent().getClassName().contains("MediaProjection")) capture[0] = started.intent;
            return capture[0] != null;
        });
        // RESULT_OK with an empty data intent grants the capture.
        shadowOf(setup).receiveResult(capture[0], Activity.RESULT_OK, new Intent());
        until(setup::isFinishing);

        // live once the first segment and the live playlist are up
        until(() -> { Chat c = post("My screen"); return c != null && c.PageUrl.endsWith(c.ID + "-.m3u8"); });
        Chat live = post("My screen");
        assertEquals(14, (int) live.Type);
        // The live playlist must already list the first segment, "<id>-0.ts".
        assertTrue(Posting.read(live.PageUrl).contains(live.ID + "-0.ts"));

        // the floating icon's menu: stop live opens the stop screen
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
        View icon = windows.getViews().stream().filter(v -> v instanceof FloatIconView).findFirst().get();
        // A down and an up at the same point, (10, 10), act as a tap that opens the icon's menu.
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        // The stop screen is started from the application, not from an activity, so its intent is
        // taken from the application's queue.
        final ScreenRecordActivity stop = Robolectric.buildActivity(ScreenRecordActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        stop.findViewById(R.id.stop_btn).performClick();

        until(stop::isFinishing);
        Chat saved = post("My screen");
        // After stopping, the PageUrl changes to "<id>-vod.m3u8". That playlist keeps the first
        // segment and gains "#EXT-X-ENDLIST".
        assertTrue(saved.PageUrl.endsWith(saved.ID + "-vod.m3u8"));
        String vod = Posting.read(saved.PageUrl);
        assertTrue(vod.contains(saved.ID + "-0.ts") && vod.contains("#EXT-X-ENDLIST"));
    }
}
