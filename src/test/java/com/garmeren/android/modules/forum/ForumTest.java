/*
 * postTopic drives ForumFormActivity from a bare FragmentActivity host: it fills in the title and
 * content, moves to the next step, feeds each picked file back through onActivityResult, finishes
 * the form, and returns the channel's first listed chat. The tests cover three cases. The first
 * checks the posted topic's title and type, then replies from ItemActivity and sees the comment in
 * the list, from the server, and after recreation. The second checks that an uploaded video and
 * photo are served back at the PageUrl of the topic and of its first comment. The third checks
 * that a topic with eleven text comments and a newer type-48 comment still reaches "tip 1" when
 * scrolled.
 */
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
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A forum topic is posted through the form's steps; a reader comments on it from the topic's page. */
@RunWith(RobolectricTestRunner.class)
public class ForumTest {

    /** A topic posted through the form's steps, with the files attached in step two as the pickers hand them back (photos end in ".img"). */
    private static Chat postTopic(Event forum, String... files) throws Exception {
        // A plain FragmentActivity serves as host; Modules.started is then asked for the
        // ForumFormActivity that this host started.
        Activity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ForumFormActivity.doChatMsgForm(host, forum.ID, "Gardening", false);
        final ForumFormActivity form = Modules.started(host, ForumFormActivity.class);
        ((EditText) form.findViewById(R.id.title_edit_box)).setText("Tomatoes");
        ((EditText) form.findViewById(R.id.content_edit_box)).setText("When to plant them?");
        // After action_next, the wait treats the appearance of link_edit_box as the sign that step
        // two's layout is in place.
        shadowOf(form).clickMenuItem(R.id.action_next);
        Modules.until(new Callable<Boolean>() {
            public Boolean call() {
                return form.findViewById(R.id.link_edit_box) != null;
            }
        });
        for (String file : files) {
            // The ".img" suffix decides the route: photos go back with request code 2 under
            // "photos", and any other file with request code 10 under "videos". Each file is
            // delivered as its own one-element array, in the order given, so clip.mp4 and then
            // photo.img send code 10 and then code 2.
            boolean photo = file.endsWith(".img");
            form.onActivityResult(photo ? 2 : 10, Activity.RESULT_OK,
                    new Intent().putExtra(photo ? "photos" : "videos", new String[]{file}));
        }
        // action_done is expected to finish the form, and the wait ends only once isFinishing is
        // true.
        shadowOf(form).clickMenuItem(R.id.action_done);
        Modules.until(new Callable<Boolean>() {
            public Boolean call() {
                return form.isFinishing();
            }
        });
        // The test relies on the topic just posted being element 0 of the channel's listed chats.
        return Modules.listed(forum.ID).get(0);
    }

    @Test
    public void aTopicIsPostedAndACommentOnItIsShownAndKept() throws Exception {
        Modules.signUp("Fo");
        final Chat topic = postTopic(Modules.channel("title", "Gardening"));
        assertEquals("Tomatoes", topic.Title);
        // The form is expected to post with Type 29, the same type commentsPageOnPastAnExtraImage
        // passes to Modules.post.
        assertEquals(29, topic.Type.intValue());

        // A second sign-up before the reader's steps, so the reply is sent after the author's
        // session.
        Modules.signUp("Re");
        final ActivityController<ItemActivity> page = Robolectric.buildActivity(ItemActivity.class,
                new Intent().putExtra("chatId", topic.ID)).setup();
        final ItemActivity item = page.get();
        Modules.until(new Callable<Boolean>() {
            public Boolean call() {
                RecyclerView list = (RecyclerView) item.findViewById(R.id.list_view);
                // the topic's page is shown once its head and its list's foot are in
                return item.findViewById(R.id.reply_button) != null && list != null
                        && list.getAdapter() != null && list.getAdapter().getItemCount() >= 2;
            }
        });
        final RecyclerView list = (RecyclerView) item.findViewById(R.id.list_view);
        // The row count is recorded before replying, so the wait below can require exactly one new
        // row.
        final int rows = list.getAdapter().getItemCount();
        item.findViewById(R.id.reply_button).performClick();
        final ReplyChatActivity reply = Modules.started(item, ReplyChatActivity.class);
        ((EditText) reply.findViewById(R.id.text_box)).setText("In May");
        reply.findViewById(R.id.send_btn).performClick();
        Modules.until(new Callable<Boolean>() {
            public Boolean call() {
                // Both conditions must hold together: the reply screen has finished and the list
                // on the topic page has grown by one.
                return reply.isFinishing() && list.getAdapter().getItemCount() == rows + 1;
            }
        });
        List<Comment> comments = new ArrayList<>();
        // Modules.fetch fills the given list, and element 0 is expected to hold the new comment.
        Modules.fetch(topic.ID, comments);
        assertEquals("In May", comments.get(0).Message);

        // turned, the page comes back with the topic and its comment
        page.recreate();
        Modules.until(new Callable<Boolean>() {
            public Boolean call() {
                // page.get() is read on every check, so this finds the recreated activity's list,
                // while the outer final list still points at the old activity's view.
                RecyclerView list = (RecyclerView) page.get().findViewById(R.id.list_view);
                return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == rows + 1;
            }
        });
    }

    @Test
    public void aTopicWithAVideoAndAPhotoLinksToTheUploadedVideoAndPhoto() throws Exception {
        Modules.signUp("Fo");
        File clip = File.createTempFile("clip", ".mp4");
        // Each file holds a single word, so the first Scanner.next below reads all of its content.
        Files.write(clip.toPath(), "frames".getBytes("UTF-8"));
        File photo = File.createTempFile("photo", ".img");
        Files.write(photo.toPath(), "pixels".getBytes("UTF-8"));
        Chat topic = postTopic(Modules.channel("title", "Gardening"), clip.getPath(), photo.getPath());
        // Reads the topic's PageUrl over a URL stream and compares its first token with the video
        // file's content.
        assertEquals("frames", new Scanner(new URL(topic.PageUrl).openStream()).next());
        // the photo after the video is posted as the topic's extra image
        List<Comment> comments = new ArrayList<>();
        Modules.fetch(topic.ID, comments);
        assertEquals("pixels", new Scanner(new URL(comments.get(0).PageUrl).openStream()).next());
    }

    /**
     * Sends one comment of the given type to the topic, addressed by its FollowingID and ID with
     * the constant 6, and blocks until the callback counts the latch down.
     */
    private static void comment(Chat topic, int type, String text) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("message", text));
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
        // Eleven text comments of type 1, "tip 1" through "tip 11", are posted oldest first before
        // the type-48 one.
        for (int i = 1; i <= 11; i++) {
            comment(topic, 1, "tip " + i);
        }
        // the newest comment is an extra image of the topic, not shown as a comment
        comment(topic, 48, "http://example.test/more.jpg");
        final ItemActivity item = Robolectric.buildActivity(ItemActivity.class,
                new Intent().putExtra("chatId", topic.ID)).setup().get();
        Modules.until(new Callable<Boolean>() {
            public Boolean call() {
                // the topic's page is built once the topic has come in
                RecyclerView list = (RecyclerView) item.findViewById(R.id.list_view);
                // Returns false while the list is not yet inflated, so the check is simply tried
                // again.
                if (list == null) {
                    return false;
                }
                // Each check scrolls a further 2000 px, so repeated checks walk down the list
                // until "tip 1", the oldest comment, appears.
                list.scrollBy(0, 2000);
                return Modules.shows(item, "tip 1");
            }
        });
    }
}
