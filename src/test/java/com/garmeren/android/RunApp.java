/*
 * Launches the app under Robolectric against the replacement server and reports its first screen.
 * signIn registers and stores a demo account and its profile id. run then builds MainActivity,
 * pumps the main looper and draws the window until a shown RecyclerView has rows, the activity
 * finishes, or the loop runs out. Last, it walks the view tree twice: texts gathers the visible
 * text, and tree prints each visible view with its resource name, on-screen rectangle and text.
 * Both walks skip an invisible view together with its whole subtree.
 */
package com.garmeren.android;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.httpproxy.callback.LoginCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app: the replacement web server on loopback, a signed-in demo account (made there the
 * way the sign-up screen makes it), then the launcher MainActivity in Robolectric; prints what its
 * first screen shows: the visible texts and the view tree.
 * Run: mvn -B -q test -Dtest=RunApp   (not one of the tests: its name is not *Test)
 * A flavour: -Dappname=livecupid (the APP the manifest's "appname" gives) and -DhomeStyle=202 (the
 * replacement server's launch configuration).
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        // The appname property replaces APP when it is given; otherwise APP keeps its current
        // value.
        AppConfiguration.get().APP = System.getProperty("appname", AppConfiguration.get().APP);
        // Points CONFIG_URL at the server and loads the launch configuration before any account or
        // screen exists.
        TestServer.start();
        signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = main.getWindow().getDecorView();
        // A 480x800 bitmap gives the window something to draw into, so each pass runs the views'
        // draw code as a shown screen would.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        // Until the timeline has rows (or 20 s): the launch configuration and the lists load on
        // their own threads.
        for (int i = 0; i < 400 && !main.isFinishing() && !hasRows(root); i++) {
            // Each pass moves the main looper's clock 50 ms ahead, then sleeps 50 ms of wall time
            // so background loads can answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            root.draw(canvas);
            Thread.sleep(50);
        }
        // A final half second of looper time lets posted updates settle before the screen is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        root.draw(canvas);
        StringBuilder out = new StringBuilder("\n== First screen: " + main.getClass().getSimpleName() + "\n");
        // peek leaves the started intent queued, so it can be read twice here without being used
        // up.
        if (main.isFinishing() && shadowOf(main).peekNextStartedActivity() != null) {
            out.append("(it closed and opened ").append(shadowOf(main).peekNextStartedActivity().getComponent().getClassName()).append(")\n");
        }
        out.append("-- Visible texts:\n");
        texts(root, out);
        out.append("-- View tree:\n");
        tree(root, main.getResources(), "", out);
        System.out.println(out);
    }

    private static void signIn() throws Exception {
        final AtomicReference<User> user = new AtomicReference<>();
        final CountDownLatch made = new CountDownLatch(1);
        UserProxy.getInstance().regitster("demo" + System.currentTimeMillis() + "@example.test", "demo1234",
                "Demo", "User", null, null, null, null, new LoginCallback() {
                    @Override
                    public void callback(User u, String f, String l, String h) {
                        user.set(u);
                        made.countDown();
                    }
                });
        TestServer.await(made);
        // Saved locally before ACCOUNT_ID points at it.
        user.get().save();
        AppConfiguration.get().ACCOUNT_ID = user.get().ID;
        final CountDownLatch profile = new CountDownLatch(1);
        // Fetches the new account's profile and keeps its event id as PROFILE_ID.
        UserProxy.getInstance().getProfile(user.get().ID, true, new EventCallback() {
            @Override
            public void callback(Event ev) {
                AppConfiguration.get().PROFILE_ID = ev.ID;
                profile.countDown();
            }
        });
        TestServer.await(profile);
        // Persists ACCOUNT_ID and PROFILE_ID before MainActivity is built.
        AppConfiguration.save();
    }

    private static boolean hasRows(View v) {
        // Searches depth-first; the first shown RecyclerView with at least one child ends the
        // search.
        if (v instanceof RecyclerView && v.isShown() && ((RecyclerView) v).getChildCount() > 0) {
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (hasRows(((ViewGroup) v).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    private static boolean visible(View v) {
        // getGlobalVisibleRect returns false when no part of the view is on screen, so a view
        // flagged VISIBLE but clipped away also counts as hidden.
        return v.getVisibility() == View.VISIBLE && v.getGlobalVisibleRect(new Rect());
    }

    private static void texts(View v, StringBuilder out) {
        // A hidden view ends the walk for its whole subtree, even where its children are VISIBLE
        // themselves.
        if (!visible(v)) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append("  ").append(((TextView) v).getText()).append('\n');
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private static void tree(View v, Resources res, String indent, StringBuilder out) {
        if (!visible(v)) {
            return;
        }
        Rect r = new Rect();
        v.getGlobalVisibleRect(r);
        out.append(indent).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try {
                // Prints the id's resource entry name; an id that is not a resource throws
                // NotFoundException and is printed as a number instead.
                out.append(" #").append(res.getResourceEntryName(v.getId()));
            } catch (Resources.NotFoundException e) {
                out.append(" #").append(v.getId());
            }
        }
        // The global rectangle is written as left,top widthxheight, for example [0,75 480x725].
        out.append(" [").append(r.left).append(',').append(r.top).append(' ').append(r.width()).append('x')
                .append(r.height()).append(']');
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(" \"").append(((TextView) v).getText()).append('"');
        }
        out.append('\n');
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            tree(((ViewGroup) v).getChildAt(i), res, indent + "  ", out);
        }
    }
}
