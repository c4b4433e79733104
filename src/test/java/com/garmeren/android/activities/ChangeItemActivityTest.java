package com.garmeren.android.activities;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.garmeren.android.R;
import com.garmeren.android.TestServer;
import com.garmeren.android.model.Chat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static com.garmeren.android.activities.ItemTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Editing a section of a WePro profile: the bio, opened from the profile's edit button. */
@RunWith(RobolectricTestRunner.class)
public class ChangeItemActivityTest {

    @Test
    public void editTheBio() throws Exception {
        TestServer.start();
        signUp("Ann");
        Chat bio = postChat("Bio", "Old bio", null);
        Activity host = host();
        // The last argument picks the section: 2 opens the bio box (edt_bio_message), 1 the
        // interest chips (flow_layout).
        ChangeItemActivity.newInstance(host, bio.FollowingID, bio.ID, 2);
        final ChangeItemActivity activity = started(host, ChangeItemActivity.class);
        final EditText text = (EditText) activity.findViewById(R.id.edt_bio_message);
        // The bio reaches the box asynchronously, so editing before it arrives could be
        // overwritten by the late load.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.getText().toString().equals("Old bio");
            }
        });
        text.setText("Likes sailing");
        shadowOf(activity).clickMenuItem(R.id.action_done);
        // The fetch below expects the save to be done once the screen is finishing.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        assertEquals("Likes sailing", fetchChat(bio.ID).Message);
    }

    @Test
    public void removeTheInterestsOneByOne() throws Exception {
        TestServer.start();
        signUp("Ann");
        // The interests are one message with '#' before each tag, and it shows as two chips.
        Chat interests = postChat("Interests", "#sailing#chess", null);
        Activity host = host();
        ChangeItemActivity.newInstance(host, interests.FollowingID, interests.ID, 1);
        ChangeItemActivity activity = started(host, ChangeItemActivity.class);
        final ViewGroup chips = (ViewGroup) activity.findViewById(R.id.flow_layout);
        waitUntil(() -> chips.getChildCount() == 2);
        assertTrue(texts(chips).containsAll(Arrays.asList("#sailing", "#chess")));
        // Held so the wait below can tell a redrawn chip from this one still sitting in place.
        final View chess = chips.getChildAt(1);
        // A long click removes the chip and saves the shorter list.
        chips.getChildAt(0).performLongClick();
        // the chips are redrawn from the saved list, then the last one goes too
        waitUntil(() -> chips.getChildCount() == 1 && chips.getChildAt(0) != chess);
        chips.getChildAt(0).performLongClick();
        // Removing the last tag leaves the layout with no chips.
        waitUntil(() -> chips.getChildCount() == 0);
    }
}
