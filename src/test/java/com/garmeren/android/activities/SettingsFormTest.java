/*
 * Robolectric tests that edit and save a channel's settings and the user's name card. Each test
 * signs up first. It opens the editor, waits until a field shows the loaded value, and types new
 * values. It then clicks the done menu item and waits for the activity to finish before checking
 * what the server returns.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.model.Event;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A channel's settings and the user's name card, edited and saved. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFormTest {

    @Before
    public void setUp() throws Exception {
        // signUp also sets PROFILE_ID, which the name card test waits for in the base info view.
        Posting.signUp();
    }

    private static void untilText(final Activity activity, final int id, final String text) throws Exception {
        Posting.until(new Callable<Boolean>() {
            public Boolean call() {
                // The cast has no null check, so the view must already exist when the poll runs.
                return text.equals(((TextView) activity.findViewById(id)).getText().toString());
            }
        });
    }

    private static void done(final Activity activity, int menuId) throws Exception {
        // Clicks the item through the activity's shadow and then waits, because the save is
        // asynchronous and the activity finishes only when it is done.
        shadowOf(activity).clickMenuItem(menuId);
        Posting.until(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void aChannelsTitleDescriptionAndCoverAreSaved() throws Exception {
        // The channel starts with the transfer info "#timeline", which the edit should keep.
        Event channel = Posting.newChannel("Birds", null, "#timeline");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditEventActivity.class).putExtra("eventId", channel.ID);
        EditEventActivity edit = Robolectric.buildActivity(EditEventActivity.class, intent).setup().get();
        untilText(edit, R.id.title_edit_box, "Birds");
        type(edit, R.id.title_edit_box, "Garden birds");
        type(edit, R.id.description_edit_box, "Seen from the kitchen");

        edit.findViewById(R.id.cover_select_btn).performClick();
        // The cover file holds the text "robin pixels", and the same text is expected back from
        // the uploaded URL.
        PickPhotoActivity picker = Posting.pick(edit, PickPhotoActivity.class, Posting.photo("robin pixels"));
        Posting.returnResult(edit, picker);
        done(edit, R.id.action_done);

        Event saved = Posting.event(channel.ID);
        // The title edit box is saved into the event's DeviceName field.
        assertEquals("Garden birds", saved.DeviceName);
        assertEquals("Seen from the kitchen", saved.Description);
        assertTrue(saved.CoverUrl, saved.CoverUrl.matches("http://.*/file/" + channel.ID + "/\\d+-0\\.img"));
        assertEquals("robin pixels", Posting.read(saved.CoverUrl));
        // The tag comes back with a trailing space, the same "#key value " shape that the name
        // card checks below.
        assertEquals("#timeline ", saved.TransferInfo);
    }

    @Test
    public void aNameCardIsSavedAndShownAgain() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditNameCardActivity.class)
                .putExtra("ACCOUNT_ID", AppConfiguration.get().ACCOUNT_ID);
        EditNameCardActivity edit = Robolectric.buildActivity(EditNameCardActivity.class, intent).setup().get();
        // The base info view shows "#" and the profile id, which the test takes as the sign that
        // the card has loaded.
        untilText(edit, R.id.base_info_view, "#" + AppConfiguration.get().PROFILE_ID);
        type(edit, R.id.city_edit_box, "Lyon");
        type(edit, R.id.year_edit_box, "2009");
        type(edit, R.id.company_edit_box1, "Acme");
        type(edit, R.id.workstart_edit_box1, "2010");
        done(edit, R.id.action_done);

        String info = Posting.profile(AppConfiguration.get().ACCOUNT_ID).TransferInfo;
        // Each field is saved as a "#key=value " token in the profile's TransferInfo; the year box
        // maps to workStartYear.
        assertTrue(info, info.contains("#city=Lyon ") && info.contains("#workStartYear=2009 ")
                && info.contains("#company1=Acme ") && info.contains("#workStart1=2010 "));

        // A second activity built from the same intent must show the saved values, so the city,
        // the year and the first job's start year all survive a reload.
        EditNameCardActivity again = Robolectric.buildActivity(EditNameCardActivity.class, intent).setup().get();
        untilText(again, R.id.city_edit_box, "Lyon");
        assertEquals("2009", ((EditText) again.findViewById(R.id.year_edit_box)).getText().toString());
        assertEquals("2010", ((EditText) again.findViewById(R.id.workstart_edit_box1)).getText().toString());
    }
}
