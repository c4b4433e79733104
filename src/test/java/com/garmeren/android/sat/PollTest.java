/*
 * Robolectric tests that open PollActivity from a plain activity, fill in a text, yes-or-no or
 * photo poll step by step, publish it, and look the saved chat up by title through Feeds.items.
 * Each step's views appear only after a click, so every step waits with Feeds.until for a view of
 * the next one. cards hosts a CardFragment for the same channel and lays out its pager until a
 * given view is on a card; the last test answers a poll there and checks the counts that come
 * back. Before each test, setUp points the outside addresses at the test server and signs in a new
 * account.
 */
package com.garmeren.android.sat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.modules.Modules;
import com.garmeren.android.fragments.CardFragment;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.model.Chat;
import com.garmeren.module.zorro.PollActivity;
import com.garmeren.module.zorro.PollSelectFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Making a text or photo poll (PollActivity), its card, and answering one on its card (CardFragment). */
@RunWith(RobolectricTestRunner.class)
public class PollTest {
    /**
     * Every poll is posted to and read back from this one channel, so find returns the first match
     * by title among all polls there.
     */
    private static final Long CHANNEL = 2000002L;

    @Before
    public void setUp() throws Exception {
        Feeds.signedIn();
    }

    /**
     * PollActivity.go only starts an intent from the caller; that intent is taken back and used to
     * build PollActivity, so it receives the channel and FRAGMENT_POLL extras.
     */
    private static PollActivity open() {
        Activity caller = Robolectric.setupActivity(Activity.class);
        PollActivity.go(caller, CHANNEL, PollSelectFragment.FRAGMENT_POLL);
        return Robolectric.buildActivity(PollActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
    }

    private static Chat find(String title) throws Exception {
        for (Chat c : Feeds.items(CHANNEL)) {
            if (title.equals(c.Title)) {
                return c;
            }
        }
        return null;
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void createATextPoll() throws Exception {
        PollActivity poll = open();
        assertEquals("Text Poll", ((TextView) poll.findViewById(R.id.text_poll_btn)).getText().toString());
        poll.findViewById(R.id.text_poll_btn).performClick();
        Feeds.until(() -> poll.findViewById(R.id.next_btn) != null);
        type(poll, R.id.question_text_pull_et, "Tea or coffee?");
        type(poll, R.id.option1_text_pull_et, "Green tea");
        type(poll, R.id.option2_text_pull_et, "Coffee");
        poll.findViewById(R.id.next_btn).performClick();
        Feeds.until(() -> poll.findViewById(R.id.publish_btn) != null);
        // The preview shows options lower-cased: "Green tea" becomes "green tea".
        assertEquals("green tea", ((TextView) poll.findViewById(R.id.option1_text)).getText().toString());
        poll.findViewById(R.id.publish_btn).performClick();
        Feeds.until(poll::isFinishing);

        Chat saved = find("Tea or coffee?");
        // Type 50 marks a poll and SubType counts its options, two here; extra "1" holds the first
        // option URL-encoded, with the space as %20, and trailing whitespace is trimmed off.
        assertEquals(50, saved.Type.intValue());
        assertEquals(2, saved.SubType.intValue());
        assertEquals("green%20tea", saved.getExtraInfo("1").trim());
    }

    @Test
    public void createAYesOrNoPoll() throws Exception {
        PollActivity poll = open();
        poll.findViewById(R.id.text_poll_btn).performClick();
        Feeds.until(() -> poll.findViewById(R.id.next_btn) != null);
        type(poll, R.id.question_text_pull_et, "Meet there?");
        type(poll, R.id.option1_text_pull_et, "Gate #2");
        poll.findViewById(R.id.next_btn).performClick();
        Feeds.until(() -> poll.findViewById(R.id.publish_btn) != null);
        poll.findViewById(R.id.publish_btn).performClick();
        Feeds.until(poll::isFinishing);

        // the card reads the option back as TextCardHolder does: URL-decoded
        Chat saved = find("Meet there?");
        // A single option gives SubType 1; "Gate #2" is stored lower-cased and encoded, so
        // decoding gives back "gate #2".
        assertEquals(1, saved.SubType.intValue());
        assertEquals("gate #2", URLDecoder.decode(saved.getExtraInfo("1"), "UTF-8"));
    }

    @Test
    public void createAPhotoPoll() throws Exception {
        // A real 40 by 40 JPEG is written so the picked file can be read as an image.
        File photo = File.createTempFile("poll", ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        PollActivity poll = open();
        poll.findViewById(R.id.photo_poll_btn).performClick();
        Feeds.until(() -> poll.findViewById(R.id.picture1_poll) != null);
        poll.findViewById(R.id.picture1_poll).performClick();
        Intent pick = shadowOf(poll).getNextStartedActivityForResult().intent;
        // The picker's answer is given as RESULT_OK with the file path in a "photos" string array.
        shadowOf(poll).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("photos", new String[]{photo.getPath()}));
        type(poll, R.id.question_poll_photo_et, "Which view?");
        poll.findViewById(R.id.next_photo_poll).performClick();
        Feeds.until(() -> poll.findViewById(R.id.publish_photo_poll) != null);
        // back on the form, a photo picked again still reaches it
        poll.onBackPressed();
        poll.findViewById(R.id.picture1_poll).performClick();
        pick = shadowOf(poll).getNextStartedActivityForResult().intent;
        shadowOf(poll).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("photos", new String[]{photo.getPath()}));
        assertEquals(photo.getPath(), poll.findViewById(R.id.picture1_poll).getTag());
        poll.findViewById(R.id.next_photo_poll).performClick();
        Feeds.until(() -> poll.findViewById(R.id.publish_photo_poll) != null);
        poll.findViewById(R.id.publish_photo_poll).performClick();
        Feeds.until(poll::isFinishing);

        Chat saved = find("Which view?");
        assertEquals(1, saved.SubType.intValue());
        // After publishing, extra "1" holds the uploaded photo's http address rather than the
        // local path, and FileUrl is that same address.
        assertTrue(saved.getExtraInfo("1").startsWith("http://"));
        assertEquals(saved.getExtraInfo("1").trim(), saved.FileUrl);

        // its card in the channel
        TextView question = (TextView) cards(R.id.question_text_photo_poll).findViewById(R.id.question_text_photo_poll);
        assertEquals("Which view?", question.getText().toString());
    }

    @Test
    public void answerATextPollAndSeeItRecorded() throws Exception {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("title", "Best season?"));
        params.add(new NameValue("type", 50));
        params.add(new NameValue("subtype", 2));
        // Options are stored as "#n=text " pairs, each ending in a space, which is why the other
        // tests trim what getExtraInfo returns.
        params.add(new NameValue("extrainfo", "#1=summer #2=winter "));
        params.add(new NameValue("geocode", "0,0,0"));
        Chat asked = Modules.chat(CHANNEL, null, params, null);

        ViewPager pager = cards(R.id.option2_text);
        TextView winter = (TextView) pager.findViewById(R.id.option2_text);
        assertEquals("winter", winter.getText().toString());
        winter.performClick();
        TextView share = (TextView) pager.findViewById(R.id.percent_option2);
        // With one vote, all of it on winter, its share shows "100.0%".
        Feeds.until(() -> share.getText().toString().equals("100.0%"));
        assertEquals(1, find("Best season?").ShareCount.intValue());
        assertEquals(asked.ID, find("Best season?").ID);
        // a later tap on another option of the same card is no second vote
        pager.findViewById(R.id.option1_text).performClick();

        // shown again, the card finds the answer and shows the result without a tap
        TextView again = (TextView) cards(R.id.option2_text).findViewById(R.id.percent_option2);
        // First waits for any text, since the card fills in the result after it loads, then waits
        // below for the exact share.
        Feeds.until(() -> again.length() > 0);
        Chat voted = find("Best season?");
        // After one vote and a second tap, ShareCount and CommentCount are each 1, so the second
        // tap added nothing.
        assertEquals(0, voted.VoteNumber.intValue());
        assertEquals(1, voted.ShareCount.intValue());
        assertEquals(1, voted.CommentCount.intValue());
        Feeds.until(() -> again.getText().toString().equals("100.0%"));
    }

    /** The channel's cards, once one shows the view. */
    private static ViewPager cards(int shown) throws Exception {
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        // commitNow adds the fragment at once, so the pager can be looked up on the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, CardFragment.newInstance(CHANNEL, 0, 0)).commitNow();
        ViewPager pager = (ViewPager) host.findViewById(R.id.pager_view);
        Feeds.until(() -> {
            // Measuring to 480 by 800 and laying out on every pass gives pages added since the
            // last pass their views before the lookup.
            pager.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            pager.layout(0, 0, 480, 800);
            return pager.findViewById(shown) != null;
        });
        return pager;
    }
}
