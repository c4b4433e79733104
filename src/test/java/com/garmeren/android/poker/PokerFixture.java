/*
 * Builds a shared test world on the local test and IRC servers: three signed-up accounts, a
 * channel event whose create button makes poker rooms, and an IMService instance that the tests
 * drive by hand. Every server call goes through ask, which switches the session GID to the acting
 * account, blocks on a latch until the callback counts it down, and then switches back to the
 * signed-in account. Rooms, room entries and game log messages are made with like, enter and log,
 * and read back with like and logged. Robolectric does not run the main looper or start services
 * by itself, so waitUntil pumps both until a condition holds. close must run after each test to
 * end the opened activity and the IRC connection.
 */
package com.garmeren.android.poker;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.IrcServer;
import com.garmeren.android.TestServer;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.ChatListCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.httpproxy.callback.LikeCallback;
import com.garmeren.android.httpproxy.callback.LoginCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.model.User;
import com.garmeren.android.poker.activities.PokerGameActivity;
import com.garmeren.android.service.IMService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Accounts on the replacement server (me signed in, other, third), a poker channel, IRC and IMService. */
final class PokerFixture {
    final Application app = RuntimeEnvironment.getApplication();
    final User me, other, third;
    /**
     * Each gid is read right after its sign-up, because registering leaves the new account's GID
     * in AppConfiguration.
     */
    final int myGid, otherGid, thirdGid;
    final Event channel;
    /**
     * Built once in the constructor and only ever fed intents by waitUntil.
     */
    private final IMService service;
    /**
     * Controller of the last open call, kept so close can take the activity through destroy; it
     * stays null if open never ran.
     */
    private ActivityController<PokerGameActivity> opened;

    /**
     * An implementation must count down done in its callback, or TestServer.await in ask never
     * returns; setting answer is optional.
     */
    private interface Request<T> {
        void send(AtomicReference<T> answer, CountDownLatch done);
    }

    /** Sends a request as the account whose session gid is given and waits for its answer. */
    private <T> T ask(int gid, Request<T> request) throws Exception {
        // The GID chosen here decides which account the request is sent as.
        AppConfiguration.get().GID = gid;
        AtomicReference<T> answer = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        request.send(answer, done);
        TestServer.await(done);
        AppConfiguration.get().GID = myGid;
        // This is null for requests whose callback sets nothing, such as enter and log.
        return answer.get();
    }

