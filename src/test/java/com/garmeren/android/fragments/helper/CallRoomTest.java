/*
 * Robolectric tests drive RtcCallRoomHelper through a call. In the first, a raw IRC client joins
 * the room's channel first; the helper's window then opens, and the test checks each signalling
 * message the app sends and replies with ready, an answer and a candidate before clicking hang-up.
 * The second binds the helper to a closed local port and expects an alert that names it. Messages
 * are read through next() on one background thread, while the main looper keeps idling so the
 * app's queued work can run during the blocking read. The test registers itself on the event bus
 * to collect cancel events and unregisters in finally.
 */
package com.garmeren.android.fragments.helper;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.IrcServer;
import com.garmeren.android.R;
import com.garmeren.android.events.CallCancelCommentEvent;
import com.garmeren.android.model.Chat;
import com.squareup.otto.Subscribe;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A broadcast's call room (the room id the host hands the caller): the call window opens, the
 * two sides meet in the room's signalling channel and exchange offer, answer and candidates, and
 * a hang-up from the window says goodbye. A raw IRC client plays the other side.
 */
@RunWith(RobolectricTestRunner.class)
public class CallRoomTest {
    /**
     * Holds every CallCancelCommentEvent delivered while this test is registered on the bus; the
     * hang-up is expected to add exactly one.
     */
    private final List<Object> cancels = new ArrayList<>();

    @Subscribe
    public void whenCancel(CallCancelCommentEvent ev) {
        cancels.add(ev);
    }

    /**
     * One worker thread, so a blocking receive can wait while the main thread keeps idling the
     * looper; the first test shuts it down in its finally block.
     */
    private final ExecutorService reader = Executors.newSingleThreadExecutor();

    /** The next signalling message the app sends, idling the main thread while waiting. */
    private JSONObject next(IrcServer.Client other) throws Exception {
        // receiveMessage blocks, so it runs on the reader thread; a failure there comes back out
        // of text.get() as an ExecutionException.
        Future<String> text = reader.submit(other::receiveMessage);
        while (!text.isDone()) {
            // Idling runs whatever the app has queued on the main looper, which the awaited
            // message may depend on; the loop itself sets no time limit.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return new JSONObject(text.get());
    }

    /**
     * Returns the first window-manager view that contains the hang-up button, or null; the null is
     * how the test shows the call window was removed.
     */
    private static View callWindow(ShadowWindowManagerImpl windows) {
        for (View v : windows.getViews()) {
            if (v.findViewById(R.id.button_call_hangup) != null) return v;
        }
        return null;
    }

    private void say(IrcServer.Client other, String room, String json) throws Exception {
        // Sends the JSON as an IRC PRIVMSG to the room's channel; everything after " :" is the
        // trailing parameter, so the JSON may contain spaces.
        other.send("PRIVMSG #CYBRTC" + room + " :" + json);
    }

    @Test
    public void theCallWindowOpensConnectsAndHangsUp() throws Exception {
        IrcServer.start();
        AppConfiguration.get().ACCOUNT_ID = 7L;
        Chat chat = new Chat();
        chat.AccountID = 7L;
        // The room id is the clock modulo 100000000, so it has at most eight digits and usually
        // differs from run to run.
        String room = String.valueOf(System.nanoTime() % 100000000);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        EventBus.getBus().register(this);

        try (IrcServer.Client caller = new IrcServer.Client("A42t" + System.nanoTime() % 100000)) {
            // the other side waits in the room; the app comes second, is told "ready" and offers
            caller.send("JOIN #CYBRTC" + room);
            // In IRC, numeric 366 ends the names list sent after a join, so the other side is in
            // the channel before the app arrives.
            caller.waitFor(" 366 ");
            RtcCallRoomHelper helper = new RtcCallRoomHelper(host, null, chat);
            helper.initView();
            helper.bindData(room);
            // Robolectric's shadow of the window manager records the views added to it, and
            // callWindow searches those views.
            ShadowWindowManagerImpl windows = Shadow.extract(host.getSystemService(WindowManager.class));
            View window = callWindow(windows);
            assertTrue(window != null);
            // The app's first message is join; only after the other side replies ready does the
            // app send its offer, followed by a candidate.
            assertEquals("join", next(caller).getString("type"));
            say(caller, room, "{\"type\":\"ready\"}");
            assertEquals("offer", next(caller).getString("type"));
            assertEquals("candidate", next(caller).getString("type"));
            // A minimal audio-only session description and one host candidate complete the other
            // side's half of the exchange; the app sends no reply to these that the test reads.
            say(caller, room, "{\"type\":\"answer\",\"sdp\":\"v=0\\r\\nm=audio 9 UDP/TLS/RTP/SAVPF 111\\r\\n\"}");
            say(caller, room, "{\"type\":\"candidate\",\"label\":0,\"id\":\"audio\",\"candidate\":\"candidate:1 1 udp 1 127.0.0.1 9 typ host\"}");

            // hang-up from the call window
            window.findViewById(R.id.button_call_hangup).performClick();
            // Hang-up must send bye, post one cancel event and remove the window.
            assertEquals("bye", next(caller).getString("type"));
            assertEquals(1, cancels.size());
            assertTrue(callWindow(windows) == null);
        } finally {
            EventBus.getBus().unregister(this);
            reader.shutdownNow();
        }
    }

    @Test
    public void aCallThatCannotConnectSaysWhy() throws Exception {
        int port;
        // Port 0 lets the system pick a free port; closing the socket at once leaves nothing
        // listening there, so connecting to it fails.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Chat chat = new Chat();
        chat.AccountID = 7L;
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        RtcCallRoomHelper helper = new RtcCallRoomHelper(host, null, chat);
        helper.initView();
        // The room string passed here is host:port, and the expected alert quotes that same text.
        helper.bindData("127.0.0.1:" + port);
        // Polls at most 200 times, about four seconds of sleeps, and stops at the first alert
        // dialog; if none appears, the assertion below fails on null.
        for (int i = 0; i < 200 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("cannot connect to 127.0.0.1:" + port, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
