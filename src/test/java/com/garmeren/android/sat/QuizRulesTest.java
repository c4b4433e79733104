/*
 * Runs the quiz path of PollActivity under Robolectric against the Feeds test data. A text quiz
 * with a question and two options is refused until its answer is one of the non-empty options.
 * After that it is published, and the feed is searched for it. The answer's position comes back in
 * the published item's PhotoID field.
 */
package com.garmeren.android.sat;

import android.app.Activity;
import android.widget.EditText;

import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.module.zorro.PollActivity;
import com.garmeren.module.zorro.PollSelectFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** A text quiz must name its answer, and publishes where the answer stands among the options. */
@RunWith(RobolectricTestRunner.class)
public class QuizRulesTest {

    @Test
    public void aQuizWantsItsAnswerAndSendsItsPlace() throws Exception {
        Feeds.signedIn();
        Activity caller = Robolectric.setupActivity(Activity.class);
        PollActivity.go(caller, 2000002L, PollSelectFragment.FRAGMENT_QUZI);
        // PollActivity.go only starts an intent from the caller, so the quiz activity is built
        // from that captured intent.
        PollActivity quiz = Robolectric.buildActivity(PollActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        quiz.findViewById(R.id.text_poll_btn).performClick();
        // The text form appears only after the click, so the test waits for its Next button.
        Feeds.until(() -> quiz.findViewById(R.id.next_btn) != null);
        ((EditText) quiz.findViewById(R.id.question_text_pull_et)).setText("2 + 2?");
        ((EditText) quiz.findViewById(R.id.option1_text_pull_et)).setText("3");
        // the answer is matched to its option whatever its case and spaces
        ((EditText) quiz.findViewById(R.id.option2_text_pull_et)).setText("Four ");

        // Option 3 was left blank, so picking it is refused with a toast and no answer is set.
        quiz.findViewById(R.id.select_image3).performClick();
        assertEquals("请选择不为空的选项作为您的答案", ShadowToast.getTextOfLatestToast());
        quiz.findViewById(R.id.next_btn).performClick();
        // With no answer set, Next is refused as well and the form stays; publish_btn exists only
        // on the next step, which proves it.
        assertEquals("请选择一个选项作为答案", ShadowToast.getTextOfLatestToast());
        assertNull(quiz.findViewById(R.id.publish_btn));

        // Picks option 2, whose text "Four " has a capital letter and a trailing space.
        quiz.findViewById(R.id.select_image2).performClick();
        quiz.findViewById(R.id.next_btn).performClick();
        Feeds.until(() -> quiz.findViewById(R.id.publish_btn) != null);
        quiz.findViewById(R.id.publish_btn).performClick();
        Feeds.until(quiz::isFinishing);
        // Scans the channel's items for the quiz by its title; a PhotoID of 2 is option 2's place.
        for (Chat c : Feeds.items(2000002L)) {
            if ("2 + 2?".equals(c.Title)) {
                assertEquals(2, c.PhotoID.intValue());
                return;
            }
        }
        throw new AssertionError("quiz not published");
    }
}
