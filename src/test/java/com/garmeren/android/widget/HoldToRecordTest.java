/*
 * Two Robolectric tests of press-and-hold recording. The first opens StoryActivity from a plain
 * activity, switches the camera to video mode and holds the shutter. It collects the clip path
 * from the StoryCameraResultEvent, which this test receives while it is registered on the
 * EventBus. The second opens a room through RoomFixture, switches to hold-to-talk and starts two
 * holds two seconds apart, then checks that the first hold's timeout does not end the second. Both
 * tests mix real sleeps, for work off the main thread, with looper idling for posted work.
 */
package com.garmeren.android.widget;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.RoomFixture;
import com.garmeren.android.activities.RoomActivity;
import com.garmeren.android.activities.StoryActivity;
import com.garmeren.android.events.story.StoryCameraResultEvent;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The story camera's shutter in video mode: holding it records, its ring fills, letting go hands the clip on.
 * A room's hold-to-talk button: each hold records until its release or its own 12 s timeout.
 */
@RunWith(RobolectricTestRunner.class)
public class HoldToRecordTest {
    /**
     * Set by whenClip; it stays null until the story screen posts its result.
     */
    private String clip;

    /**
     * Reached only while the first test has this instance registered on the bus.
     */
    @Subscribe
    public void whenClip(StoryCameraResultEvent event) {
        clip = event.path;
    }

    /**
     * Sends one touch at (10, 10), with the down time and the event time both set to now.
     */
    private static void touch(View button, int action) {
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, 10, 0));
    }

    @Test
    public void holdingTheShutterRecordsAClip() throws Exception {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        StoryActivity.go(home, AppConfiguration.get().profileStoryId);
        ActivityController<StoryActivity> story = Robolectric.buildActivity(StoryActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        EventBus.getBus().register(this);
        try {
            story.get().findViewById(R.id.livevideo_btn).performClick();
            ProgressBar shutter = (ProgressBar) story.get().findViewById(R.id.shutter_btn);
            // A down event comes first, so the later up ends a gesture the view saw start.
            touch(shutter, MotionEvent.ACTION_DOWN);
            shutter.performLongClick();
            // Real time lets the recording advance, then the main looper runs the ring updates it
            // posted.
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("ring at " + shutter.getProgress(), shutter.getProgress() >= 3);

            touch(shutter, MotionEvent.ACTION_UP);
            shadowOf(Looper.getMainLooper()).idle();
            // Releasing resets the ring at once, but the clip has not yet been handed on.
            assertEquals(0, shutter.getProgress());
            assertNull(clip);
            // the clip is handed on a second after the hold ends
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            assertTrue(clip, clip.endsWith(".vod") && new File(clip).length() > 0);
            // The ring must still be at 0 after the clip is sent.
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, shutter.getProgress());
        } finally {
            // Unregisters so that later events don't reach this instance, then destroys the
            // activity.
            EventBus.getBus().unregister(this);
            story.destroy();
        }
    }

    @Test
    public void anEarlierHoldsTimeoutDoesNotEndALaterHold() throws Exception {
        RoomFixture f = new RoomFixture();
        try {
            RoomActivity room = f.open(f.room.ID);
            // Granted before switching, so the talk button is able to record.
            shadowOf(f.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
            room.findViewById(R.id.switch_btn).performClick();
            TextView talk = (TextView) room.findViewById(R.id.talk_button);
            talk.performLongClick();
            // The first hold is released at once, but its 12 s timeout is still pending.
            touch(talk, MotionEvent.ACTION_UP);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            talk.performLongClick();
            // past the first hold's 12 s, not the second's
            Thread.sleep(12500);
            // In looper time the first hold started at t and the second at t + 2 s. Idling 10 s
            // reaches t + 12 s, the first hold's timeout, yet the button must still read
            // release_to_send.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertEquals(room.getString(R.string.release_to_send), talk.getText().toString());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // Two more seconds reach t + 14 s, the second hold's own timeout, which ends that
            // hold.
            assertEquals(room.getString(R.string.hold_to_talk), talk.getText().toString());
        } finally {
            f.close();
        }
    }
}
