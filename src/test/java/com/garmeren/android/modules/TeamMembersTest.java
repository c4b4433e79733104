/*
 * Tests the team home screen. teamHome hosts MainTeamFragment in a bare activity and selects a
 * team by posting DrawerMenuItemSelectedEvent on the shared EventBus. The first test builds a team
 * with two members through EventProxy, then long-presses member rows found with row to check that
 * only the owner is asked to remove a member. The second switches from a team with three channel
 * ids to one with a single id and checks the pages and tab buttons. hostController carries the
 * host from teamHome to destroyHost, which waits for settled before taking it down.
 */
package com.garmeren.android.modules;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.TestServer;
import com.garmeren.android.events.DrawerMenuItemSelectedEvent;
import com.garmeren.android.httpproxy.BaseProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.module.team.MainTeamFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static com.garmeren.android.modules.Members.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** A team's member list: its owner removes a member with a long press; a member cannot. Its tabs, one a channel. */
@RunWith(RobolectricTestRunner.class)
public class TeamMembersTest {

    /** The row (room_tile) of the member of this name on screen, or null. */
    private static View row(View v, String name) {
        // A row is found through its name_view: the view must be shown and its text must equal the
        // name exactly; the row is that view's parent, and hidden name views are skipped.
        if (v.getId() == R.id.name_view && v.isShown() && name.equals(((TextView) v).getText().toString())) {
            return (View) v.getParent();
        }
        // The loop condition tests instanceof on each pass, so a plain view runs no iteration and
        // yields null.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = row(((ViewGroup) v).getChildAt(i), name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void join(Long team, Members who) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        // Sends the team a ":+" command with the member's profileId and blocks until the server
        // answers.
        EventProxy.getInstance().command(team, ":+" + who.profileId, null, null, new CommandCallback() {
            @Override
            public void callback() {
                done.countDown();
            }
        });
        TestServer.await(done);
    }

    /** The team home's host; destroyed once its loads end, so that its fragment leaves the shared bus. */
    private ActivityController<FragmentActivity> hostController;

    @After
    public void destroyHost() throws Exception {
        if (hostController != null) {
            // Waiting for settled first means no request or posted UI work of the test is still
            // pending when the host goes down.
            until(TeamMembersTest::settled);
            // Taking the host through pause, stop and destroy runs its fragment's teardown as
            // well.
            hostController.pause().stop().destroy();
        }
    }

    /** True once the app's HTTP client has no call queued or running and the main looper has nothing due. */
    private static boolean settled() throws Exception {
        // BaseProxy's client is a private static field read through reflection; get(null) works
        // only because the field is static.
        Field client = BaseProxy.class.getDeclaredField("client");
        client.setAccessible(true);
        Dispatcher calls = ((OkHttpClient) client.get(null)).dispatcher();
        // All three must hold at once: no call queued, none running, and nothing due on the main
        // looper.
        return calls.queuedCallsCount() + calls.runningCallsCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle();
    }

    private View teamHome(Event team) {
        // Stored in the field so that destroyHost finds and destroys it after the test.
        hostController = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity host = hostController.get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, MainTeamFragment.newInstance()).commitNow();
        // The fragment learns the team only from this bus event, so it must already have been
        // added (commitNow) when the event is posted.
        EventBus.getBus().post(new DrawerMenuItemSelectedEvent(team));
        return host.getWindow().getDecorView();
    }

    @Test
    public void theOwnerRemovesAMemberAndAMemberCannot() throws Exception {
        Members bo = Members.signUp("Bo");
        Members ann = Members.signUp("Ann");
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("title", "Crew"));
        params.add(new NameValue("startup", 35));
        final Event[] team = new Event[1];
        final CountDownLatch made = new CountDownLatch(1);
        EventProxy.getInstance().eventApi(null, params, new EventCallback() {
            @Override
            public void callback(Event event) {
                team[0] = event;
                made.countDown();
            }
        });
        TestServer.await(made);
        // Ann joins the team before Bo.
        join(team[0].ID, ann);
        join(team[0].ID, bo);

        final View home = teamHome(team[0]);
        until(() -> row(home, "Bo Lee") != null && row(home, "Ann Lee") != null);
        // The owner is asked on a long press; a member is not (the check is made at the press).
        bo.signIn();
        row(home, "Ann Lee").performLongClick();
        // Robolectric resets between tests and nothing has shown a dialog yet, so the latest
        // dialog is still null.
        assertNull(ShadowDialog.getLatestDialog());
        ann.signIn();
        row(home, "Bo Lee").performLongClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Ann's row must still be there, so the removal has taken out only Bo.
        until(() -> row(home, "Bo Lee") == null && row(home, "Ann Lee") != null);
    }

    @Test
    public void aTeamWithFewerChannelsDropsTheOtherTeamsExtraTabs() throws Exception {
        Members.signUp("Ann");
        // Modules.channel takes alternating keys and values.
        Long chat = Modules.channel("title", "Chat").ID;
        // The big team's transferinfo names three channel ids, as #TeamChatId, #TeamStreamId and
        // #TeamBotId.
        String all = "#TeamChatId=" + chat + " #TeamStreamId=" + Modules.channel("title", "Streams").ID
                + " #TeamBotId=" + Modules.channel("title", "Bots").ID;
        final View home = teamHome(Modules.channel("title", "Big", "startup", 35, "transferinfo", all));
        final ViewGroup pages = (ViewGroup) home.findViewById(R.id.fragment_timeline_container);
        // Five pages for three ids and three for one id, as the two waits check: each id dropped
        // removes one page.
        until(() -> pages.getChildCount() == 5);
        // The big team's pages finish loading before the switch.
        until(TeamMembersTest::settled);
        EventBus.getBus().post(new DrawerMenuItemSelectedEvent(
                Modules.channel("title", "Small", "startup", 35, "transferinfo", "#TeamChatId=" + chat)));
        until(() -> pages.getChildCount() == 3);
        // After the switch the third channel button stays visible, while the fourth and the
        // profile button are gone.
        assertEquals(View.VISIBLE, home.findViewById(R.id.channel_btn_3).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.channel_btn_4).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.profile_btn).getVisibility());
    }
}
