/*
 * Robolectric tests that sign up on the test server and post a profile section as a Chat. Each
 * test then opens ChangeItemActivity on that chat from a host activity, works its views, and reads
 * the chat back from the server to see what was saved. Loading into the screen and saving both
 * wait on server round trips, so every step is guarded by waitUntil from ItemTestSupport rather
 * than checked at once.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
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
        // newInstance only starts the activity from host; started then takes that intent and
        // builds the activity.
        ChangeItemActivity.newInstance(host, bio.FollowingID, bio.ID, 2);
        final ChangeItemActivity activity = started(host, ChangeItemActivity.class);
        final EditText text = (EditText) activity.findViewById(R.id.edt_bio_message);
        // Waiting for the loaded text keeps the load from arriving later and overwriting the edit
        // below.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.getText().toString().equals("Old bio");
            }
        });
        text.setText("Likes sailing");
        shadowOf(activity).clickMenuItem(R.id.action_done);
        // The activity finishing is the sign that the save has completed, and only then is the
        // chat read back.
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
        Chat interests = postChat("Interests", "#sailing#chess", null);
        Activity host = host();
        ChangeItemActivity.newInstance(host, interests.FollowingID, interests.ID, 1);
        ChangeItemActivity activity = started(host, ChangeItemActivity.class);
        final ViewGroup chips = (ViewGroup) activity.findViewById(R.id.flow_layout);
        // "#sailing#chess" shows as two chips, one per tag.
        waitUntil(() -> chips.getChildCount() == 2);
        assertTrue(texts(chips).containsAll(Arrays.asList("#sailing", "#chess")));
        // The wait below compares against this view; once the chips are rebuilt, the one left at
        // index 0 must be a new view, not this one.
        final View chess = chips.getChildAt(1);
        // A long click on a chip removes that interest and saves the shorter list.
        chips.getChildAt(0).performLongClick();
        // the chips are redrawn from the saved list, then the last one goes too
        waitUntil(() -> chips.getChildCount() == 1 && chips.getChildAt(0) != chess);
        chips.getChildAt(0).performLongClick();
        // The second removal leaves no chips at all.
        waitUntil(() -> chips.getChildCount() == 0);

        // an interest that begins another one takes only itself away
        Chat overlapping = postChat("Interests", "#art#artist", null);
        // Opened from the same host; started picks up this newer intent.
        ChangeItemActivity.newInstance(host, overlapping.FollowingID, overlapping.ID, 1);
        final ViewGroup arts = (ViewGroup) started(host, ChangeItemActivity.class).findViewById(R.id.flow_layout);
        waitUntil(() -> arts.getChildCount() == 2);
        final View artist = arts.getChildAt(1);
        arts.getChildAt(0).performLongClick();
        waitUntil(() -> arts.getChildCount() == 1 && arts.getChildAt(0) != artist);
        // Only the exact tag goes: "#art" removed from "#art#artist" leaves "#artist", not "ist".
        assertEquals("#artist", fetchChat(overlapping.ID).Message);
        assertTrue(texts(arts).contains("#artist"));
    }

    @Test
    public void doneKeepsTheSavedIndustries() throws Exception {
        TestServer.start();
        signUp("Ann");
        // The stored text keeps the exact " ," separator that the final assert compares against.
        Chat industries = postChat("Industry", "Funding ,Mentorship", null);
        Activity host = host();
        ChangeItemActivity.newInstance(host, industries.FollowingID, industries.ID, 5);
        final ChangeItemActivity activity = started(host, ChangeItemActivity.class);
        final RecyclerView rows = (RecyclerView) activity.findViewById(R.id.rcy_list);
        // A set adapter means the saved industries have loaded. Pressing done without changes must
        // write the same string back, separator included.
        waitUntil(() -> rows.getAdapter() != null);
        shadowOf(activity).clickMenuItem(R.id.action_done);
        waitUntil(activity::isFinishing);
        assertEquals("Funding ,Mentorship", fetchChat(industries.ID).Message);
    }
}
