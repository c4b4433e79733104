package com.garmeren.android.activities;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.TestServer;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.events.DrawerMenuItemSelectedEvent;
import com.garmeren.module.team.CreateTeamActivity;
import com.garmeren.module.team.CreateTeamEvent;
import com.garmeren.module.team.LeaveTeamEvent;
import com.garmeren.module.team.MainTeamFragment;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static com.garmeren.android.activities.ItemTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Creating a team from the drawer's "create team" entry, listing its members, leaving it. */
@RunWith(RobolectricTestRunner.class)
public class CreateTeamTest {
    private CreateTeamEvent created;

    @Subscribe
    public void whenCreated(CreateTeamEvent event) {
        created = event;
    }

    /** Whether a member row (room_tile) with this name is on screen. */
    private static boolean memberShown(View v, String name) {
        if (v.getId() == R.id.name_view && v.isShown() && name.equals(((TextView) v).getText().toString())) {
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (memberShown(((ViewGroup) v).getChildAt(i), name)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void createATeamListItsMembersAndLeaveIt() throws Exception {
        TestServer.start();
        Accounts.signedIn("Ann", "Lee");
        final CreateTeamActivity activity = Robolectric.buildActivity(CreateTeamActivity.class).setup().get();
        EventBus.getBus().register(this);
        try {
            shadowOf(activity).clickMenuItem(R.id.action_done);
            assertEquals("Please enter team name.", ShadowToast.getTextOfLatestToast());
            assertFalse(activity.isFinishing());

            ((EditText) activity.findViewById(R.id.team_name_text_box)).setText("Sailors");
            shadowOf(activity).clickMenuItem(R.id.action_done);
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
            final FragmentActivity main = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            main.getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, MainTeamFragment.newInstance()).commitNow();
            EventBus.getBus().post(new DrawerMenuItemSelectedEvent(created.team));
            waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return CacheMap.getPreTeamId(main) == created.team.ID
                            && memberShown(main.getWindow().getDecorView(), "Ann Lee");
                }
            });

            EventBus.getBus().post(new LeaveTeamEvent());
            waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return !memberShown(main.getWindow().getDecorView(), "Ann Lee");
                }
            });
            assertEquals(0, CacheMap.getPreTeamId(main));
        } finally {
            EventBus.getBus().unregister(this);
        }
    }
}
