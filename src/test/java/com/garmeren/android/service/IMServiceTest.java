package com.garmeren.android.service;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.IrcServer;
import com.garmeren.android.events.IMMessageEvent;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Instant messages through IMService and the real IRC server, with a raw IRC client as the other side. */
@RunWith(RobolectricTestRunner.class)
public class IMServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();
    private IMService service;
    private IrcServer.Client other;

    @Subscribe
    public void whenMessage(IMMessageEvent ev) {
        received.add(ev.text);
    }

    @Before
    public void setUp() throws Exception {
        IrcServer.start();
        AppConfiguration.get().ACCOUNT_ID = 7L;
        service = Robolectric.buildService(IMService.class).create().get();
        EventBus.getBus().register(this);
        other = new IrcServer.Client("A42t" + System.nanoTime() % 100000);
        other.send("JOIN #7v42");
        IMService.joinChannel(app, "#7v42");
        deliver();
        other.waitFor(":A7t");
        long end = System.currentTimeMillis() + 20000;
        while (!IMService.isConnected() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getBus().unregister(this);
        IMService.disconnect(app);
        deliver();
        other.close();
    }

    // The app's startService intents, handed to the service as Android would.
    private void deliver() {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            service.onStartCommand(i, 0, 1);
        }
    }

    @Test
    public void longMessageArrivesWholeBothWays() throws Exception {
        StringBuilder text = new StringBuilder();
        while (text.length() < 700) {
            text.append("Grüße 你好 and more ");
        }
        String sent = "{\"ID\":5001,\"Type\":1,\"Message\":\"" + text + "\"}";
        IMService.sendMessage(app, sent);
        deliver();
        assertEquals(sent, other.receiveMessage());

        // The other side's chunks: both first ones end in a space, all hold multi-byte text.
        String reply = "{\"ID\":500200,\"Message\":\"" + text + "\"}";
        String[] pieces = {reply.substring(0, 300), reply.substring(300, 600), reply.substring(600)};
        assertTrue(pieces[0].endsWith(" "));
        for (int i = 0; i < pieces.length; i++) {
            other.send("PRIVMSG #7v42 :500200|3|" + i + "|" + pieces[i]);
        }
        long end = System.currentTimeMillis() + 20000;
        while (received.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(1, received.size());
        assertEquals(reply, received.get(0));
    }
}
