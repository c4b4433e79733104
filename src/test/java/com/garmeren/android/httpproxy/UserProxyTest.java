package com.garmeren.android.httpproxy;

import com.garmeren.android.TestServer;
import com.garmeren.android.httpproxy.callback.LoginCallback;
import com.garmeren.android.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** Accounts through the app's UserProxy against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class UserProxyTest {

    static class Result extends LoginCallback {
        final CountDownLatch done = new CountDownLatch(1);
        User user;

        @Override
        public void callback(User user, String firstname, String lastname, String hosturl) {
            this.user = user;
            done.countDown();
        }
    }

    @Before
    public void setUp() {
        TestServer.start();
    }

    private Result signIn(String email, String password) throws InterruptedException {
        Result result = new Result();
        UserProxy.getInstance().login(email, password, null, null, null, null, null, result);
        TestServer.await(result.done);
        return result;
    }

    @Test
    public void signUpThenSignInWithTheRightPasswordOnly() throws Exception {
        String email = "ann" + System.nanoTime() + "@example.test";
        Result signUp = new Result();
        UserProxy.getInstance().regitster(email, "secret1", "Ann", "Lee", "ann", "0", null, null, signUp);
        TestServer.await(signUp.done);
        assertEquals(1, signUp.ret);
        assertNotNull(signUp.user);

        Result right = signIn(email, "secret1");
        assertEquals(1, right.ret);
        assertEquals(signUp.user.ID, right.user.ID);

        Result wrong = signIn(email, "wrong");
        assertNotEquals(1, wrong.ret);
        assertNull(wrong.user);
    }
}
