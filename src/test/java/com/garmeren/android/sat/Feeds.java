/*
 * Helpers shared by the SAT, poll and bot tests. point starts TestServer and rewrites the app's
 * manifest metadata so the outside addresses lead to it, and signedIn also adds a fresh account.
 * items fetches a channel's list through EventProxy and blocks until its callback arrives.
 */
package com.garmeren.android.sat;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.garmeren.android.TestServer;
import com.garmeren.android.modules.Modules;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.User;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the SAT, poll and bot tests share: the replacement server with the manifest's outside
 * addresses (SAT_URL, SAT_STATS_URL, TRANSLATE_URL, YOUTUBE_SEARCH_URL) pointed at it, a signed-in account, posting.
 */
public final class Feeds {

    /** Starts the server and points the outside addresses at it. */
    public static void point() {
        String host = "http://" + TestServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric's mutable package info is what the app reads its metadata from, so point
        // must run before any code reads these keys.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.applicationInfo.metaData.putString("SAT_URL", host + "/sat/qotd.json");
        info.applicationInfo.metaData.putString("SAT_STATS_URL", host + "/sat/stats/items/");
        info.applicationInfo.metaData.putString("TRANSLATE_URL", host + "/translate/v2");
        info.applicationInfo.metaData.putString("YOUTUBE_SEARCH_URL", host + "/youtube/v3/search");
    }

    /** point(), and a new account signed in. */
    public static User signedIn() throws Exception {
        point();
        return Modules.signUp("Sam");
    }

    /** Runs the main looper until the condition holds (about 15 s at most). */
    public static void until(Callable<Boolean> condition) throws Exception {
        Modules.until(condition);
    }

    /** The items of a channel, as the app lists them. */
    public static List<Chat> items(Long eventId) throws Exception {
        final AtomicReference<List<Chat>> found = new AtomicReference<>();
        final CountDownLatch done = new CountDownLatch(1);
        // The callback stores the chats it was given and releases the latch; TestServer.await
        // waits on that latch, so the list is read only after the callback.
        EventProxy.getInstance().command(eventId, ":", null, null, true, new CommandCallback() {
            @Override
            public void callback() {
                found.set(chats);
                done.countDown();
            }
        });
        TestServer.await(done);
        return found.get();
    }

    /**
     * Only static helpers, so no instances.
     */
    private Feeds() {
    }
}
