/*
 * Robolectric tests that launch SatActivity with the same intent a tile sends, then click through
 * its hint, submit and stats states and check the footer button's text at each step. setUp builds
 * today's question, and start() hands it to SatActivity.showData before launching, so every test
 * needs setUp to have run first. open() then waits until the footer button is visible and the
 * answer list exists. The last test answers the question request from a loopback socket, so the
 * reply arrives only after the screen is stopped, and then checks the question survives a restart
 * and a recreate.
 */
package com.garmeren.android.sat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.modules.Modules;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.module.sat.SatActivity;
import com.garmeren.module.sat.SatSubjectFragment2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Today's SAT question (SatActivity), opened from its item the way a question tile opens it. */
@RunWith(RobolectricTestRunner.class)
public class SatQuestionTest {
    private Chat question;

    @Before
    public void setUp() throws Exception {
        // Signs in before the question is built, so each test starts from the same signed-in
        // state.
        Feeds.signedIn();
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("type", 75));
        // The title carries today's date as year-month-day, so the question asked for is today's.
        params.add(new NameValue("title", DateUtil.formatTime(System.currentTimeMillis(), "yyyy-MM-dd")));
        question = Modules.chat(2000002L, null, params, null);
    }

    /**
     * go is called on a plain Activity only so the intent can be captured with
     * getNextStartedActivity; setup then runs create, start and resume on SatActivity built from
     * that intent. The controller is returned so a test can drive the lifecycle itself.
     */
    private ActivityController<SatActivity> start() {
        SatActivity.showData(question);
        Activity tile = Robolectric.setupActivity(Activity.class);
        SatActivity.go(tile, 20, question.FollowingID, question.ID, question.Title);
        Intent intent = shadowOf(tile).getNextStartedActivity();
        return Robolectric.buildActivity(SatActivity.class, intent).setup();
    }

    /**
     * Waits for the given condition rather than asserting at once, because the question arrives
     * after launch.
     */
    private static void shown(SatActivity sat) throws Exception {
        Feeds.until(() -> sat.findViewById(R.id.fottv_button).getVisibility() == View.VISIBLE
                && sat.findViewById(R.id.recy_answers) != null);
    }

    private SatActivity open() throws Exception {
        SatActivity sat = start().get();
        shown(sat);
        return sat;
    }

    private static String text(SatActivity sat, int id) {
        return ((TextView) sat.findViewById(id)).getText().toString();
    }

    private static void pick(SatActivity sat, int position) {
        RecyclerView choices = (RecyclerView) sat.findViewById(R.id.recy_answers);
        // Robolectric gives the RecyclerView no layout pass of its own; without this measure and
        // layout, findViewHolderForAdapterPosition finds no holder and the click below fails.
        choices.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        choices.layout(0, 0, 480, 2000);
        // Positions are zero-based: 1 is the second choice, which the first test expects to be
        // shown as "b".
        choices.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void answerTodaysQuestionAndSeeTheHint() throws Exception {
        SatActivity sat = open();
        View hintButton = sat.findViewById(R.id.action_right_btn);
        // The hint button turns the footer to "Back" and loads HTML into the hint web view; Back
        // returns it to "Submit".
        hintButton.performClick();
        assertEquals("Back", text(sat, R.id.fottv_button));
        ShadowWebView hint = shadowOf((android.webkit.WebView) sat.findViewById(R.id.fottv_hint_value));
        Feeds.until(() -> hint.getLastLoadDataWithBaseURL() != null);
        assertTrue(hint.getLastLoadDataWithBaseURL().data.startsWith("<p>"));
        sat.findViewById(R.id.fottv_button).performClick();
        assertEquals("Submit", text(sat, R.id.fottv_button));

        pick(sat, 1);
        sat.findViewById(R.id.fottv_button).performClick();
        Feeds.until(() -> text(sat, R.id.fottv_button).equals("Stats"));
        String correct = text(sat, R.id.tv_correct_value);
        assertEquals("b", text(sat, R.id.tv_answer_value));
        // The verdict must agree with the correct answer shown: "Correct" only when that is "b".
        assertEquals(correct.equals("b") ? "Correct" : "Incorrect", text(sat, R.id.tv_rightorwrong));
        assertEquals(View.GONE, sat.findViewById(R.id.content_web_view).getVisibility());

        // the stats call's key is a placeholder the service refuses: no responses to count
        sat.findViewById(R.id.fottv_button).performClick();
        // Even with no responses counted, the section label must still be filled in.
        assertEquals("Share", text(sat, R.id.fottv_button));
        Feeds.until(() -> text(sat, R.id.tv_totalresponses_count).equals("0"));
        assertTrue(text(sat, R.id.tv_section).length() > 0);
    }

    @Test
    public void submitWantsAChoiceAndBackLeadsOnlyFromTheHint() throws Exception {
        SatActivity sat = open();
        // With no choice picked, submitting only shows an alert and leaves the footer at "Submit".
        sat.findViewById(R.id.fottv_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please select an option", shadowOf(dialog).getMessage().toString());
        assertEquals("Submit", text(sat, R.id.fottv_button));

        pick(sat, 0);
        sat.findViewById(R.id.fottv_button).performClick();
        Feeds.until(() -> text(sat, R.id.fottv_button).equals("Stats"));
        // Once answered, the hint button is hidden, so "Back" can only be reached from the hint
        // before submitting.
        assertEquals(View.GONE, sat.findViewById(R.id.action_right_btn).getVisibility());
    }

    @Test
    public void theQuestionComesWhenItsAnswerFindsTheScreenStoppedAndAfterARotation() throws Exception {
        // The mutable package info lets the test point the SAT_URL meta-data at its own server.
        Bundle meta = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData;
        String questions = meta.getString("SAT_URL");
        ActivityController<SatActivity> screen;
        // the question's search is held until the user has left the screen
        try (ServerSocket held = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // Port 0 takes any free port on the loopback address; the request path is kept so it
            // can be forwarded.
            meta.putString("SAT_URL", "http://127.0.0.1:" + held.getLocalPort() + "/sat/qotd.json");
            screen = start();
            // The screen is stopped before accept, so the reply can only reach it while it is
            // stopped.
            screen.pause().saveInstanceState(new Bundle()).stop();
            try (Socket search = held.accept()) {
                // The request line splits as method, path, version; for "GET /sat/qotd.json?a=1
                // HTTP/1.1" the path is "/sat/qotd.json?a=1", and the query "?a=1" is added to the
                // real URL.
                String path = new BufferedReader(new InputStreamReader(search.getInputStream(), "UTF-8")).readLine().split(" ")[1];
                byte[] found = new URL(questions + path.substring(path.indexOf('?'))).openStream().readAllBytes();
                // Content-Length and Connection: close tell the client where the body ends.
                search.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + found.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
                search.getOutputStream().write(found);
            }
        } finally {
            // Restores the real SAT_URL even if serving fails, so later tests reach the real
            // service.
            meta.putString("SAT_URL", questions);
        }
        SatActivity sat = screen.get();
        // The inner fragment appearing shows the reply was handled while the screen was stopped.
        Feeds.until(() -> sat.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof SatSubjectFragment2 && ((SatSubjectFragment2) f).getFragment() != null));
        screen.restart().resume();
        shown(sat);

        // recreate stands for a rotation: the new instance must show the question as well.
        shown(screen.recreate().get());
    }
}
