/*
 * Static helpers for the item tests. The network helpers each start a proxy call whose callback
 * puts the result into a one-element array and counts down a latch, then block in
 * TestServer.await, so the result is read only after the callback has run. signUp also writes the
 * new account's ID into the shared AppConfiguration. The screen helpers work under Robolectric:
 * host gives a plain activity, started builds whatever activity that host last started, waitUntil
 * turns the main looper until a condition holds, and texts gathers the visible text of a view
 * tree.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.TestServer;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.httpproxy.callback.LoginCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.User;
import com.garmeren.android.modules.Modules;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Accounts, items and comments made on the replacement server, and waiting on the screens. */
final class ItemTestSupport {

    static void signUp(String name) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        final User[] user = new User[1];
        // System.nanoTime in the address makes every run register a new address, so a repeated run
        // never collides with an account already on the server.
        UserProxy.getInstance().regitster(name + System.nanoTime() + "@example.test", "secret1", name, "Lee",
                name, "0", null, null, new LoginCallback() {
                    @Override
                    public void callback(User u, String firstname, String lastname, String hosturl) {
                        // The result goes into an array slot because an anonymous class can
                        // capture only effectively final locals.
                        user[0] = u;
                        done.countDown();
                    }
                });
        TestServer.await(done);
        // If the callback hands back a null user, this line throws NullPointerException, so the
        // test fails here rather than later.
        AppConfiguration.get().ACCOUNT_ID = user[0].ID;
    }

    static Chat postChat(String title, String message, String fileUrl) throws InterruptedException {
        // The fields go to Modules.post as name and value pairs (title, message, fileurl) against
        // the configured home item.
        return Modules.post(AppConfiguration.get().homeId, "title", title, "message", message, "fileurl", fileUrl);
    }

    static Chat fetchChat(Long id) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        final Chat[] chat = new Chat[1];
        ChatProxy.getInstance().getChat(id, true, new ChatCallback() {
            @Override
            public void callback(Chat c) {
                chat[0] = c;
                done.countDown();
            }
        });
        TestServer.await(done);
        return chat[0];
    }

    static void comment(Chat chat, String text) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("message", text));
        // The comment is addressed by the item's FollowingID and ID. The callback ignores the
        // returned comment, because only completion matters here.
        CommentProxy.getInstance().sendComment(chat.FollowingID, chat.ID, 6, 1, params, new CommentCallback() {
            @Override
            public void callback(Comment comment) {
                done.countDown();
            }
        });
        TestServer.await(done);
    }

    /** The messages of the item's comments as the server lists them. */
    static List<String> serverComments(Chat chat) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        final List<String> messages = new ArrayList<>();
        // This call passes the same 6, in the same position, as comment does when it sends. The
        // callback copies only each message, in the order the server returns them.
        CommentProxy.getInstance().getList(chat.FollowingID, chat.ID, 6, null, true, null, null, new CommentListCallback() {
            @Override
            public void callback(List<Comment> comments) {
                for (Comment c : comments) {
                    messages.add(c.Message);
                }
                done.countDown();
            }
        });
        TestServer.await(done);
        return messages;
    }

    /** A screen to start others from (the callers start them from theirs). */
    static Activity host() {
        return Robolectric.setupActivity(Activity.class);
    }

    /** Builds the activity the host's last startActivity call asked for. */
    static <T extends Activity> T started(Activity host, Class<T> type) {
        Intent intent = shadowOf(host).getNextStartedActivity();
        // The assertion fails when nothing was started or when a different class was started.
        // getNextStartedActivity also takes the intent off the host's queue, so a second call sees
        // the next start.
        assertTrue("not started: " + type, intent != null && intent.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main looper until the condition holds (network replies arrive on other threads). */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        Accounts.until(condition);
    }

    /** Every text shown under the view, in layout order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // A TextView subclass such as a Button or EditText counts as text, and a hidden one is
        // skipped. A ViewGroup's own visibility is not checked, so visible children of a hidden
        // group are still collected.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.addAll(texts(group.getChildAt(i)));
            }
        }
        return out;
    }

    /**
     * The private constructor stops instances, since every member is static.
     */
    private ItemTestSupport() {
    }
}
