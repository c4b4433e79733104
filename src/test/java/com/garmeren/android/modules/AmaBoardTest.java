/*
 * Robolectric tests of the AMA board opened for event 16 and an expert's account. Each test signs
 * members up through Members and opens the board with open. It reads the board through shown,
 * which lays the RecyclerView out at a fixed size before collecting its texts, and waits with
 * until for the expected rows. ask types a question into the board and submits it. The tests cover
 * refusing a free question, a priced question that is added only once payment succeeds, and
 * answering, where the board shows the answer after a CreateAnswerChatEvent is posted on the bus.
 */
package com.garmeren.android.modules;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.TestServer;
import com.garmeren.android.activities.HLSRecorderActivity;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.plugin.paypal.PaySDKCore;
import com.garmeren.module.ama.AmaActivity;
import com.garmeren.module.ama.CreateAnswerChatEvent;
import com.garmeren.module.ama.AmaSetPointActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import static com.garmeren.android.modules.Members.texts;
import static com.garmeren.android.modules.Members.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An expert's AMA board: a free question asked there and refused or answered; a priced one paid first. */
@RunWith(RobolectricTestRunner.class)
public class AmaBoardTest {

    private static AmaActivity open(Members expert) {
        // EVENTID 16 and the expert's account id choose the board; every test uses the same event.
        Intent intent = new Intent().putExtra("EVENTID", 16L).putExtra("ACCOUNTID", expert.accountId);
        return Robolectric.buildActivity(AmaActivity.class, intent).setup().get();
    }

    private static List<String> shown(RecyclerView list) {
        // RecyclerView creates and binds rows only during layout, so the list is measured and laid
        // out at 1080 by 4000 pixels each time before its texts are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return texts(list);
    }

    private static void ask(RecyclerView board, String question) {
        ((EditText) board.findViewById(R.id.question_content_box)).setText(question);
        board.findViewById(R.id.submit_btn).performClick();
    }

    @Test
    public void askAFreeQuestionThenRefuseIt() throws Exception {
        final Members expert = Members.signUp("Eve");
        Members.signUp("Ann");
        final RecyclerView board = (RecyclerView) open(expert).findViewById(R.id.list_view);
        // Waits for the free-question row or for two items, so the question is asked only after
        // the board has loaded.
        until(() -> shown(board).contains("Free public question") || board.getAdapter().getItemCount() == 2);
        ask(board, "Is the sea salty?");
        until(() -> shown(board).contains("Is the sea salty?"));
        assertTrue(shown(board).contains("Waiting for an answer"));

        // After signing in as the expert, the test opens a fresh board, which must show the
        // question along with an Answer control.
        expert.signIn();
        final RecyclerView own = (RecyclerView) open(expert).findViewById(R.id.list_view);
        until(() -> shown(own).contains("Is the sea salty?"));
        assertTrue(shown(own).contains("Answer"));
        own.findViewById(R.id.refuse_btn).performClick();
        // Refusing asks for confirmation, and clicking the positive button carries it out.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> shown(own).contains("Refused"));
        // A refused question no longer offers Answer.
        assertFalse(shown(own).contains("Answer"));
    }

