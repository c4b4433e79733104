/*
 * Drives a verification application end to end in Robolectric: the center's apply menu item starts
 * a second VerifyCenterActivity, whose form is filled in and sent. A form with only an identity
 * number is expected to stay open with the name-required toast. Once a name and phone are added,
 * the form closes with the success toast. The test then lists the chats of the channel at
 * AppConfiguration's verifyId and checks that the first one carries the entered details.
 */
package com.garmeren.android.activities;

import android.content.Intent;
import android.widget.EditText;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.TestServer;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Chat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Applying for verification from the verification center. */
@RunWith(RobolectricTestRunner.class)
public class VerifyCenterTest {

    @Test
    public void anApplicationNeedsANameAndReachesTheVerificationChannel() throws Exception {
        // A signed-in account is set up before any activity is built, since the form is sent to
        // the server.
        Accounts.signedIn("Jo", "Kim");
        VerifyCenterActivity center = Robolectric.buildActivity(VerifyCenterActivity.class).setup().get();
        shadowOf(center).clickMenuItem(R.id.action_apply_verify);
        // The menu item starts the same activity class again, and the test then hosts that started
        // intent as the form.
        Intent apply = shadowOf(center).getNextStartedActivity();
        assertEquals(VerifyCenterActivity.class.getName(), apply.getComponent().getClassName());

        final VerifyCenterActivity form = Robolectric.buildActivity(VerifyCenterActivity.class, apply).setup().get();
        ((EditText) form.findViewById(R.id.identity_edit_box)).setText("110101199001011234");
        // Only the identity box is filled, so sending is expected to be refused on the missing
        // name, and the form must not finish.
        shadowOf(form).clickMenuItem(R.id.action_done);
        assertEquals(form.getString(R.string.tip_name_not_null), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());

        ((EditText) form.findViewById(R.id.name_edit_box)).setText("Jo Kim");
        ((EditText) form.findViewById(R.id.phone_edit_box)).setText("5550111");
        shadowOf(form).clickMenuItem(R.id.action_done);
        // Sending goes through the server, so the test waits for the form to finish before reading
        // the latest toast.
        Accounts.until(new Callable<Boolean>() {
            public Boolean call() {
                return form.isFinishing();
            }
        });
        assertEquals(form.getString(R.string.tip_operation_success), ShadowToast.getTextOfLatestToast());

        // The listing result arrives through a callback, so a latch of one is counted down there
        // and awaited below.
        final CountDownLatch done = new CountDownLatch(1);
        CommandCallback listed = new CommandCallback() {
            @Override
            public void callback() {
                done.countDown();
            }
        };
        // The command ":" lists the chats of the verification channel, and the last argument
        // matches the true passed to LikeProxy calls elsewhere.
        EventProxy.getInstance().command(AppConfiguration.get().verifyId, ":", null, null, true, listed);
        TestServer.await(done);
        // The chats are read off the callback object after its callback has run, and index 0 is
        // taken as this application.
        Chat request = listed.chats.get(0);
        assertEquals(20, (int) request.Type);
        // The identity number is checked as a "#idcard=" fragment inside ExtraInfo, while the
        // phone is read through the key lookup.
        assertTrue(request.ExtraInfo.contains("#idcard=110101199001011234"));
        assertEquals("5550111", request.getExtraInfo("phone"));
    }
}
