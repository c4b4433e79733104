package com.garmeren.android.modules;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.TestServer;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.httpproxy.callback.LoginCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the module tests share: accounts, channels, posts, waiting for the app. */
public final class Modules {

    /** A new account on the replacement server, made this device's user (no profile id). */
    public static User signUp(String name) throws Exception {
        // Unlike Members.signUp, this sets no PROFILE_ID, and every account made here has the last
        // name "Doe".
        TestServer.start();
        final AtomicReference<User> user = new AtomicReference<>();
        final CountDownLatch done = new CountDownLatch(1);
        UserProxy.getInstance().regitster(name.toLowerCase() + System.nanoTime() + "@example.test", "secret12",
                name, "Doe", null, null, null, null, new LoginCallback() {
                    @Override
                    public void callback(User u, String f, String l, String h) {
                        user.set(u);
                        done.countDown();
                    }
                });
        TestServer.await(done);
        user.get().save();
        AppConfiguration.get().ACCOUNT_ID = user.get().ID;
        // The GID as sign-up left it is remembered per account, so that actAs can restore it.
        gids.put(user.get().ID, AppConfiguration.get().GID);
        return user.get();
    }

    private static final Map<Long, Integer> gids = new HashMap<>();

    /** Makes an account signed up earlier this device's user again. */
    public static void actAs(User user) {
        AppConfiguration.get().ACCOUNT_ID = user.ID;
        // The user must have been signed up through this class, or gids holds no GID for it.
        AppConfiguration.get().GID = gids.get(user.ID);
    }

    /**
     * "names" alternate names and values; an odd count throws at names[i + 1], and a name that
     * isn't a String throws at the cast.
     */
    private static List<NameValue> params(Object... names) {
        List<NameValue> params = NameValue.list();
        for (int i = 0; i < names.length; i += 2) {
            params.add(new NameValue((String) names[i], names[i + 1]));
        }
        return params;
    }

    /** A channel made by the signed-in user; "names" are alternating parameter names and values. */
    public static Event channel(Object... names) throws Exception {
        final AtomicReference<Event> event = new AtomicReference<>();
        final CountDownLatch done = new CountDownLatch(1);
        // A null id makes a new event; the CupidDeck test passes an id to change an existing one.
        EventProxy.getInstance().eventApi(null, params(names), new EventCallback() {
            @Override
            public void callback(Event ev) {
                event.set(ev);
                done.countDown();
            }
        });
        TestServer.await(done);
        return event.get();
    }

    /** A chat posted to channel "in" by the signed-in user. */
    public static Chat post(Long in, Object... names) throws InterruptedException {
        // Posting passes a channel and no chat id; fetch passes a chat id and no channel.
        return chat(in, null, params(names), null);
    }

    /** A chat fresh from the server; its comments are added to "comments" unless null. */
    public static Chat fetch(Long id, List<Comment> comments) throws Exception {
        return chat(null, id, NameValue.list(), comments);
    }

    /** A chat posted to "in" (or, with an id, changed or fetched); its comments go to "into" unless null. */
    public static Chat chat(Long in, Long id, List<NameValue> params, final List<Comment> into) throws InterruptedException {
        // The callback runs on another thread; the reference and the latch carry its result to the
        // waiting test.
        final AtomicReference<Chat> chat = new AtomicReference<>();
        final CountDownLatch done = new CountDownLatch(1);
        ChatProxy.getInstance().chatApi(in, id, params, new ChatCallback() {
            @Override
            public void callback(Chat c, List<Comment> comments) {
                chat.set(c);
                if (into != null) {
                    into.addAll(comments);
                }
                done.countDown();
            }
        });
        TestServer.await(done);
        return chat.get();
    }

    /** What channel id lists now, fresh from the server. */
    public static List<Chat> listed(Long id) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        CommandCallback result = new CommandCallback() {
            @Override
            public void callback() {
                done.countDown();
            }
        };
        // ":" alone lists the channel; the chats are read from the callback only after the latch
        // opens.
        EventProxy.getInstance().command(id, ":", null, null, true, result);
        TestServer.await(done);
        return result.chats;
    }

    /** The activity the caller started last, created. */
    public static <T extends Activity> T started(Activity caller, Class<T> type) {
        // Takes that intent off the started queue, so a second call looks at the activity started
        // after it.
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertTrue(intent != null && type.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Whether the activity's window shows the text (a snackbar's, a label's; not a box's). */
    public static boolean shows(Activity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    private static boolean shows(View v, String text) {
        // EditText is a TextView too; it is excluded so that text typed into a box never counts as
        // shown.
        if (v instanceof TextView && !(v instanceof EditText) && text.equals(((TextView) v).getText().toString())) {
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Idles the main looper, running the uploads asked for, until the condition holds. */
    public static void until(Callable<Boolean> condition) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // At most 300 rounds with a 50 ms sleep each, about 15 seconds, before one last check that
        // fails with a message.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            // Started services are only recorded, not run; TransferService is created and started
            // by hand so that uploads happen, and any other service is taken off the queue without
            // running.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (TransferService.class.getName().equals(started.getComponent().getClassName())) {
                    // Flags 0, start id 1.
                    Robolectric.buildService(TransferService.class, started).create().startCommand(0, 1);
                }
            }
            if (condition.call()) {
                return;
            }
            // Server replies come from other threads; the sleep gives them time before the main
            // looper is idled again.
            Thread.sleep(50);
        }
        assertTrue("condition not reached in time", condition.call());
    }

    private Modules() {
    }
}
