/*
 * Robolectric tests for the launcher's sign-in check and ActivityHelper, each run with TestServer
 * started. They check that MainActivity with no account opens LoginActivity with CLEAR_TASK. They
 * check that redirect commands open a profile or a channel timeline, and that group membership
 * answers follow the rules the test expects. They also check that a local logout clears the user
 * and account, starts IMService and returns to MainActivity. Blocking helpers wrap the callbacks
 * in latches, as Posting does.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Intent;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.TestServer;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;
import com.garmeren.android.service.IMService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher's sign-in check and ActivityHelper's routing, session and group rules. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        TestServer.start();
    }

    /**
     * ActivityHelper's answer is read from the callback's ret field once the latch has opened: 1
     * for a member and 0 otherwise, as the tests expect.
     */
    private static int inGroup(Long groupId) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        BaseCallback answer = new BaseCallback() {
            @Override
            public void callback() {
                done.countDown();
            }
        };
        ActivityHelper.isInGroup(org.robolectric.RuntimeEnvironment.getApplication(), groupId, answer);
        TestServer.await(done);
        return answer.ret;
    }

    private static void join(Long groupId) throws Exception {
        final CountDownLatch joined = new CountDownLatch(1);
        // Passing true confirms the follow, which is how the test joins the group.
        UserProxy.getInstance().confirmFollow(groupId, true, new BaseCallback() {
            @Override
            public void callback() {
                joined.countDown();
            }
        });
        TestServer.await(joined);
    }

    private static Intent nextStarted(final Activity activity) throws Exception {
        // Polls with peek, which leaves the start queued, so the next line can take the intent
        // itself.
        Accounts.until(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startWithoutAnAccountOpensTheSignIn() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Accounts.until(new Callable<Boolean>() {
            public Boolean call() {
                return main.isFinishing();
            }
        });
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void redirectOpensAProfileOrAChannelTimeline() throws Exception {
        User user = Accounts.signedIn("Rita", "Redirect");
        Event channel = Posting.newChannel("Redirected", null, null);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        // Redirecting to the profile id opens UserInfoActivity with the account id, not the
        // profile id, as its ACCOUNT_ID extra.
        ActivityHelper.executeActionCommand(host, channel, "redirect://" + AppConfiguration.get().PROFILE_ID);
        Intent profile = nextStarted(host);
        assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(user.ID, profile.getSerializableExtra("ACCOUNT_ID"));

        // Redirecting to a channel id opens that channel's timeline with the id as its eventId
        // extra.
        ActivityHelper.executeActionCommand(host, channel, "redirect://" + channel.ID);
        Intent timeline = nextStarted(host);
        assertEquals(EventTimelineActivity.class.getName(), timeline.getComponent().getClassName());
        assertEquals(channel.ID, timeline.getSerializableExtra("eventId"));
    }

    @Test
    public void groupMembershipComesFromTheServerAndIsKeptForADay() throws Exception {
        Accounts.signedIn("Olga", "Owner");
        Event group = Posting.newChannel("Admins", null, null);
        // The owner who made the channel is a member at once.
        assertEquals(1, inGroup(group.ID));

        Accounts.signedIn("Nina", "Newcomer");
        assertEquals(0, inGroup(group.ID));
        join(group.ID);
        // Still 0 after joining: the test expects the first answer for this user and group to be
        // reused, as its name says, kept for a day.
        assertEquals(0, inGroup(group.ID));

        Accounts.signedIn("Mia", "Member");
        // Mia joins before her first check, so her first answer is already 1.
        join(group.ID);
        assertEquals(1, inGroup(group.ID));
    }

    @Test
    public void localLogoutEndsTheSessionAndReturnsToTheLauncher() throws Exception {
        Accounts.signedIn("Lou", "Logout");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // After the local logout, the host user and the stored account id are both null. IMService
        // is the next service started, and MainActivity is started with CLEAR_TOP.
        ActivityHelper.logoutLocal(host);

        assertNull(UserProxy.getInstance().getHostUser());
        assertNull(AppConfiguration.get().ACCOUNT_ID);
        ShadowActivity shadow = shadowOf(host);
        assertEquals(IMService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());
        Intent main = shadow.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
