/*
 * Covers live bots against the test server. SettingLanguageFragment's language pick is captured
 * through an Otto subscriber on the app's EventBus. Bot rooms are created directly through
 * LikeProxy by botRoom and then opened in RoomActivity through a RoomFixture. The tests check the
 * screen for the expected text: a translation, a YouTube search result, and the choice bars of
 * YouTube and AMA rooms. shows() lays out the chat list at a fixed size and then searches every
 * TextView under the root view for an exact match.
 */
package com.garmeren.android.bots;

import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.modules.Modules;
import com.garmeren.android.RoomFixture;
import com.garmeren.android.TestServer;
import com.garmeren.android.activities.RoomActivity;
import com.garmeren.android.events.livebot.SettingLanguageEvent;
import com.garmeren.android.fragments.livebot.SettingLanguageFragment;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.LikeCallback;
import com.garmeren.android.model.Like;
import com.garmeren.android.sat.Feeds;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A translation bot: its languages picked (SettingLanguageFragment), a room message translated through the server; a YouTube bot's search. */
@RunWith(RobolectricTestRunner.class)
public class TranslationBotTest {

    /**
     * An Otto subscriber that keeps the last SettingLanguageEvent it receives, so the test can
     * read the codes and names posted when the screen is confirmed.
     */
    public static class Picked {
        SettingLanguageEvent event;

        @Subscribe
        public void on(SettingLanguageEvent ev) {
            event = ev;
        }
    }

    @Test
    public void pickTheLanguages() throws Exception {
        AppCompatActivity host = Robolectric.setupActivity(AppCompatActivity.class);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, SettingLanguageFragment.newInstance(host)).commitNow();
        Picked picked = new Picked();
        // The subscriber is registered before the menu action, so the event posted by the done
        // action is captured.
        EventBus.getBus().register(picked);
        host.findViewById(R.id.language2).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // List position 3 is picked for the second language. The event then carries code "03"
        // while the untouched first language stays "00".
        shadowOf(dialog.getListView()).performItemClick(3);
        assertEquals("Français", ((TextView) host.findViewById(R.id.tv_language2_name)).getText().toString());
        shadowOf(host).clickMenuItem(R.id.action_done);
        assertEquals("00", picked.event.code1);
        assertEquals("03", picked.event.code2);
        assertEquals("Français", picked.event.name2);
        assertTrue(host.isFinishing());
    }

    @Test
    public void aMessageIsTranslatedThroughTheServer() throws Exception {
        RoomFixture f = new RoomFixture();
        try {
            Feeds.point();
            RoomActivity room = f.open(botRoom(13, null).ID);
            // The input box may not exist right after open, so the test waits for it before
            // typing.
            f.waitUntil("room shown", () -> room.findViewById(R.id.message_edit_box) != null);
            ((EditText) room.findViewById(R.id.message_edit_box)).setText("hola mi amigo");
            room.findViewById(R.id.send_btn).performClick();
            // The server's reply text is expected to show somewhere on the screen, found by an
            // exact match in shows().
            f.waitUntil("translation shown", () -> shows(room, "hello my friend"));
        } finally {
            f.close();
        }
    }

    @Test
    public void aYoutubeBotAnswersWithTheVideosPostsLinkTo() throws Exception {
        RoomFixture f = new RoomFixture();
        try {
            Feeds.point();
            List<NameValue> params = NameValue.list();
            params.add(new NameValue("title", "Sailing in a storm"));
            params.add(new NameValue("pageurl", "https://www.youtube.com/watch?v=M7lc1UVf-VE"));
            // A chat with this title and page URL is posted into channel 2000002 first, so the
            // bot's search for "storm" has a post to answer with.
            Modules.chat(2000002L, null, params, null);
            // ExtraInfo uses "#key=value" pairs. Here each choice has a single value, while the
            // choice-bar test gives comma-separated lists.
            RoomActivity room = f.open(botRoom(11, "#Bot_yt_event_type=Any#Bot_yt_order=Date#Bot_yt_video_duration=Any").ID);
            f.waitUntil("room shown", () -> room.findViewById(R.id.message_edit_box) != null);
            ((EditText) room.findViewById(R.id.message_edit_box)).setText("storm");
            room.findViewById(R.id.send_btn).performClick();
            f.waitUntil("video found", () -> shows(room, "Sailing in a storm"));
        } finally {
            f.close();
        }
    }

    @Test
    public void aYoutubeBotRoomOffersItsChoicesAndAnAmaRoomItsActions() throws Exception {
        RoomFixture f = new RoomFixture();
        try {
            // Each comma-separated value in these keys is expected to appear as its own choice on
            // the room's bot bar, such as "Date", "Live" and "Short".
            RoomActivity youtube = f.open(botRoom(11, "#Bot_yt_event_type=Live,Any#Bot_yt_order=Date,Rating#Bot_yt_video_duration=Short,Any").ID);
            f.waitUntil("bot bar", () -> shows(youtube, "Date"));
            assertTrue(shows(youtube, "Live") && shows(youtube, "Short"));
            RoomActivity ama = f.open(botRoom(12, null).ID);
            // The AMA room is created without ExtraInfo, and its action labels are still expected
            // on its bar.
            f.waitUntil("AMA bar", () -> shows(ama, "Recall"));
            assertTrue(shows(ama, "Reject") && shows(ama, "Close"));
        } finally {
            f.close();
        }
    }

    // A bot room of that SubType in a channel, as its form makes it.
    private static Like botRoom(int subtype, String extraInfo) throws Exception {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("title", "Bot " + subtype));
        params.add(new NameValue("type", 69));
        params.add(new NameValue("subtype", subtype));
        params.add(new NameValue("extrainfo", extraInfo));
        final AtomicReference<Like> bot = new AtomicReference<>();
        final CountDownLatch done = new CountDownLatch(1);
        LikeProxy.getInstance().likeApi(2000002L, null, params, new LikeCallback() {
            @Override
            public void callback(Like like) {
                bot.set(like);
                done.countDown();
            }
        });
        TestServer.await(done);
        return bot.get();
    }

    // Whether the screen shows that text, in its list or bars.
    private static boolean shows(RoomActivity a, String text) {
        // The list is measured at exactly 480 by 4000 and laid out, so it has created row views to
        // search even though the test has no real window.
        RecyclerView list = (RecyclerView) a.findViewById(R.id.list_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        // The search starts from the root view, so text in toolbars and bot bars is found as well
        // as text in list rows.
        return has(list.getRootView(), text);
    }

    /**
     * A depth-first walk that returns at the first TextView whose whole text equals the argument.
     * Partial matches do not count.
     */
    private static boolean has(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (has(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
