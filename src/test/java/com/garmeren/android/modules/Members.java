/*
 * Signs accounts up on the test server through UserProxy and fetches each profile to keep its
 * profile id. It also records the GID in AppConfiguration just after sign-up. signIn writes these
 * back into AppConfiguration and marks the stored User as current, so a test can switch the
 * device's user. profile blocks until the server replies, until forwards to Modules.until, and
 * texts gathers shown text for assertions.
 */
package com.garmeren.android.modules;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.activeandroid.query.Update;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.TestServer;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.httpproxy.callback.LoginCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;


/** Accounts on the replacement server that a test switches between, and waiting for the app. */
public final class Members {
    final Long accountId;
    final Long profileId;
    /**
     * The AppConfiguration GID read right after this account signed up, put back by signIn.
     */
    final int gid;
    private final User user;

    private Members(User user, Long profileId, int gid) {
        this.user = user;
        this.accountId = user.ID;
        this.profileId = profileId;
        this.gid = gid;
    }

    /** A new account, made the signed-in one. */
    static Members signUp(String first) throws Exception {
        TestServer.start();
        final User[] user = new User[1];
        final CountDownLatch done = new CountDownLatch(1);
        // System.nanoTime makes each address new, so names reused across tests, such as "Bo",
        // never clash.
        UserProxy.getInstance().regitster(first + System.nanoTime() + "@example.test", "secret12", first, "Lee",
                null, null, null, null, new LoginCallback() {
                    @Override
                    public void callback(User u, String f, String l, String h) {
                        user[0] = u;
                        done.countDown();
                    }
                });
        TestServer.await(done);
        // The profile id comes from a server fetch of the new account's profile.
        Members m = new Members(user[0], profile(user[0].ID).ID, AppConfiguration.get().GID);
        // Each sign-up ends signed in, so the account signed up last is the acting user.
        m.signIn();
        return m;
    }

    /** The account's profile as the server has it now. */
    public static Event profile(Long accountId) throws Exception {
        final Event[] profile = new Event[1];
        final CountDownLatch got = new CountDownLatch(1);
        UserProxy.getInstance().getProfile(accountId, true, new EventCallback() {
            @Override
            public void callback(Event ev) {
                profile[0] = ev;
                got.countDown();
            }
        });
        TestServer.await(got);
        return profile[0];
    }

    /** Makes this account the device's signed-in one (its host user too). */
    void signIn() {
        // All stored users lose iscurrent before this one is marked, so at most one stays current.
        new Update(User.class).set("iscurrent=?", 0).execute();
        user.isCurrent = 1;
        user.save();
        AppConfiguration.get().ACCOUNT_ID = accountId;
        AppConfiguration.get().PROFILE_ID = profileId;
        AppConfiguration.get().GID = gid;
    }

    static void until(Callable<Boolean> condition) throws Exception {
        Modules.until(condition);
    }

    /** The shown texts of a view tree. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // A hidden view yields nothing, and neither do its children, so text inside hidden parts
        // is never counted.
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Depth first, with a parent's own text before its children's.
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
