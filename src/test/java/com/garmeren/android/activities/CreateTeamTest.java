/*
 * Drives one signed-in user against the test server through creating a team, opening its home,
 * adding a group room and leaving the team. The test registers itself on the event bus so that
 * whenCreated can capture the CreateTeamEvent the create screen posts. The team in that event then
 * feeds the drawer selection, the group lookup and the leave command, so the steps must run in
 * this order. Each asynchronous step is awaited with waitUntil polling a condition on an activity
 * or its views. The finally block unregisters from the bus even when an assertion fails.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.TestServer;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.events.DrawerMenuItemSelectedEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.module.team.CreateTeamActivity;
import com.garmeren.module.team.CreateTeamEvent;
import com.garmeren.module.team.MainTeamFragment;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import static com.garmeren.android.activities.ItemTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Creating a team from the drawer's "create team" entry, listing its members, leaving it. */
@RunWith(RobolectricTestRunner.class)
public class CreateTeamTest {
    /**
     * Set by whenCreated from the bus and null until the create screen posts its event, so reading
     * created.team before the finish wait would throw.
     */
    private CreateTeamEvent created;

    /**
     * The bus calls this for each CreateTeamEvent posted while this instance is registered; a
     * later event replaces an earlier one.
     */
    @Subscribe
    public void whenCreated(CreateTeamEvent event) {
        created = event;
    }

    /** Whether a member row (room_tile) with this name is on screen. */
    private static boolean memberShown(View v, String name) {
        // Matches only a view with the name_view id that is shown and whose text equals name
        // exactly; the cast assumes every name_view is a TextView.
        if (v.getId() == R.id.name_view && v.isShown() && name.equals(((TextView) v).getText().toString())) {
            return true;
        }
        // Depth-first walk: the instanceof check in the loop condition ends the loop at once for a
        // leaf, so only view groups are descended.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (memberShown(((ViewGroup) v).getChildAt(i), name)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void createATeamListItsMembersAddAGroupAndLeaveIt() throws Exception {
        TestServer.start();
        Accounts.signedIn("Ann", "Lee");
        // setup() carries the activity through create, start and resume, so its menu and views
        // exist before the clicks.
        final CreateTeamActivity activity = Robolectric.buildActivity(CreateTeamActivity.class).setup().get();
        // Registered before the successful done click, so the CreateTeamEvent it leads to is
        // caught.
        EventBus.getBus().register(this);
        try {
            // With the name box still empty, done is refused with a toast and the screen stays
            // open.
            shadowOf(activity).clickMenuItem(R.id.action_done);
            assertEquals("Please enter team name.", ShadowToast.getTextOfLatestToast());
            assertFalse(activity.isFinishing());

            ((EditText) activity.findViewById(R.id.team_name_text_box)).setText("Sailors");
            shadowOf(activity).clickMenuItem(R.id.action_done);
            // Finishing marks a successful create; created is read only after this wait, when it
            // should be set.
            waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return activity.isFinishing();
                }
            });
            assertEquals("Sailors", created.team.getTitle());
            assertTrue(created.team.ID > 0);

            // The team home (MainTeamFragment, home styles 201 and 203) shows the team picked in
            // the drawer: its members first.
            AppConfiguration.get().homeStyle = 201;
            AppConfiguration.save();
            // Points the manifest's CONFIG_URL meta-data at a local address the app can't load a
            // configuration from, so the saved home style applies.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
                    RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData
                    .putString("CONFIG_URL", "http://127.0.0.1:9/config");
            final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Posting the drawer event with the created team selects it as the current team.
            EventBus.getBus().post(new DrawerMenuItemSelectedEvent(created.team));
            waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // Both the stored current-team id and a drawn member row must agree before
                    // going on; the creator's full name is expected among the members.
                    return CacheMap.getPreTeamId(main) == created.team.ID
                            && memberShown(main.getWindow().getDecorView(), "Ann Lee");
                }
            });

            // its groups timeline's add button (groupAdd://) names a new group room, which opens
            final Event[] groups = new Event[1];
            // The one-slot array and the latch carry the callback's result out of the anonymous
            // class to this thread.
            final CountDownLatch fetched = new CountDownLatch(1);
            // The team's TeamChatId transfer info is parsed as the id of its group timeline event;
            // a missing entry would make parseLong throw.
            EventProxy.getInstance().getEvent(Long.parseLong(created.team.getTransferInfo("TeamChatId")), new EventCallback() {
                @Override
                public void callback(Event event) {
                    groups[0] = event;
                    fetched.countDown();
                }
            });
            TestServer.await(fetched);
            ActivityHelper.executeActionCommand(main, groups[0], "groupAdd://");
            // Robolectric also records a for-result start in the plain started list, so the next
            // line still finds the form's intent after this one is consumed.
            assertEquals(43, shadowOf(main).getNextStartedActivityForResult().requestCode);
            Intent name = shadowOf(main).getNextStartedActivity();
            // Building the form from that intent gives it the same extras main sent.
            ContainerActivity form = Robolectric.buildActivity(ContainerActivity.class, name).setup().get();
            ((EditText) form.findViewById(R.id.text_box)).setText("Deck hands");
            shadowOf(form).clickMenuItem(R.id.action_done);
            // Robolectric does not pass results between activities, so the form's result intent is
            // handed to main by hand with RESULT_OK.
            shadowOf(main).receiveResult(name, Activity.RESULT_OK, shadowOf(form).getResultIntent());
            // The room is created asynchronously; a new started activity appears only once that is
            // done.
            waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return shadowOf(main).peekNextStartedActivity() != null;
                }
            });
            assertEquals(RoomActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

            // the leave button (removeMember://) of the team's top bar
            ActivityHelper.executeActionCommand(main, created.team, "removeMember://");
            waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return !memberShown(main.getWindow().getDecorView(), "Ann Lee");
                }
            });
            // Leaving resets the stored current-team id to 0.
            assertEquals(0, CacheMap.getPreTeamId(main));
        } finally {
            EventBus.getBus().unregister(this);
        }
    }
}