    @Test
    public void aPricedQuestionIsAskedOnlyWhenPaid() throws Exception {
        // The expert sets a price of 2.5 USD from the set tile of the own board.
        final Members expert = Members.signUp("Eve");
        ActivityController<AmaActivity> ownBoard = Robolectric.buildActivity(AmaActivity.class,
                new Intent().putExtra("EVENTID", 16L).putExtra("ACCOUNTID", expert.accountId)).setup();
        AmaActivity own = ownBoard.get();
        final RecyclerView ownList = (RecyclerView) own.findViewById(R.id.list_view);
        // More than two texts means the own board has loaded and its set tile can be clicked.
        until(() -> shown(ownList).size() > 2);
        ownList.findViewById(R.id.set_point_btn).performClick();
        // The set screen is started for a result, so its intent is taken from that request and the
        // reply is fed back with receiveResult.
        Intent setPrice = shadowOf(own).getNextStartedActivityForResult().intent;
        AmaSetPointActivity set = Robolectric.buildActivity(AmaSetPointActivity.class, setPrice).setup().get();
        ((EditText) set.findViewById(R.id.usd_edit_box)).setText("2.5");
        // Clicking action_finish sets the result intent that is read on the next line.
        shadowOf(set).clickMenuItem(R.id.action_finish);
        ShadowActivity result = shadowOf(set);
        shadowOf(own).receiveResult(setPrice, Activity.RESULT_OK, result.getResultIntent());
        until(() -> shown(ownList).toString().contains("2.5USD"));
        // A price of 2.5 USD is stored as 250 in the profile's m_CashPointsAMA, a factor of 100.
        until(() -> Members.profile(expert.accountId).m_CashPointsAMA == 250);
        // The own board is taken through pause, stop and destroy before another member opens the
        // board.
        ownBoard.pause().stop().destroy();

        Members.signUp("Ann");
        final RecyclerView board = (RecyclerView) open(expert).findViewById(R.id.list_view);
        until(() -> board.getAdapter().getItemCount() == 2 && shown(board).size() > 2);
        ask(board, "Will it rain?");
        // With no paid answer from PaySDKCore this toast appears, and the item count staying at 2
        // shows that no question was added.
        until(() -> "PayPal payment not completed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, board.getAdapter().getItemCount());

        // answerPaid(true) makes the payment succeed; the finally block sets it back to false
        // afterwards, even if the wait fails.
        PaySDKCore.answerPaid(true);
        try {
            ask(board, "Will it snow?");
            until(() -> shown(board).contains("Will it snow?"));
        } finally {
            PaySDKCore.answerPaid(false);
        }
        // The unpaid question is not shown, while the paid one carries the price line.
        assertFalse(shown(board).contains("Will it rain?"));
        assertTrue(shown(board).toString(), shown(board).toString().contains("2.5 USD asks Eve Lee"));
    }

    /** The recorder the answer button opens posts the answer chat it made; the question links it. */
    @Test
    public void answerAQuestion() throws Exception {
        final Members expert = Members.signUp("Eve");
        Members.signUp("Ann");
        final RecyclerView board = (RecyclerView) open(expert).findViewById(R.id.list_view);
        until(() -> board.getAdapter().getItemCount() == 2 && shown(board).size() > 2);
        ask(board, "Why is the sky blue?");
        until(() -> shown(board).contains("Why is the sky blue?"));

        expert.signIn();
        AmaActivity ownBoard = open(expert);
        final RecyclerView own = (RecyclerView) ownBoard.findViewById(R.id.list_view);
        until(() -> shown(own).contains("Why is the sky blue?"));
        // Camera and audio permissions are granted before the reply button is clicked, and the
        // next started activity must be the recorder.
        shadowOf(ownBoard.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        own.findViewById(R.id.reply_btn).performClick();
        Intent recorder = shadowOf(ownBoard).getNextStartedActivity();
        assertEquals(HLSRecorderActivity.class.getName(), recorder.getComponent().getClassName());

        // The answer chat is created directly through ChatProxy in event 16, then announced with
        // CreateAnswerChatEvent, as the method's description says the recorder does.
        List<NameValue> paras = NameValue.list();
        paras.add(new NameValue("title", "Light scatters"));
        final Chat[] answer = new Chat[1];
        final CountDownLatch made = new CountDownLatch(1);
        ChatProxy.getInstance().chatApi(16L, null, paras, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                answer[0] = chat;
                made.countDown();
            }
        });
        TestServer.await(made);
        EventBus.getBus().post(new CreateAnswerChatEvent(answer[0]));
        // Once the event is handled, the question shows its answer link, offers Answer again and
        // no longer offers Refuse.
        until(() -> shown(own).contains("Tap to view"));
        assertTrue(shown(own).contains("Answer again"));
        assertFalse(shown(own).contains("Refuse"));
    }
}
