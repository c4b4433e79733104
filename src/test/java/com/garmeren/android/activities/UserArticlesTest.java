/*
 * Two titled chats are posted to the profile of a signed-in user, and each post blocks on its own
 * latch until the chat callback fires. AccountActivity is then opened on its USER_ARTICLES screen
 * for that user, and the test waits until the list view holds exactly two child views, both before
 * and after the activity is recreated.
 */
package com.garmeren.android.activities;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.garmeren.android.R;
import com.garmeren.android.TestServer;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/** A user's articles: the posts in the user's profile. */
@RunWith(RobolectricTestRunner.class)
public class UserArticlesTest {

    @Test
    public void aUsersArticlesAreListed() throws Exception {
        User me = Accounts.signedIn("Ida", "Fox");
        // The posts are made under the profile's ID, while the activity is later given the user's
        // own ID through the ACCOUNT_ID extra.
        Long profileId = Accounts.profile(me.ID).ID;
        for (String title : new String[]{"On owls", "On larks"}) {
            // A new one-count latch is made for each title, so the second post is sent only after
            // the first one's callback has counted down.
            final CountDownLatch done = new CountDownLatch(1);
            List<NameValue> params = NameValue.list();
            params.add(new NameValue("title", title));
            ChatProxy.getInstance().chatApi(profileId, null, params, new ChatCallback() {
                @Override
                public void callback(Chat chat, List<Comment> comments) {
                    done.countDown();
                }
            });
            TestServer.await(done);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountActivity.class)
                .putExtra("SCREEN", AccountActivity.USER_ARTICLES).putExtra("ACCOUNT_ID", me.ID);
        final ActivityController<AccountActivity> articles = Robolectric.buildActivity(AccountActivity.class, intent).setup();
        Callable<Boolean> listed = new Callable<Boolean>() {
            public Boolean call() {
                RecyclerView list = (RecyclerView) articles.get().findViewById(R.id.list_view);
                // getChildCount counts the RecyclerView's attached child views, not its adapter
                // items, so the check passes only once both rows are laid out as views.
                return list != null && list.getChildCount() == 2;
            }
        };
        Accounts.until(listed);
        // a rotation: the screen the system makes again lists them too
        articles.recreate();
        // The Callable calls articles.get() each time it runs, so after recreate it looks up the
        // list in the new activity instance rather than the destroyed one.
        Accounts.until(listed);
    }
}
