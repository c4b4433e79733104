package com.garmeren.android.activities;

import android.widget.EditText;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.TestServer;
import com.garmeren.module.team.CreateTeamActivity;
import com.garmeren.module.team.CreateTeamEvent;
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

/** Creating a team from the drawer's "create team" entry. */
@RunWith(RobolectricTestRunner.class)
public class CreateTeamTest {
    private CreateTeamEvent created;

    @Subscribe
    public void whenCreated(CreateTeamEvent event) {
        created = event;
    }

    @Test
    public void createATeam() throws Exception {
        TestServer.start();
        signUp("Ann");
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
        } finally {
            EventBus.getBus().unregister(this);
        }
    }
}
