package com.garmeren.android.modules.forum;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.garmeren.android.R;
import com.garmeren.android.TestServer;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.activities.ReplyChatActivity;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.modules.Modules;
import com.garmeren.module.forum.ForumFormActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A forum topic is posted through the form's steps; a reader comments on it from the topic's page. */
@RunWith(RobolectricTestRunner.class)
public class ForumTest {

    @Test
    public void aTopicIsPostedAndACommentOnItIsShownAndKept() throws Exception {
        Modules.signUp("Fo");
        Event forum = Modules.channel("title", "Gardening");
        Activity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ForumFormActivity.doChatMsgForm(host, forum.ID, "Gardening", false);
        // The form is started from a bare host activity and is picked up as the activity that host
        // started.
        final ForumFormActivity form = Modules.started(host, ForumFormActivity.class);
        ((EditText) form.findViewById(R.id.title_edit_box)).setText("Tomatoes");
        ((EditText) form.findViewById(R.id.content_edit_box)).setText("When to plant them?");
        // action_next moves the form to its next step. The link box exists only there, so waiting
        // for it proves the step changed before done is pressed.
        shadowOf(form).clickMenuItem(R.id.action_next);
        Modules.until(new Callable<Boolean>() {
            public Boolean call() {
                return form.findViewById(R.id.link_edit_box) != null;
            }
        });
        shadowOf(form).clickMenuItem(R.id.action_done);
        Modules.until(new Callable<Boolean>() {
            public Boolean call() {
                return form.isFinishing();
            }
        });
        // The channel is new, so the first listed chat is the topic just posted.
        final Chat topic = Modules.listed(forum.ID).get(0);
        assertEquals("Tomatoes", topic.Title);
        // The form posts the same type, 29, that the second test posts directly.
        assertEquals(29, topic.Type.intValue());

        Modules.signUp("Re");
        final ItemActivity item = Robolectric.buildActivity(ItemActivity.class,
                new Intent().putExtra("chatId", topic.ID)).setup().get();
        Modules.until(new Callable<Boolean>() {
            public Boolean call() {
                RecyclerView list = (RecyclerView) item.findViewById(R.id.list_view);
                // the topic's page is shown once its head and its list's foot are in
                return item.findViewById(R.id.reply_button) != null && list != null
                        && list.getAdapter() != null && list.getAdapter().getItemCount() >= 2;
            }
        });
        final RecyclerView list = (RecyclerView) item.findViewById(R.id.list_view);
        // Rows are counted before replying. The wait then needs exactly one more row, so a doubled
        // or lost row fails.
        final int rows = list.getAdapter().getItemCount();
        item.findViewById(R.id.reply_button).performClick();
        final ReplyChatActivity reply = Modules.started(item, ReplyChatActivity.class);
        ((EditText) reply.findViewById(R.id.text_box)).setText("In May");
        reply.findViewById(R.id.send_btn).performClick();
        Modules.until(new Callable<Boolean>() {
            public Boolean call() {
                return reply.isFinishing() && list.getAdapter().getItemCount() == rows + 1;
            }
        });
        List<Comment> comments = new ArrayList<>();
        Modules.fetch(topic.ID, comments);
        // Fetched back from the server, so the comment was kept and not only drawn.
        assertEquals("In May", comments.get(0).Message);
    }

    private static void comment(Chat topic, int type, String text) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("message", text));
        // The comment goes to the topic's FollowingID and ID, with the caller's type.
        CommentProxy.getInstance().sendComment(topic.FollowingID, topic.ID, 6, type, params, new CommentCallback() {
            @Override
            public void callback(Comment comment) {
                done.countDown();
            }
        });
        TestServer.await(done);
    }

    @Test
    public void commentsPageOnPastAnExtraImage() throws Exception {
        Modules.signUp("Fo");
        Chat topic = Modules.post(Modules.channel("title", "Gardening").ID, "title", "Tomatoes", "type", 29);
        // Eleven plain comments first, so "tip 1" is the oldest. It is reached only by paging on
        // past the newest entry, an extra image that is not shown as a comment.
        for (int i = 1; i <= 11; i++) {
            comment(topic, 1, "tip " + i);
        }
        // the newest comment is an extra image of the topic, not shown as a comment
        comment(topic, 48, "http://example.test/more.jpg");
        final ItemActivity item = Robolectric.buildActivity(ItemActivity.class,
                new Intent().putExtra("chatId", topic.ID)).setup().get();
        final RecyclerView list = (RecyclerView) item.findViewById(R.id.list_view);
        Modules.until(new Callable<Boolean>() {
            public Boolean call() {
                // Every check scrolls a further 2000 px, so repeated checks drive the list down
                // until the oldest tip is in view.
                list.scrollBy(0, 2000);
                return Modules.shows(item, "tip 1");
            }
        });
    }
}
