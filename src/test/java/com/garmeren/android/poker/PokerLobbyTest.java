/*
 * Runs MainActivity as the poker lobby over the fixture's channel and checks that a room made on
 * the server is listed with its bet and ID, and that tapping it opens the game. It then makes a
 * new room through the channel's create button and CreatePokerGameFragment, first refused for too
 * high a limit and then accepted. The form's result is handed back to MainActivity with
 * receiveResult, which makes the room on the server, opens it and lists it; a second result naming
 * an unknown channel must show a failure toast. Started activities are read from Robolectric's
 * shadow rather than launched, and the list is found by laying the window out by hand.
 */
package com.garmeren.android.poker;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.model.Like;
import com.garmeren.android.poker.activities.PokerGameActivity;
import com.garmeren.android.service.IMService;
import com.garmeren.module.poker.CreatePokerGameFragment;
import com.garmeren.module.poker.MainPokerFragment;
import com.garmeren.module.poker.RoomPlayerHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The poker lobby the launcher opens (homeStyle 204): its rooms, and a new room made from it. */
@RunWith(RobolectricTestRunner.class)
public class PokerLobbyTest {
    private PokerFixture f;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        f = new PokerFixture();
        // homeStyle 204 with homeId set to the fixture's channel selects this lobby; the values
        // are saved before MainActivity is built in the test.
        AppConfiguration.get().homeStyle = 204;
        AppConfiguration.get().homeId = f.channel.ID;
        AppConfiguration.save();
        // The manifest meta-data CONFIG_URL is set to a local address for the app to read.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
                RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData
                .putString("CONFIG_URL", "http://127.0.0.1:9/config");
    }

    @After
    public void tearDown() throws Exception {
        f.close();
    }

    /**
     * Only rows the RecyclerView has attached are searched, so this finds a row only after layout;
     * it returns null when the list is absent or no row has the title.
     */
    private RoomPlayerHolder row(String title) {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.list_view);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder h = list.getChildViewHolder(list.getChildAt(i));
            if (h instanceof RoomPlayerHolder && title.equals(((RoomPlayerHolder) h).nameView.getText().toString())) {
                return (RoomPlayerHolder) h;
            }
        }
        return null;
    }

    /**
     * Robolectric does not lay windows out by itself, and without a layout the RecyclerView
     * attaches no rows; the 4000 px height leaves room for every row.
     */
    private void layout() {
        View root = main.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 4000);
    }

    @Test
    public void theLobbyListsRoomsAndMakesANewOne() throws Exception {
        Like bos = f.like(f.otherGid, null, "title", "Bo's table", "type", 69, "cashpoints", 10, "points", 0, "subtype", 50);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Layout is redone on each pass, because list data can arrive between passes.
        f.waitUntil("room listed", () -> {
            layout();
            return row("Bo's table") != null;
        });
        // The bet column shows the room's cashpoints of 10, and the message column shows "Room ID
        // " followed by its ID.
        assertEquals("10", ((TextView) row("Bo's table").itemView.findViewById(R.id.bet_view)).getText().toString());
        assertEquals("Room ID " + bos.ID, ((TextView) row("Bo's table").itemView.findViewById(R.id.message_view)).getText().toString());
        assertEquals("Create", ((TextView) main.findViewById(R.id.action_btn)).getText().toString());
        // The account's points load separately, so the test waits for "0", which the limit check
        // below depends on.
        f.waitUntil("cash points shown", () -> "0".equals(((TextView) main.findViewById(R.id.point_text_view)).getText().toString()));
        // Tapping the row only records a PokerGameActivity intent carrying the room ID as ROOM_ID.
        row("Bo's table").itemView.performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(PokerGameActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(bos.ID, play.getSerializableExtra("ROOM_ID"));

        // The channel's create button (like://<channel>?subtype=50) opens the form for request 44.
        main.findViewById(R.id.action_btn).performClick();
        // The create action starts the form for result with request code 44; the same intent is
        // then taken again to build the DefaultActivity that hosts the form.
        assertEquals(44, shadowOf(main).getNextStartedActivityForResult().requestCode);
        Intent open = shadowOf(main).getNextStartedActivity();
        DefaultActivity host = Robolectric.buildActivity(DefaultActivity.class, open).setup().get();
        assertEquals(CreatePokerGameFragment.class, host.getSupportFragmentManager().findFragmentById(android.R.id.content).getClass());
        ((EditText) host.findViewById(R.id.text_box)).setText("Al's table");
        ((EditText) host.findViewById(R.id.bet_box)).setText("10");
        ((EditText) host.findViewById(R.id.limit_box)).setText("5");
        // A limit of 5 with 0 points is refused with a toast and leaves no result.
        shadowOf(host).clickMenuItem(R.id.action_done);
        assertEquals("You have no enough money to create a game", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host).getResultIntent());
        ((EditText) host.findViewById(R.id.limit_box)).setText("0");
        // With a limit of 0 the same form is accepted and sets RESULT_OK.
        shadowOf(host).clickMenuItem(R.id.action_done);
        assertEquals(Activity.RESULT_OK, shadowOf(host).getResultCode());

        // MainActivity hands the answer on to the lobby
        assertEquals(MainPokerFragment.class, main.getSupportFragmentManager().findFragmentById(R.id.main_container).getClass());
        // receiveResult needs the intent that was started, open, so the result reaches the
        // matching request.
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, shadowOf(host).getResultIntent());
        // Making the room is a server round trip, so the test waits until the game activity is
        // started.
        f.waitUntil("new room opened", () -> shadowOf(main).peekNextStartedActivity() != null);
        Long id = (Long) shadowOf(main).getNextStartedActivity().getSerializableExtra("ROOM_ID");
        // A like call with a lid and no pairs reads the new room back as the signed-in account.
        Like made = f.like(f.myGid, id);
        assertEquals("Al's table", made.Title);
        assertEquals(69, (int) made.Type);
        assertEquals(50, (int) made.SubType);
        // The room the app made names the app's own IM id as its IRC host.
        assertEquals(IMService.getIMID(), made.getExtraInfo("pokerIrcHostId"));
        f.waitUntil("listed too", () -> {
            layout();
            return row("Al's table") != null;
        });

        // a room the server refuses (no such channel) is told
        shadowOf(main).receiveResult(open, Activity.RESULT_OK,
                new Intent(shadowOf(host).getResultIntent()).putExtra(CreatePokerGameFragment.EVENTID, 1L));
        f.waitUntil("refusal told", () -> "Create failed".equals(ShadowToast.getTextOfLatestToast()));
    }
}
