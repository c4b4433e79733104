/*
 * Robolectric tests of the post form. Each test signs up, builds a bare Activity as host and
 * starts the form through a static launcher. openForm takes the intent the host or picker started,
 * checks that it targets ChatFormActivity and builds the form from it. submit presses done and
 * waits for the form to finish. listed then reads the posts channel from the server and finds the
 * new post by title, or by page URL when the title is null. A refused post shows a toast and
 * leaves the form open instead of finishing.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.model.Chat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Posting to the posts channel through the post form, as the create-content sheet opens it. */
@RunWith(RobolectricTestRunner.class)
public class PostFormTest {
    private Activity host;

    @Before
    public void setUp() throws Exception {
        Posting.signUp();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Takes the next started intent from the given activity, so each call sees the one most
     * recently started.
     */
    private ChatFormActivity openForm(Activity from) {
        Intent form = shadowOf(from).getNextStartedActivity();
        assertEquals(ChatFormActivity.class.getName(), form.getComponent().getClassName());
        return Robolectric.buildActivity(ChatFormActivity.class, form).setup().get();
    }

    private void submit(final ChatFormActivity form) throws Exception {
        shadowOf(form).clickMenuItem(R.id.action_done);
        Posting.until(new Callable<Boolean>() {
            public Boolean call() {
                return form.isFinishing();
            }
        });
    }

    private Chat listed(String title, String pageUrl) throws Exception {
        for (Chat c : Posting.list(AppConfiguration.get().postId).chats) {
            // A null title means matching on PageUrl; the first match is returned, and null if
            // nothing matches.
            if (title != null ? title.equals(c.Title) : pageUrl.equals(c.PageUrl)) {
                return c;
            }
        }
        return null;
    }

    @Test
    public void aPictureIsPickedUploadedAndListedInTheChannel() throws Exception {
        // The file's content is this text, which is compared with the uploaded file below.
        File photo = Posting.photo("sunset pixels");
        PickPhotoActivity.pickPhotoForBroadcast(host, 1);
        // Posting.pick hands the photo to the picker, which in turn starts the form.
        PickPhotoActivity picker = Posting.pick(host, PickPhotoActivity.class, photo);

        ChatFormActivity form = openForm(picker);
        // The form works on a copy of the photo, not on the user's file.
        String copy = form.getIntent().getStringExtra("picture_path");
        assertTrue(copy.endsWith(".img"));
        ((EditText) form.findViewById(R.id.title_edit_box)).setText("Sunset");
        submit(form);

        Chat chat = listed("Sunset", null);
        assertNotNull(chat);
        assertEquals(AppConfiguration.get().ACCOUNT_ID, chat.AccountID);
        // The stored URL carries the account ID and the chat ID.
        assertTrue(chat.FileUrl.contains("/flash/" + AppConfiguration.get().ACCOUNT_ID + "/sc" + chat.ID + "-"));
        // The uploaded bytes are read back from the server and compared with the original content.
        assertEquals("sunset pixels", Posting.read(chat.FileUrl));
        // the uploaded copy is gone; the user's own photo stays
        assertTrue(!new File(copy).exists() && photo.exists());
    }

    @Test
    public void aLinkIsPostedAsAFileUnlessMarkedVideo() throws Exception {
        ChatFormActivity.doLinkForm(host, AppConfiguration.get().postId);
        ChatFormActivity form = openForm(host);
        ((EditText) form.findViewById(R.id.link_edit_box)).setText("http://example.test/talk.pdf");
        // Choosing the file button is what yields "#file" and the type checked below.
        form.findViewById(R.id.radioButton_file).performClick();
        submit(form);

        Chat chat = listed(null, "http://example.test/talk.pdf");
        assertNotNull(chat);
        assertEquals("#file", chat.ExtraInfo);
        assertEquals(14, (int) chat.Type);
    }

    @Test
    public void aRefusedPostLeavesTheFormOpenToTryAgain() throws Exception {
        // the server knows no such channel and refuses the post
        ChatFormActivity.doLinkForm(host, 99999L);
        ChatFormActivity form = openForm(host);
        ((EditText) form.findViewById(R.id.link_edit_box)).setText("http://example.test/talk.pdf");
        form.findViewById(R.id.radioButton_file).performClick();
        shadowOf(form).clickMenuItem(R.id.action_done);
        // A refused post does not finish the form, so the wait is on the toast instead.
        Posting.until(() -> ShadowToast.getLatestToast() != null);

        assertEquals(form.getString(R.string.tip_submit_failed), ShadowToast.getTextOfLatestToast());
        // The latest dialog has been dismissed, so the form can be used again.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(form.isFinishing());
    }
}