    PokerFixture() throws Exception {
        TestServer.start();
        IrcServer.start();
        other = signUp("Bo");
        otherGid = AppConfiguration.get().GID;
        third = signUp("Cy");
        thirdGid = AppConfiguration.get().GID;
        // The signed-in account signs up last, so the session left by these sign-ups is its own.
        me = signUp("Al");
        myGid = AppConfiguration.get().GID;
        me.save();
        AppConfiguration.get().ACCOUNT_ID = me.ID;
        // PROFILE_ID is set to the ID of the profile event that getProfile returns for this
        // account.
        AppConfiguration.get().PROFILE_ID = this.<Event>ask(myGid, (a, d) -> UserProxy.getInstance().getProfile(me.ID, true, new EventCallback() {
            public void callback(Event e) { a.set(e); d.countDown(); }
        })).ID;
        service = Robolectric.buildService(IMService.class).create().get();
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("title", "Poker"));
        params.add(new NameValue("transferinfo", "#Style=40#btAct1=clip://cash#btText2=Create"));
        Long made = this.<Event>ask(myGid, (a, d) -> EventProxy.getInstance().eventApi(null, params, new EventCallback() {
            public void callback(Event e) { a.set(e); d.countDown(); }
        })).ID;
        // its create button makes a poker room of the channel itself
        params.set(1, new NameValue("transferinfo", "#Style=40#btAct1=clip://cash#btText2=Create#btAct2=like://" + made + "?subtype=50"));
        channel = ask(myGid, (a, d) -> EventProxy.getInstance().eventApi(made, params, new EventCallback() {
            public void callback(Event e) { a.set(e); d.countDown(); }
        }));
    }

    private static User signUp(String name) throws Exception {
        AtomicReference<User> user = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        // The nanoTime suffix gives each run a fresh address, so sign-ups from earlier fixtures
        // cannot clash with it.
        UserProxy.getInstance().regitster(name + System.nanoTime() + "@example.test", "secret1", name, "Test", name, "0", null, null, new LoginCallback() {
            public void callback(User u, String f, String l, String h) { user.set(u); done.countDown(); }
        });
        TestServer.await(done);
        return user.get();
    }

    /** A room made, or changed (lid), by the account whose session gid is given. */
    Like like(int gid, Long lid, Object... pairs) throws Exception {
        // The pairs alternate name and value, so like(gid, null, "title", "T", "type", 69) sends
        // title=T and type=69; an odd count throws ArrayIndexOutOfBoundsException; with a lid and
        // no pairs the tests use it to read a room back.
        List<NameValue> params = NameValue.list();
        for (int i = 0; i < pairs.length; i += 2) {
            params.add(new NameValue((String) pairs[i], pairs[i + 1]));
        }
        // A null lid makes a new room in the channel, while a lid changes that room.
        return ask(gid, (a, d) -> LikeProxy.getInstance().likeApi(channel.ID, lid, params, new LikeCallback() {
            public void callback(Like l) { a.set(l); d.countDown(); }
        }));
    }

    /** The account of the session gid enters the room, as PokerGameActivity has players do. */
    void enter(int gid, Like room) throws Exception {
        // The command ":+" followed by the room ID is sent in the channel; its callback sets no
        // answer.
        ask(gid, (a, d) -> EventProxy.getInstance().command(channel.ID, ":+" + room.ID, null, null, true, new CommandCallback() {
            public void callback() { d.countDown(); }
        }));
    }

    /** A game message logged by a player, as GameUIFragment logs its own. */
    void log(int gid, Like room, int round, boolean win, String message) throws Exception {
        List<NameValue> params = NameValue.list();
        // Type 101 marks a game log message, subtype 1 flags the winning one, and the round number
        // travels as photoid, which logged filters on.
        params.add(new NameValue("type", 101));
        params.add(new NameValue("subtype", win ? 1 : 0));
        params.add(new NameValue("room", room.ID));
        params.add(new NameValue("photoid", round));
        params.add(new NameValue("message", message));
        ask(gid, (a, d) -> ChatProxy.getInstance().chatApi(channel.ID, null, params, new ChatCallback() {
            public void callback(Chat c, List<Comment> l) { d.countDown(); }
        }));
    }

    /** The game log of a round on the server, in the order the replay reads it. */
    List<Chat> logged(Like room, int round) throws Exception {
        // Read as the signed-in account, using the same type 101 and the round as photoid that log
        // writes.
        return ask(myGid, (a, d) -> LikeProxy.getInstance().getChatsFromServerByPhotoId(channel.ID, room.ID, 101, null, round, new ChatListCallback() {
            public void callback(List<Chat> chats) { a.set(chats); d.countDown(); }
        }));
    }

    PokerGameActivity open(Long roomId) {
        // PokerGameActivity.play needs an activity to start from; the intent it starts is taken
        // from that activity's shadow, so the game activity is built with the extras the app
        // itself sets.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        PokerGameActivity.play(from, roomId);
        opened = Robolectric.buildActivity(PokerGameActivity.class, shadowOf(from).getNextStartedActivity()).setup();
        return opened.get();
    }

    /** A raw IRC user for other, in the room's channel after the app, so the app sees it join. */
    IrcServer.Client joinAfterApp(Like room, String nick) throws Exception {
        IrcServer.Client c = new IrcServer.Client(nick);
        // The raw user joins before the app is connected, then waits until the app's nick (prefix
        // "A" plus the account ID plus "t") shows in the channel.
        c.send("JOIN #pir" + room.ID);
        waitUntil("IM connected", IMService::isConnected);
        c.waitFor(":A" + me.ID + "t");
        // Parting and joining again once the app is in the channel makes the app receive a JOIN
        // for this user.
        c.send("PART #pir" + room.ID);
        c.send("JOIN #pir" + room.ID);
        return c;
    }

    /** Runs the main looper and hands IMService its intents until the condition holds (30 s at most). */
    void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is 30000 ms from now.
        long end = System.currentTimeMillis() + 30000;
        for (; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            // Each started-service intent is drained from the shadow; only those for IMService are
            // delivered, by calling onStartCommand directly, and the rest are dropped.
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                if (i.getComponent().getClassName().equals(IMService.class.getName())) {
                    service.onStartCommand(i, 0, 1);
                }
            }
            // The condition is tested only after one pass of pumping, so even a condition that is
            // already true flushes pending work once.
            if (condition.getAsBoolean()) {
                return;
            }
            // Once the deadline has passed this fails with the given text; otherwise the 20 ms
            // sleep gives the server threads time to answer.
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * Lets code that throws checked exceptions serve as a BooleanSupplier; any exception becomes
     * an AssertionError that fails the test instead of counting as false.
     */
    static boolean check(Callable<Boolean> condition) {
        try {
            return condition.call();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Closes the room (its game leaves the bus, which outlives a test) and the IRC connection. */
    void close() throws InterruptedException {
        if (opened != null) {
            // Pause, stop and destroy follow the activity lifecycle in order.
            opened.pause().stop().destroy();
        }
        IMService.disconnect(app);
        // Waiting on a condition that is already true gives exactly one pump pass, which delivers
        // any IMService intent started by disconnect.
        waitUntil("disconnected", () -> true);
    }
}
