/*
 * Checks what each picker hands back. PickPhotoActivity asks the system chooser for several images
 * and returns copies of them, and ValidatePinActivity finishes only on the expected PIN. Each test
 * starts the picker from a plain host, rebuilds it from the intent the host started for result,
 * and feeds any chooser reply back with receiveResult.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.garmeren.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The pickers' result contracts. */
@RunWith(RobolectricTestRunner.class)
public class PickerTest {

    @Test
    public void atMostMaxCountPhotosComeBackAsImgCopies() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PickPhotoActivity.pickPhoto(host, 9, 2);
        Intent request = shadowOf(host).getNextStartedActivityForResult().intent;
        final PickPhotoActivity picker = Robolectric.buildActivity(PickPhotoActivity.class, request).setup().get();
        Intent chooser = shadowOf(picker).getNextStartedActivityForResult().intent;
        // The chooser wraps the real request in EXTRA_INTENT, and that request must allow picking
        // several items.
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        // Three files, with contents a, b and c, are offered as file URIs in one ClipData.
        ClipData clip = new ClipData("photos", new String[]{ClipDescription.MIMETYPE_TEXT_URILIST},
                new ClipData.Item(Uri.fromFile(Posting.photo("a"))));
        clip.addItem(new ClipData.Item(Uri.fromFile(Posting.photo("b"))));
        clip.addItem(new ClipData.Item(Uri.fromFile(Posting.photo("c"))));
        Intent chosen = new Intent();
        chosen.setClipData(clip);
        shadowOf(picker).receiveResult(chooser, Activity.RESULT_OK, chosen);
        // Finishing is waited for, because the copies may be made after the result has arrived.
        Posting.until(new Callable<Boolean>() {
            public Boolean call() {
                return picker.isFinishing();
            }
        });

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        String[] photos = shadowOf(picker).getResultIntent().getStringArrayExtra("photos");
        assertEquals(2, photos.length);
        // Both paths end in .img and differ, so every photo gets its own copy.
        assertTrue(photos[0].endsWith(".img") && photos[1].endsWith(".img") && !photos[0].equals(photos[1]));
        // The second copy holds b, so the copies follow the chosen order and the third pick is
        // dropped.
        assertEquals("b", Posting.read(new File(photos[1]).toURI().toString()));
    }

    @Test
    public void onlyTheExpectedPasscodeIsReturned() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The expected passcode is 4321.
        ValidatePinActivity.startValidate(host, "4321", "tip");
        Intent request = shadowOf(host).getNextStartedActivityForResult().intent;
        ValidatePinActivity pin = Robolectric.buildActivity(ValidatePinActivity.class, request).setup().get();
        EditText box = (EditText) pin.findViewById(R.id.pin_edit_box);

        // A wrong code keeps the screen open and clears the box.
        box.setText("1234");
        shadowOf(pin).clickMenuItem(R.id.action_done);
        assertFalse(pin.isFinishing());
        assertEquals("", box.getText().toString());

        box.setText("4321");
        // The right code finishes the screen and returns it under the extra "pin".
        shadowOf(pin).clickMenuItem(R.id.action_done);
        assertTrue(pin.isFinishing());
        assertEquals("4321", shadowOf(pin).getResultIntent().getStringExtra("pin"));
    }
}
