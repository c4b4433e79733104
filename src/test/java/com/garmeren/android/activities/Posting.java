/*
 * Helpers for the posting tests, which turn the app's callback-based calls into blocking ones and
 * drive activities and services by hand. Each server call passes a callback that stores the answer
 * and counts a one-shot latch down. TestServer.await blocks on that latch, and then the stored
 * value is returned. signUp stores the new profile's id in the shared AppConfiguration, so it has
 * to run before tests that read PROFILE_ID. The picker is driven by calling pick and then
 * returnResult. until idles the main looper and drains TransferService starts through runUploads
 * until a condition holds.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.TestServer;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;
import com.garmeren.android.modules.Modules;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the posting tests share: a signed-up user, the picker's system chooser, the upload service. */
final class Posting {

    /** Signs a new account up against the replacement server and makes it this device's user. */
    static User signUp() throws Exception {
        User user = Modules.signUp("Pat");
        // The id stored here is the profile event's id, not the account id; SettingsFormTest later
        // expects it as "#" + PROFILE_ID in the name card.
        AppConfiguration.get().PROFILE_ID = profile(user.ID).ID;
        return user;
    }

    /**
     * Delegates to Accounts.profile, so posting tests can reach it through Posting alone.
     */
    static Event profile(Long accountId) throws Exception {
        return Accounts.profile(accountId);
    }

    /** A channel the user owns, made through the app's EventProxy. */
    static Event newChannel(String title, Long originalId, String transferInfo) throws Exception {
        // title is always sent, even when null; originalid and transferinfo are sent only when
        // given.
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("title", title));
        if (originalId != null) params.add(new NameValue("originalid", originalId));
        if (transferInfo != null) params.add(new NameValue("transferinfo", transferInfo));
        // The null id is passed on unchanged to EventProxy.eventApi.
        return eventApi(null, params);
    }

    static Event eventApi(Long id, List<NameValue> params) throws Exception {
        // The AtomicReference carries the event from the callback's thread to this one, and the
        // latch orders the read after the set.
        final AtomicReference<Event> event = new AtomicReference<>();
        final CountDownLatch done = new CountDownLatch(1);
        EventProxy.getInstance().eventApi(id, params, new EventCallback() {
            @Override
            public void callback(Event ev) {
                event.set(ev);
                done.countDown();
            }
        });
        TestServer.await(done);
        return event.get();
    }

    /** What channel id lists now, fresh from the server. */
    static CommandCallback list(Long id) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        CommandCallback result = new CommandCallback() {
            @Override
            public void callback() {
                done.countDown();
            }
        };
        // The callback object itself is returned, so callers read its chats field after the latch
        // has opened.
        EventProxy.getInstance().command(id, ":", null, null, true, result);
        TestServer.await(done);
        return result;
    }

    /**
     * The picker the caller just started: answers its system chooser with the file and waits
     * until it has copied it and closed.
     */
    static <T extends Activity> T pick(Activity caller, Class<T> picker, File chosen) throws Exception {
        ShadowActivity callerShadow = shadowOf(caller);
        // peek leaves the entry queued. Only the queue that actually holds the picker's intent is
        // then consumed, either the for-result one or the plain one.
        ShadowActivity.IntentForResult forResult = callerShadow.peekNextStartedActivityForResult();
        Intent intent = forResult != null ? callerShadow.getNextStartedActivityForResult().intent : callerShadow.getNextStartedActivity();
        // setup takes the picker through create, start and resume, and during that it starts its
        // chooser for a result, which the next line picks up.
        final T activity = Robolectric.buildActivity(picker, intent).setup().get();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Answers as the system chooser would, with RESULT_OK and a file Uri of the chosen file as
        // data.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        until(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        return activity;
    }

    /** Hands the picker's result back to the activity that asked for it. */
    static void returnResult(Activity caller, Activity picker) {
        // The picker's own launch intent is passed, so Robolectric matches it to the request the
        // caller made when it started the picker.
        shadowOf(caller).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /**
     * Works the same way as eventApi: EventProxy.getEvent is called with true, and the latch turns
     * the call into a blocking fetch.
     */
    static Event event(Long id) throws Exception {
        final AtomicReference<Event> event = new AtomicReference<>();
        final CountDownLatch done = new CountDownLatch(1);
        EventProxy.getInstance().getEvent(id, true, new EventCallback() {
            @Override
            public void callback(Event ev) {
                event.set(ev);
                done.countDown();
            }
        });
        TestServer.await(done);
        return event.get();
    }

    /** Runs the S3 transfer service for each upload TransferUtility asked it to start. */
    static void runUploads() {
        Application app = RuntimeEnvironment.getApplication();
        Intent started;
        // Each getNextStartedService call removes an entry from the queue. Started services that
        // are not TransferService are therefore taken out and dropped.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (TransferService.class.getName().equals(started.getComponent().getClassName())) {
                // Each upload intent gets a fresh service instance, which is created and then
                // given a start command with flags 0 and startId 1.
                Robolectric.buildService(TransferService.class, started).create().startCommand(0, 1);
            }
        }
    }

    /** Idles the main looper (and runs uploads as they are asked for) until the condition holds. */
    static void until(Callable<Boolean> condition) throws Exception {
        // Waits for at most 400 rounds of a 50 ms sleep, about 20 s plus the work done in each
        // round, and then checks the condition once more.
        for (int i = 0; i < 400; i++) {
            // idle runs the tasks already posted to the main looper, such as proxy callbacks. It
            // does not move the clock forward.
            shadowOf(Looper.getMainLooper()).idle();
            runUploads();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        assertTrue("condition not reached in time", condition.call());
    }

    /**
     * The file holds plain text, not image data, so a test can read the uploaded copy back and
     * compare it with the text.
     */
    static File photo(String text) throws Exception {
        File f = File.createTempFile("photo", ".jpg");
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return f;
    }

    /**
     * A single read call of up to 4096 bytes is made. For an empty stream, n is -1, and Math.max
     * turns the result into "".
     */
    static String read(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        byte[] b = new byte[4096];
        int n = in.read(b);
        in.close();
        return new String(b, 0, Math.max(n, 0), "UTF-8");
    }

    private Posting() {
    }
}
