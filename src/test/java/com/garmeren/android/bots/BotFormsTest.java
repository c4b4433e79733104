/*
 * Tests the forms of BotActivity that create and edit bot rooms in channel 2000002. Each test asks
 * the code under test to start BotActivity for a result from a plain FragmentActivity. started()
 * then hosts the intent that was started. send() submits the form, waits for it to finish with
 * RESULT_OK and takes the room id from the result. It then fetches that room from the server, so
 * assertions read the saved room and not the form's fields. The validation test checks the toasts
 * and confirms the form stays open.
 */
package com.garmeren.android.bots;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;

import com.garmeren.android.R;
import com.garmeren.android.TestServer;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.fragments.bot.BotActivity;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.callback.LikeCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.sat.Feeds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A channel's bot rooms made and changed through BotActivity's forms. */
@RunWith(RobolectricTestRunner.class)
public class BotFormsTest {
    /**
     * This channel id is passed as the channel to both creation paths (executeActionCommand and
     * create) below.
     */
    private static final Long CHANNEL = 2000002L;
    /**
     * The activity that launches each form, set up fresh before every test so its started-intent
     * queue holds only that test's launches.
     */
    private Activity caller;

    @Before
    public void setUp() throws Exception {
        Feeds.signedIn();
        caller = Robolectric.setupActivity(FragmentActivity.class);
    }

    /**
     * This must follow a call that started BotActivity for a result, since it consumes the next
     * intent that caller started that way.
     */
    private BotActivity started() {
        return Robolectric.buildActivity(BotActivity.class, shadowOf(caller).getNextStartedActivityForResult().intent).setup().get();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    // Sends the form and returns the room the server made or changed.
    private static Like send(BotActivity form, int action) throws Exception {
        ShadowActivity shadow = shadowOf(form);
        shadow.clickMenuItem(action);
        // The menu action saves through the server, so the result code is only checked once the
        // form has finished.
        Feeds.until(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        final AtomicReference<Like> room = new AtomicReference<>();
        final CountDownLatch done = new CountDownLatch(1);
        LikeProxy.getInstance().getLike(shadow.getResultIntent().getLongExtra("id", 0), true, new LikeCallback() {
            @Override
            public void callback(Like like) {
                room.set(like);
                done.countDown();
            }
        });
        TestServer.await(done);
        return room.get();
    }

    @Test
    public void createAYoutubeBot() throws Exception {
        // a team's bots timeline offers botAdd://: the kind is picked, then its form opens
        Event bots = new Event();
        bots.ID = CHANNEL;
        ActivityHelper.executeActionCommand(caller, bots, "botAdd://");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        BotActivity form = started();
        type(form, R.id.title_box, "Cat videos");
        type(form, R.id.maxcount_box, "5");
        type(form, R.id.keyword_box, "cats");
        Like bot = send(form, R.id.action_next);
        assertEquals(11, bot.SubType.intValue());
        assertEquals(69, bot.Type.intValue());
        assertEquals("5", bot.getExtraInfo("Bot_yt_max_results"));
        assertEquals("cats", bot.getExtraInfo("Bot_yt_q"));
        // the room's bot bar offers these choices
        assertEquals("Date,Rating", bot.getExtraInfo("Bot_yt_order"));
    }

    @Test
    public void createAnAmaBotAndEditItsGreeting() throws Exception {
        // The final argument is the request code, 1 here and 2 for the greeting edits.
        BotActivity.create(caller, CHANNEL, BotActivity.AMA_BOT, 1);
        BotActivity form = started();
        type(form, R.id.title_box, "Ask me");
        ((CheckBox) form.findViewById(R.id.bot_menu_checkbox)).setChecked(true);
        Like bot = send(form, R.id.action_next);
        assertEquals(12, bot.SubType.intValue());
        assertEquals("Ask me", bot.Title);
        // Only the key's presence is checked, set by ticking the bot menu checkbox.
        assertTrue(bot.hasExtraInfo("Bot_menu"));

        BotActivity.editGreeting(caller, bot, 2);
        BotActivity edit = started();
        // A new bot's greeting box starts empty.
        assertEquals("", ((EditText) edit.findViewById(R.id.greet_msg_box)).getText().toString());
        type(edit, R.id.greet_msg_box, "Welcome");
        bot = send(edit, R.id.action_done);
        assertEquals("Welcome", bot.getExtraInfo("Bot_greetings"));

        BotActivity.editGreeting(caller, bot, 2);
        // Opening the editor again on the returned room shows the saved greeting.
        assertEquals("Welcome", ((EditText) started().findViewById(R.id.greet_msg_box)).getText().toString());
    }

    @Test
    public void aYoutubeBotNeedsTitleAndACountFrom1To25() throws Exception {
        BotActivity.create(caller, CHANNEL, BotActivity.YOUTUBE_BOT, 1);
        BotActivity form = started();
        // Each row is {title, max count, expected toast}. The counts 26 and 0 both produce the
        // range message, and "five" produces the not-an-int message.
        String[][] tries = {{"", "5", "Required Title"}, {"Cats", "", "Required Max Count"},
                {"Cats", "five", "Max result should be int."}, {"Cats", "26", "Max result should less than 25 and more than 0."},
                {"Cats", "0", "Max result should less than 25 and more than 0."}};
        // The same form is reused for every row. Each try overwrites both fields, so the rows do
        // not depend on each other.
        for (String[] t : tries) {
            type(form, R.id.title_box, t[0]);
            type(form, R.id.maxcount_box, t[1]);
            shadowOf(form).clickMenuItem(R.id.action_next);
            assertEquals(t[2], ShadowToast.getTextOfLatestToast());
            assertFalse(form.isFinishing());
        }
    }
}
