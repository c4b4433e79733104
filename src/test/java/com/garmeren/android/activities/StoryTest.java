/*
 * Drives the story screen end to end under Robolectric. setUp signs up through Posting, has
 * StoryActivity.go start the story screen from a bare host activity, and builds that started
 * intent into a live StoryActivity, which the tests, helpers and tearDown then share through
 * controller and story. Each test captures a picture or a clip with synthetic touches on the
 * shutter. writeAndSend then adds a line of text, picks the first channel on the send page and
 * sends. onProfile finally asks the server for the profile's stories and finds the sent one by its
 * title.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.TestServer;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.modules.Modules;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Stories: taken with the story camera, edited, sent to the chosen channel, shown on the profile. */
@RunWith(RobolectricTestRunner.class)
public class StoryTest {
    /**
     * Kept so tearDown destroys the same activity that setUp built.
     */
    private ActivityController<StoryActivity> controller;
    private StoryActivity story;

    @Before
    public void setUp() throws Exception {
        Posting.signUp();
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        // go only asks the host to start the story screen; the queued intent is read back from the
        // host's shadow on the next line, because Robolectric does not launch a started activity
        // by itself.
        StoryActivity.go(home, AppConfiguration.get().profileStoryId);
        controller = Robolectric.buildActivity(StoryActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        story = controller.get();
    }

    @After
    public void tearDown() {
        // Takes the activity through to destroyed after every test, so nothing of one test's
        // screen keeps running into the next.
        controller.destroy();
    }

    private static void touch(View v, int action, float x, float y) {
        // The event has a down time of 0, the current uptime as its event time and no meta state;
        // a DOWN and then an UP at the same point, with nothing between, reach the view as a short
        // press.
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /** From the edit screen: a line of text, then the send page, the story channel chosen, send. */
    private void writeAndSend(String text) throws Exception {
        // The text button exists only once the edit screen has replaced the capture screen, so the
        // helper waits for it rather than clicking at once.
        Posting.until(() -> story.findViewById(R.id.text_btn) != null);
        story.findViewById(R.id.text_btn).performClick();
        // the box the keyboard types into is shown
        assertEquals(View.VISIBLE, story.findViewById(R.id.edit_drag_view).getVisibility());
        ((EditText) story.findViewById(R.id.edit_drag_view)).setText(text);
        story.findViewById(R.id.submit_btn).performClick();
        // The send page's list fills asynchronously, and its first row is taken as the story
        // channel, so the click below needs at least one row to be laid out.
        Posting.until(() -> {
            RecyclerView list = (RecyclerView) story.findViewById(R.id.list_view);
            return list != null && list.getChildCount() > 0;
        });
        ((RecyclerView) story.findViewById(R.id.list_view)).getChildAt(0).performClick();
        story.findViewById(R.id.send_btn).performClick();
        // The activity finishing is the sign that sending is over; onProfile looks for the story
        // only after this.
        Posting.until(story::isFinishing);
    }

    /**
     * Returns the story whose title equals this one among those the profile's story command
     * returns, or null; callers dereference the result at once, so a missing story fails the test
     * there.
     */
    private Chat onProfile(String title) throws Exception {
        // The command answers on another thread; the callback counts the latch down and
        // TestServer.await blocks on it, so stories.chats is read only after the answer has
        // arrived.
        final CountDownLatch done = new CountDownLatch(1);
        CommandCallback stories = new CommandCallback() {
            @Override
            public void callback() {
                done.countDown();
            }
        };
        // The query is ":@" followed by the signed-up account id, sent to the profileStoryId from
        // AppConfiguration.
        EventProxy.getInstance().command(AppConfiguration.get().profileStoryId, ":@" + AppConfiguration.get().ACCOUNT_ID,
                null, null, true, stories);
        TestServer.await(done);
        for (Chat c : stories.chats) {
            if (title.equals(c.Title)) return c;
        }
        return null;
    }

    @Test
    public void aPictureStoryIsDrawnOnTitledSentAndOnTheProfile() throws Exception {
        // story_btn selects picture capture; the press and release that follow, with no long click
        // between them, take the still.
        story.findViewById(R.id.story_btn).performClick();
        View shutter = story.findViewById(R.id.shutter_btn);
        touch(shutter, MotionEvent.ACTION_DOWN, 5, 5);
        touch(shutter, MotionEvent.ACTION_UP, 5, 5);
        // The draw button belongs to the edit screen, so waiting for it also waits for the capture
        // to be handed on.
        Posting.until(() -> story.findViewById(R.id.draw_btn) != null);
        // a stroke on the drawing layer
        story.findViewById(R.id.draw_btn).performClick();
        // The drawing surface is the first child of draw_container; the stroke runs from (10,10)
        // to (60,60) in its coordinates.
        View canvas = ((android.view.ViewGroup) story.findViewById(R.id.draw_container)).getChildAt(0);
        touch(canvas, MotionEvent.ACTION_DOWN, 10, 10);
        touch(canvas, MotionEvent.ACTION_MOVE, 60, 60);
        touch(canvas, MotionEvent.ACTION_UP, 60, 60);
        writeAndSend("Sunny day");

        Chat posted = onProfile("Sunny day");
        // Type is boxed, so it is unboxed for the int overload of assertEquals.
        assertEquals(14, (int) posted.Type);
        // FileUrl is the failure message, so a wrong URL is printed; it must be a .jpg under
        // "/flash/" followed by the profile story id.
        assertTrue(posted.FileUrl, posted.FileUrl.endsWith(".jpg") && posted.FileUrl.contains("/flash/" + AppConfiguration.get().profileStoryId + "/"));

        // the profile page's story strip shows it
        UserInfoActivity page = Robolectric.buildActivity(UserInfoActivity.class, new Intent(story, UserInfoActivity.class)
                .putExtra("ACCOUNT_ID", AppConfiguration.get().ACCOUNT_ID)).setup().get();
        // The profile page is opened for the same ACCOUNT_ID and polled until the title shows.
        Posting.until(() -> Modules.shows(page, "Sunny day"));
    }

    @Test
    public void aShortVideoStoryIsRecordedAndSent() throws Exception {
        story.findViewById(R.id.livevideo_btn).performClick();
        View shutter = story.findViewById(R.id.shutter_btn);
        touch(shutter, MotionEvent.ACTION_DOWN, 5, 5);
        // The long click starts recording while the finger is still down; the thread then sleeps
        // 1.5 s of real time, and the looper is idled so that work posted during recording runs
        // before the release.
        shutter.performLongClick();
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        touch(shutter, MotionEvent.ACTION_UP, 5, 5);
        // the clip is handed on a second after the hold ends
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        writeAndSend("Short clip");

        Chat posted = onProfile("Short clip");
        // For a clip, PageUrl rather than FileUrl holds the .mp4.
        assertTrue(posted.PageUrl, posted.PageUrl.endsWith(".mp4"));
    }
}
