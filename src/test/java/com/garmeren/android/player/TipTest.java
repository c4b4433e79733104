/*
 * Robolectric tests of tipping a broadcaster from the player: a cash tip routed through the amount
 * screen and PaySDKCore, and a gift paid from the cash-point balance. setUp signs up a host,
 * creates a channel and a 60 s video post, then signs up a fan, who becomes the current account.
 * It then opens the player and requests the amount screen, storing the reply in tip so each test
 * decides when to deliver it. Outcomes are checked on the server by listing the post's comments.
 * tearDown resets PaySDKCore to unpaid so a paid answer does not carry into the next test.
 */
package com.garmeren.android.player;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.TestServer;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.HLSPlayerActivity;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.plugin.paypal.PaySDKCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A viewer tips the broadcaster; PayPal, a billing service, answers unpaid unless the test says paid. */
@RunWith(RobolectricTestRunner.class)
public class TipTest {

    private Chat post;
    /**
     * The fan's player screen, opened in setUp.
     */
    private HLSPlayerActivity activity;
    /** Hands the player screen the amount screen's answer: 5. */
    private Runnable tip;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        Fixture.signUp("Host");
        Event channel = Fixture.channel("");
        post = Fixture.post(channel.ID, "pageurl", Fixture.videoFile(60000));
        Fixture.signUp("Fan");
        activity = Fixture.watch(channel, post);
        // Waits until the overlay fragment tagged "uiFragment" is attached, so the player is fully
        // set up before the amount request and its result.
        Fixture.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("uiFragment") != null);
        // the gift bar's cash tile asks for an amount; the amount screen answers 5
        ContainerActivity.goForCash(activity, "Tip Host");
        // goForCash starts the amount screen for a result. Its request code must be TYPE_CASH,
        // because the stored reply goes back through this same request.
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ContainerActivity.TYPE_CASH, ask.requestCode);
        // Delivers RESULT_OK with cash_amount 5 as a float on the original request intent. Because
        // it is a float, the tip later reads "USD5.0".
        tip = () -> shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, new Intent().putExtra("cash_amount", 5f));
    }

    @After
    public void tearDown() {
        PaySDKCore.answerPaid(false);
        Fixture.closeAll();
    }

    /**
     * Lists the post's comments from the server and returns them once the callback has filled the
     * list. The list is empty when the server holds none.
     */
    private List<Comment> serverComments() throws InterruptedException {
        final List<Comment> found = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        // post.FollowingID is the channel ID, as Fixture.post asserts.
        CommentProxy.getInstance().getList(post.FollowingID, post.ID, 6, null, true, null, null, new CommentListCallback() {
            @Override
            public void callback(List<Comment> comments) {
                found.addAll(comments);
                done.countDown();
            }
        });
        TestServer.await(done);
        return found;
    }

    @Test
    public void anUnpaidTipSendsNothing() throws Exception {
        tip.run();
        // 500 ms of virtual time lets the unpaid answer reach the screen and its toast be shown.
        Fixture.idleFor(500);
        assertEquals("PayPal payment not completed", ShadowToast.getTextOfLatestToast());
        // An empty server list shows that no tip comment was sent.
        assertTrue(serverComments().isEmpty());
    }

    @Test
    public void aPaidTipIsSentAsItsComment() throws Exception {
        PaySDKCore.answerPaid(true);
        tip.run();
        final List<Comment> sent = new ArrayList<>();
        // Each pass queries the server again and clears the list first, so results from earlier
        // passes do not pile up. The InterruptedException is wrapped because BooleanSupplier
        // cannot throw checked exceptions.
        Fixture.idleUntil(() -> {
            try {
                sent.clear();
                sent.addAll(serverComments());
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return !sent.isEmpty();
        });
        assertEquals(Integer.valueOf(24), sent.get(0).CommentType);
        // The message is the currency code followed by the float amount: 5f gives "USD5.0".
        assertEquals("USD5.0", sent.get(0).Message);
    }

    @Test
    public void aGiftTheBalanceJustCoversIsSentAndTakenOffTheBalance() throws Exception {
        // Adds a gift titled Rose that costs 30 cash points to the gift channel. Giving the
        // account exactly 30 means the balance just covers it: 30 − 30 = 0 after sending.
        Fixture.post(AppConfiguration.get().giftId, "title", "Rose", "cashpoints", 30);
        TestServer.giveCashPoints(AppConfiguration.get().ACCOUNT_ID, 30);

        activity.findViewById(R.id.gift_btn).performClick();
        // The gift button opens a popup window; its content is read only once that window exists.
        Fixture.idleUntil(() -> shadowOf(activity.getApplication()).getLatestPopupWindow() != null);
        View popup = shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        TextView balance = (TextView) popup.findViewById(R.id.diamond_count_view);
        ArrayList<View> rose = new ArrayList<>();
        // Each pass advances 50 ms of virtual time, then waits for both the loaded balance of 30
        // and the Rose tile. findViewsWithText appends, so rose may gain duplicates across passes,
        // but only its first entry is used.
        Fixture.idleUntil(() -> {
            Fixture.idleFor(50);
            popup.findViewsWithText(rose, "Rose", View.FIND_VIEWS_WITH_TEXT);
            return "30".equals(balance.getText().toString()) && !rose.isEmpty();
        });
        ((View) rose.get(0).getParent()).performClick();
        popup.findViewById(R.id.send_btn).performClick();
        // No alert dialog appears when sending, so the exact balance is accepted without a prompt.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Fixture.idleUntil(() -> "0".equals(balance.getText().toString()));
        Fixture.idleUntil(() -> {
            try {
                return !serverComments().isEmpty();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        // A gift arrives as comment type 17, which differs from the cash tip's 24.
        assertEquals(Integer.valueOf(17), serverComments().get(0).CommentType);
    }
}
