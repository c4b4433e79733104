/*
 * Holds what the account tests share. newAccount registers an e-mail account on the replacement
 * server and blocks until the callback answers; signedIn also stores that account and its profile
 * id as this device's account. profile fetches an account's profile event, and until polls the
 * main looper until a condition holds.
 */
package com.garmeren.android.activities;

import android.os.Looper;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.TestServer;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.httpproxy.callback.LoginCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the account tests share: accounts on the replacement server, waiting for the app. */
final class Accounts {

    /** A new e-mail account; the last one made holds the session (GID). */
    static User newAccount(String first, String last, String password) throws Exception {
        // Makes sure the server is up and the launch configuration is loaded before the first
        // registration.
        TestServer.start();
        final AtomicReference<User> user = new AtomicReference<>();
        final CountDownLatch done = new CountDownLatch(1);
        // The lowercased first name plus nanoTime keeps each address unique.
        UserProxy.getInstance().regitster(first.toLowerCase() + System.nanoTime() + "@example.test", password,
                first, last, null, null, null, null, new LoginCallback() {
                    @Override
                    public void callback(User u, String f, String l, String h) {
                        user.set(u);
                        done.countDown();
                    }
                });
        TestServer.await(done);
        return user.get();
    }

    /** A new account made this device's signed-in one. */
    static User signedIn(String first, String last) throws Exception {
        User user = newAccount(first, last, "secret12");
        // Order: saved locally, then ACCOUNT_ID, then the profile lookup that fills PROFILE_ID.
        user.save();
        AppConfiguration.get().ACCOUNT_ID = user.ID;
        AppConfiguration.get().PROFILE_ID = profile(user.ID).ID;
        return user;
    }

    static Event profile(Long accountId) throws Exception {
        final AtomicReference<Event> profile = new AtomicReference<>();
        final CountDownLatch done = new CountDownLatch(1);
        UserProxy.getInstance().getProfile(accountId, true, new EventCallback() {
            @Override
            public void callback(Event ev) {
                profile.set(ev);
                done.countDown();
            }
        });
        TestServer.await(done);
        return profile.get();
    }

    static void until(Callable<Boolean> condition) throws Exception {
        // Up to 300 passes of idle-then-check with 50 ms sleeps, about 15 s of wall time; the
        // condition is tested once more after the loop, so the assertion reports its final value.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        assertTrue("condition not reached in time", condition.call());
    }

    private Accounts() {
    }
}
