/*
 * Tests ItemActivity as a second user sees another user's post. setUp signs Ann up, posts a chat
 * with two comments, switches to Bob and opens the item through goActivity from a host activity.
 * It then waits until the first comment shows and leaves chat and activity for each test to use.
 * The shows and shown helpers read every text from the window or from the list through texts, and
 * send types into the comment box and fires the send editor action.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import com.garmeren.android.R;
import com.garmeren.android.TestServer;
import com.garmeren.android.model.Chat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static com.garmeren.android.activities.ItemTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The item screen a timeline tile opens: content, comments, sending, deleting and liking. */
@RunWith(RobolectricTestRunner.class)
public class ItemActivityTest {
    private Chat chat;
    private ItemActivity activity;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        signUp("Ann");
        chat = postChat("Sunset", "Over the bay", "");
        comment(chat, "First!");
        comment(chat, "Second");
        // Both comments are Ann's; Bob, signed up last, is the user the screen acts for.
        signUp("Bob");
        // what a timeline tile does on a tap
        Activity timeline = host();
        ItemActivity.goActivity(timeline, chat.FollowingID, chat.ID);
        // started returns the ItemActivity that goActivity launched from the host.
        activity = started(timeline, ItemActivity.class);
        // The oldest comment showing means that the item and its comments have loaded.
        waitUntil(shows("First!"));
    }

    /**
     * Returns a poll for waitUntil that reads the whole window, so texts outside the list count
     * too.
     */
    private Callable<Boolean> shows(final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(activity.getWindow().getDecorView()).contains(text);
            }
        };
    }

    private List<String> shown() {
        return texts(activity.findViewById(R.id.list_view));
    }

    private void send(String text) {
        EditText box = (EditText) activity.findViewById(R.id.comment_edit_box);
        box.setText(text);
        // Sends through the keyboard's send action, as the box handles IME_ACTION_SEND.
        box.onEditorAction(EditorInfo.IME_ACTION_SEND);
    }

    @Test
    public void showsTheItemAndItsCommentsNewestFirst() {
        List<String> shown = shown();
        assertTrue(shown.containsAll(Arrays.asList("Sunset", "Over the bay")));
        // Newest first: Second, posted later, comes before First!.
        assertTrue(shown.indexOf("Second") < shown.indexOf("First!"));
    }

    @Test
    public void aSentCommentIsListedAndStored() throws Exception {
        send("Lovely colours");
        waitUntil(shows("Lovely colours"));
        assertTrue(serverComments(chat).contains("Lovely colours"));
    }

    @Test
    public void anEmptyCommentIsNotSent() throws Exception {
        send("");
        // Waiting for First! only lets the screen settle; the server must still hold just the two
        // comments from setUp.
        waitUntil(shows("First!"));
        assertEquals(2, serverComments(chat).size());
    }

    @Test
    public void oneOwnCommentIsDeletedOnALongPress() throws Exception {
        send("Oops");
        waitUntil(shows("Oops"));
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.list_view);
        // Long-presses every row that shows Oops; it was sent once, so one row is expected.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains("Oops")) {
                list.getChildAt(i).performLongClick();
            }
        }
        // The long press opens a confirm dialog, and its positive button deletes the comment.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !shown().contains("Oops");
            }
        });
        assertFalse(serverComments(chat).contains("Oops"));
    }

    @Test
    public void aLikeRaisesTheItemsLikeCount() throws Exception {
        // The item starts with no votes.
        assertEquals(0, fetchChat(chat.ID).VoteNumber.intValue());
        ImageView like = (ImageView) activity.findViewById(R.id.action_like_btn);
        like.performClick();
        waitUntil(shows("Like it."));
        // A liked button is tinted red with SRC_ATOP.
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP), like.getColorFilter());
        Chat after = fetchChat(chat.ID);
        assertEquals(1, after.VoteNumber.intValue());
        // Both VoteNumber and m_Like read 1 after the single like.
        assertEquals(1, after.m_Like.intValue());
    }
}
