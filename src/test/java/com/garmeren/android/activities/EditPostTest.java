/*
 * Posts an item with a title, message, type and an extrainfo passcode, edits its title and message
 * through EditChatActivity, then reloads it from the server. The checks show that the edit reaches
 * both the server copy and the local store. They also show that the passcode survives, although
 * the form edits only the title and the message.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.modules.Modules;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.model.Chat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

/** Editing one's own post from its item page. */
@RunWith(RobolectricTestRunner.class)
public class EditPostTest {

    @Test
    public void theEditedTitleAndMessageAreSavedOnTheServerAndHereKeepingTheExtraInfo() throws Exception {
        Posting.signUp();
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("title", "Frist try"));
        params.add(new NameValue("message", "hello"));
        params.add(new NameValue("type", 14));
        // Read back with getExtraInfo("passcode") at the end, so the edit must keep it.
        params.add(new NameValue("extrainfo", "#passcode=1234"));
        // Posts to the configured post channel; the returned Chat carries the new ID used below.
        Chat posted = Modules.chat(AppConfiguration.get().postId, null, params, null);
        // the item page has it in the local store, as opening it does
        Modules.chat(null, posted.ID, NameValue.list(), null);

        // EditChatActivity finds the item by the itemId extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditChatActivity.class).putExtra("itemId", posted.ID);
        final EditChatActivity edit = Robolectric.buildActivity(EditChatActivity.class, intent).setup().get();
        EditText title = (EditText) edit.findViewById(R.id.title_edit_box);
        // The form is prefilled from the stored item, typo included, before the title is
        // corrected.
        assertEquals("Frist try", title.getText().toString());
        title.setText("First try");
        ((EditText) edit.findViewById(R.id.content_edit_box)).setText("hello again");
        org.robolectric.Shadows.shadowOf(edit).clickMenuItem(R.id.action_finish);
        // The activity finishes once its save is done, so the reload below sees the edit.
        Posting.until(new Callable<Boolean>() {
            public Boolean call() {
                return edit.isFinishing();
            }
        });

        List<NameValue> refresh = NameValue.list();
        // The current time gives this request a value that differs on each call, so it is not the
        // same request as the earlier fetch.
        refresh.add(new NameValue("tmp", System.currentTimeMillis()));
        Chat saved = Modules.chat(null, posted.ID, refresh, null);
        assertEquals("First try", saved.Title);
        assertEquals("hello again", saved.Message);
        assertEquals("1234", saved.getExtraInfo("passcode"));
        // The local store must hold the new title too, not only the server.
        assertEquals("First try", ChatProxy.getInstance().getLocalChat(posted.ID).Title);
    }
}
