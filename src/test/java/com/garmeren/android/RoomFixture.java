/*
 * Builds a chat-room test setup on the replacement web server and the IRC server: three registered
 * accounts, a 1:1 room between me and other, and one IMService instance. Registering an account
 * replaces the app's session, so the constructor reads each GID right after that account's sign-up
 * and signs me up last to leave my session active; postAsOther borrows other's GID and then puts
 * mine back. Tests open RoomActivity through open, post or read chats over HTTP, and call
 * waitUntil to drive the main looper and the service until what they expect appears. close
 * delivers the disconnect intent to the service the same way.
 */
package com.garmeren.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.garmeren.android.activities.RoomActivity;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.ChatListCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.LoginCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Like;
import com.garmeren.android.model.User;
import com.garmeren.android.service.IMService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * One signed-in account (me) with a 1:1 room with another account (other) on the replacement web
 * server, the IRC server running, and IMService receiving what the app starts it with.
 */
public final class RoomFixture {
    public final Application app = RuntimeEnvironment.getApplication();
    public User me, other, third;
    /**
     * Session ids read from AppConfiguration just after each account registered, so postAsOther
     * can switch between them.
     */
    public int myGid, otherGid;
    /**
     * The room as the command answer returns it; its ID and FollowingID address the chat requests
     * below.
     */
    public Like room;
    /**
     * Built once in the constructor; waitUntil and close hand it the IMService intents, since
     * Robolectric only records started services.
     */
    private IMService service;

    public RoomFixture() throws Exception {
        TestServer.start();
        IrcServer.start();
        other = signUp("Bo");
        otherGid = AppConfiguration.get().GID;
        // No GID is kept for third; it exists only as an account.
        third = signUp("Cy");
        me = signUp("Al");
        myGid = AppConfiguration.get().GID;
        // Marks me as the device's own, current user and saves it locally before ACCOUNT_ID points
        // at it.
        me.isSelf = 1;
        me.isCurrent = 1;
        me.save();
        AppConfiguration.get().ACCOUNT_ID = me.ID;
        // create() runs onCreate only; the service gets its intents later, one by one, in
        // waitUntil and close.
        service = Robolectric.buildService(IMService.class).create().get();
        // command checks that ret is 1; the first returned like is taken as the room.
        room = command(1037556L, ":?@" + other.ID).likes.get(0);
    }

    private User signUp(String name) throws InterruptedException {
        // A one-slot array lets the anonymous callback hand back its user, which a plain local
        // variable cannot.
        final User[] user = new User[1];
        final CountDownLatch done = new CountDownLatch(1);
        // nanoTime makes each e-mail address unique, so signing up the same name again never
        // clashes.
        UserProxy.getInstance().regitster(name + System.nanoTime() + "@example.test", "secret1", name, "Test", name, "0", null, null, new LoginCallback() {
            @Override
            public void callback(User u, String firstname, String lastname, String hosturl) {
                user[0] = u;
                done.countDown();
            }
        });
        // Blocks for up to 20 s, because the callback runs on another thread.
        TestServer.await(done);
        return user[0];
    }

    public CommandCallback command(Long id, String command) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        CommandCallback cb = new CommandCallback() {
            @Override
            public void callback() {
                done.countDown();
            }
        };
        EventProxy.getInstance().command(id, command, null, null, true, cb);
        TestServer.await(done);
        // Fails with the server's error text unless ret is 1; the callback is returned so callers
        // can read its likes.
        assertEquals(cb.error, 1, cb.ret);
        return cb;
    }

    /** Posts a chat into the room as the other account. */
    public Chat postAsOther(String message) throws InterruptedException {
        // The request goes out under other's session; mine is restored only after the callback has
        // arrived.
        AppConfiguration.get().GID = otherGid;
        final Chat[] chat = new Chat[1];
        final CountDownLatch done = new CountDownLatch(1);
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("room", room.ID));
        params.add(new NameValue("type", 1));
        params.add(new NameValue("message", message));
        // Posts through the room's FollowingID, with room, type 1 and message as form fields.
        ChatProxy.getInstance().chatApi(room.FollowingID, null, params, new ChatCallback() {
            @Override
            public void callback(Chat c, List<Comment> comments) {
                chat[0] = c;
                done.countDown();
            }
        });
        TestServer.await(done);
        AppConfiguration.get().GID = myGid;
        return chat[0];
    }

    /** The chats the server has in a room. */
    public List<Chat> serverChats(Long roomId) throws InterruptedException {
        final List<Chat> found = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        // The room id comes from the argument, while FollowingID always comes from the fixture's
        // room.
        LikeProxy.getInstance().getChatsFromServer(room.FollowingID, roomId, null, new ChatListCallback() {
            @Override
            public void callback(List<Chat> chats) {
                found.addAll(chats);
                done.countDown();
            }
        });
        TestServer.await(done);
        return found;
    }

    /** Opens a room the way the app does, from another screen. */
    public RoomActivity open(Long roomId) {
        // A plain activity acts as the caller: goActivity starts the intent, the shadow hands it
        // back, and RoomActivity is built from it, so it gets exactly the extras the app puts
        // there.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        RoomActivity.goActivity(from, roomId);
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(RoomActivity.class, intent).setup().get();
    }

    /** The IRC channel of the room, as RoomFragment names it. */
    public String channel() {
        // The smaller id comes first, so both sides get the same name: ids 12 and 5 give "#5v12".
        return "#" + Math.min(me.ID, other.ID) + "v" + Math.max(me.ID, other.ID);
    }

    /** Runs the main looper and hands IMService its intents until the condition holds (20 s at most). */
    public void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each pass, so one that already holds returns without
        // idling; once 20000 ms have passed without it, the assertion stops the test with the
        // label.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            // Drains every service intent the app started; only the ones for IMService reach the
            // fixture's service, as start id 1, and the rest are dropped.
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                if (i.getComponent().getClassName().equals(IMService.class.getName())) {
                    service.onStartCommand(i, 0, 1);
                }
            }
            // Gives the HTTP and IRC threads time to deliver before the next check.
            Thread.sleep(20);
        }
    }

    public void close() {
        // disconnect only starts an intent, so delivering it here lets the service act on it
        // before the test ends.
        IMService.disconnect(app);
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(IMService.class.getName())) {
                service.onStartCommand(i, 0, 1);
            }
        }
    }
}
