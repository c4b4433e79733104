/*
 * One Robolectric test against TestServer. It signs up a fresh account, posts a chat to the home
 * channel whose title holds reserved and non-ASCII characters, then searches for that title and
 * expects exactly that post back. Each step waits on its own CountDownLatch through
 * TestServer.await before the next begins, because later calls rely on the account and the post
 * made before them.
 */
package com.garmeren.android.httpproxy;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.TestServer;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.LoginCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;

/** A request's parameters go out encoded and signed: the server takes them, and reads them back whole. */
@RunWith(RobolectricTestRunner.class)
public class RequestTest {

    @Test
    public void aSearchWithReservedCharactersIsSignedAndFindsItsPost() throws Exception {
        TestServer.start();
        final CountDownLatch signedUp = new CountDownLatch(1);
        // The nanoTime suffix gives a new address on each run, so sign-up never meets an account
        // that already exists.
        UserProxy.getInstance().regitster("rita" + System.nanoTime() + "@example.test", "secret1", "Rita", "Lee",
                "rita", "0", null, null, new LoginCallback() {
                    @Override
                    public void callback(User u, String firstname, String lastname, String hosturl) {
                        signedUp.countDown();
                    }
                });
        TestServer.await(signedUp);

        final CountDownLatch posted = new CountDownLatch(1);
        final Chat[] chat = new Chat[1];
        List<NameValue> params = NameValue.list();
        // In form encoding, & and = separate parameters and + stands for a space, while é and €
        // are non-ASCII; the title comes back intact only if encoding and signing handle each of
        // them.
        params.add(new NameValue("title", "Tea & café = 2€ + more"));
        ChatProxy.getInstance().chatApi(AppConfiguration.get().homeId, null, params, new ChatCallback() {
            @Override
            public void callback(Chat c) {
                chat[0] = c;
                posted.countDown();
            }
        });
        TestServer.await(posted);

        final CountDownLatch found = new CountDownLatch(1);
        CommandCallback search = new CommandCallback() {
            @Override
            public void callback() {
                found.countDown();
            }
        };
        // The query begins with a colon and differs from the title only in the case of its first
        // letter; the test expects it to find exactly the post made above.
        EventProxy.getInstance().command(AppConfiguration.get().homeId, ":tea & café = 2€ + more", null, null, true, search);
        TestServer.await(found);

        // search.error is the assertion message, so a failed search reports its error text; ret 1
        // is the expected result code.
        assertEquals(search.error, 1, search.ret);
        assertEquals(1, search.chats.size());
        assertEquals(chat[0].ID, search.chats.get(0).ID);
    }
}
