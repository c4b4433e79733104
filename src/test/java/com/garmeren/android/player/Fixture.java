/*
 * Shared helpers for the player tests. They create accounts, channels, posts and fake video files
 * through the app's own proxies against the test server, open screens with Robolectric, and drive
 * the main looper. Each network helper blocks on a CountDownLatch that the proxy callback counts
 * down, and TestServer.await does the waiting. Screens built through open are recorded in one
 * static list, so closeAll can take each through pause, stop and destroy. signUp also switches the
 * current account, so the most recent sign-up is the user the later helpers and screens act as.
 */
package com.garmeren.android.player;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.TestServer;
import com.garmeren.android.activities.HLSPlayerActivity;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.httpproxy.callback.LoginCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;
import com.garmeren.android.modules.Modules;
import com.garmeren.android.view.audio.service.LocalMusicPlayService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Accounts, channels and posts on the replacement server, the screens that show them, and waiting. */
final class Fixture {
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    /** A new account, signed in as the app's user. */
    static User signUp(String name) throws InterruptedException {
        // One-element array so the anonymous callback can store its result. The latch orders that
        // write before the read that follows TestServer.await.
        final User[] user = new User[1];
        final CountDownLatch done = new CountDownLatch(1);
        // The nanoTime suffix gives each address a unique value, so repeated sign-ups under one
        // name do not collide on the server. For example, "Owner" becomes "Owner" followed by the
        // current nanoTime digits and "@example.test".
        UserProxy.getInstance().regitster(name + System.nanoTime() + "@example.test", "secret", name, "Lee", name, "0",
                null, null, new LoginCallback() {
                    @Override
                    public void callback(User u, String firstname, String lastname, String hosturl) {
                        user[0] = u;
                        done.countDown();
                    }
                });
        TestServer.await(done);
        // kept as the device's current account, as the sign-in screen does
        user[0].save();
        // This overwrites ACCOUNT_ID, so signing up a second user (Host then Fan, or Owner then
        // Viewer) makes that second user the viewer for whatever the test opens next.
        AppConfiguration.get().ACCOUNT_ID = user[0].ID;
        return user[0];
    }

    /**
     * Creates a channel titled "Live channel" whose transferinfo carries the given string; the
     * tests pass either "" or a "#istyle=" value. The Event is read only after the latch opens.
     */
    static Event channel(String transferInfo) throws InterruptedException {
        final Event[] event = new Event[1];
        final CountDownLatch done = new CountDownLatch(1);
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("title", "Live channel"));
        params.add(new NameValue("transferinfo", transferInfo));
        EventProxy.getInstance().eventApi(null, params, new EventCallback() {
            @Override
            public void callback(Event ev) {
                event[0] = ev;
                done.countDown();
            }
        });
        TestServer.await(done);
        return event[0];
    }

    /** A post in the channel; fields are request parameters and values, in pairs. */
    static Chat post(long channelId, Object... fields) throws InterruptedException {
        // The assertion fails the test at once if the server filed the post under a different
        // channel, so callers may rely on FollowingID equalling channelId.
        Chat chat = Modules.post(channelId, fields);
        assertEquals(channelId, (long) chat.FollowingID);
        return chat;
    }

    /** A recorded video of the given length, as a file on the device. */
    static String videoFile(long durationMs) throws Exception {
        // The temp file is empty. Only the duration registered on the retriever shadow for this
        // path makes it report a length: for example, 2000 is stored as the string "2000" under
        // METADATA_KEY_DURATION.
        File file = File.createTempFile("video", ".mp4");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(durationMs));
        return file.getPath();
    }

    /** Opens the post as the app's screens do, with HLSPlayerActivity.goPlay. */
    static HLSPlayerActivity watch(Event channel, Chat post) {
        // the overlay's music service, bound as Android would
        Application app = RuntimeEnvironment.getApplication();
        // Registering the binder before the player screen is built means the screen's bindService
        // for LocalMusicPlayService connects inside Robolectric.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocalMusicPlayService.class),
                Robolectric.buildService(LocalMusicPlayService.class).create().get().onBind(null));
        // A plain throwaway Activity acts as the launcher. goPlay only records the intent on its
        // shadow; getNextStartedActivity takes that intent, and open builds the real screen from
        // it.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        HLSPlayerActivity.goPlay(from, channel.ID, post.ID, post.PageUrl);
        return open(HLSPlayerActivity.class, shadowOf(from).getNextStartedActivity());
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup drives the activity through create, start, resume and visible before it is
        // returned.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** Closes the screens opened, so that they leave the bus. */
    static void closeAll() {
        for (ActivityController<?> controller : opened) {
            // Runs pause, stop and destroy in lifecycle order for each opened screen.
            controller.pause().stop().destroy();
        }
        // Cleared so the next test does not tear down the same controllers a second time.
        opened.clear();
    }

    static void idleFor(long ms) {
        // Advances the paused main looper's virtual clock by ms and runs every task that falls due
        // in that span; no real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the condition holds (20 s at most). */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // The deadline is in real wall-clock time, because conditions may wait on server threads.
        // The condition is checked before the first idle, so a condition that already holds
        // returns without looping. idle runs only the tasks already due, and the 20 ms sleep gives
        // background threads time to answer. met keeps the last evaluation, so the assertion fails
        // only if that final check was false.
        long end = System.currentTimeMillis() + 20000;
        boolean met;
        while (!(met = condition.getAsBoolean()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("condition not met in time", met);
    }

    private Fixture() {
    }
}
