/*
 * Covers the fund module: a fund channel's post command must route to CreateFundActivity with the
 * channel id. A campaign then goes through its title, goal and cover steps before its stored event
 * is read back. The donation half shows that the confirm event ends in a try-again toast before
 * the owner has a stripeAccountId and again while StripePayActivity has not been told to answer
 * paid. Only after answerPaid(true) does the donation finish with a result comment. The static
 * event helper turns the callback-based EventProxy into a blocking call through a latch.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.abstractactivity.StripePayActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.model.Comment;
import com.google.gson.Gson;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.TestServer;
import com.garmeren.module.fund.activity.CreateDonateActivity;
import com.garmeren.module.fund.activity.CreateFundActivity;
import com.garmeren.module.fund.event.ConfirmStripeEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A fund channel's post button opens the fund form; a campaign is created through its three steps, its cover picked; a donation is recorded only once paid. */
@RunWith(RobolectricTestRunner.class)
public class FundCampaignTest {

    /**
     * Blocks on TestServer.await until the callback fires; the AtomicReference carries the event
     * from the callback to the caller.
     */
    private static Event event(Long id) throws Exception {
        final AtomicReference<Event> found = new AtomicReference<>();
        final CountDownLatch done = new CountDownLatch(1);
        EventProxy.getInstance().getEvent(id, true, new EventCallback() {
            @Override
            public void callback(Event ev) {
                found.set(ev);
                done.countDown();
            }
        });
        TestServer.await(done);
        return found.get();
    }

    @Test
    public void aFundChannelsPostButtonOpensTheFundForm() {
        // A bare FragmentActivity is enough as the host, since only the intent it starts is
        // checked.
        FragmentActivity home = Robolectric.setupActivity(FragmentActivity.class);
        Event channel = new Event();
        channel.ID = 4242L;
        // STARTUP_FUND is what marks the channel as a fund channel for the post command.
        channel.StartUp = Event.STARTUP_FUND;
        ActivityHelper.executeActionCommand(home, channel, "post://" + channel.ID);
        Intent form = shadowOf(home).getNextStartedActivity();
        assertEquals(CreateFundActivity.class.getName(), form.getComponent().getClassName());
        // The channel id travels as the EVENT_ID extra; the fallback of 0 makes the assert fail
        // when it is absent.
        assertEquals(4242L, form.getLongExtra("EVENT_ID", 0));
    }

    @Test
    public void aCampaignIsCreatedAndADonationIsRecordedOnlyWhenPaid() throws Exception {
        com.garmeren.android.model.User me = Accounts.signedIn("Fu", "Nd");
        // The EVENT_ID extra names the channel the new fund belongs to.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateFundActivity.class).putExtra("EVENT_ID", 138529L);
        final CreateFundActivity create = Robolectric.buildActivity(CreateFundActivity.class, intent).setup().get();
        ((EditText) create.findViewById(R.id.title_edit_box)).setText("Roof");
        ((EditText) create.findViewById(R.id.description_edit_box)).setText("A new roof");
        // Next moves to the goal step; its box exists only once that step's view is in place,
        // hence the wait.
        shadowOf(create).clickMenuItem(R.id.action_next);
        Accounts.until(new Callable<Boolean>() {
            public Boolean call() {
                return create.findViewById(R.id.goal_edit_box) != null;
            }
        });
        ((EditText) create.findViewById(R.id.goal_edit_box)).setText("5000");
        shadowOf(create).clickMenuItem(R.id.action_next);
        // the cover, a photo picked on the third step
        Accounts.until(new Callable<Boolean>() {
            public Boolean call() {
                return create.findViewById(R.id.preview_image_view) != null;
            }
        });
        // The cover is fed in by calling onActivityResult directly, with request code 2 and a
        // photos extra, as a picker would return it.
        create.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("photos", new String[]{Posting.photo("cover").getPath()}));
        // Done on the last step creates the fund and finishes the screen.
        shadowOf(create).clickMenuItem(R.id.action_done);
        Posting.until(new Callable<Boolean>() {
            public Boolean call() {
                return create.isFinishing();
            }
        });
        // fundId is private, so it is read by reflection once the create is done.
        Long fundId = ReflectionHelpers.getField(create, "fundId");
        Event fund = event(fundId);
        // The fund's title comes back in DeviceName and its goal in Points; its StartUp is
        // expected to be 33.
        assertEquals("Roof", fund.DeviceName);
        assertEquals(5000, fund.Points.intValue());
        assertEquals(33, fund.StartUp.intValue());
        // A chatRoom transfer entry and a .jpg cover URL show that a chat and the uploaded cover
        // were attached.
        assertTrue(fund.hasTransferInfo("chatRoom"));
        assertTrue(fund.CoverUrl, fund.CoverUrl.endsWith(".jpg"));

        final CreateDonateActivity donate = Robolectric.buildActivity(CreateDonateActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CreateDonateActivity.class).putExtra("EVENT_ID", fundId)).setup().get();
        ((EditText) donate.findViewById(R.id.amount_box)).setText("25");
        shadowOf(donate).clickMenuItem(R.id.action_next);
        // Idling the main looper lets the step after next appear before text_box is looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((EditText) donate.findViewById(R.id.text_box)).setText("Good luck");
        // the fund's owner has no Stripe account yet: the donation stops
        EventBus.getBus().post(new ConfirmStripeEvent());
        // Both the try-again toast and the latest dialog no longer showing are required, so the
        // wait ends only after the attempt has fully unwound.
        Accounts.until(new Callable<Boolean>() {
            public Boolean call() {
                return donate.getString(R.string.try_again).equals(ShadowToast.getTextOfLatestToast())
                        && !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        // Clears the toast so the next wait can't match this same try-again message.
        ShadowToast.reset();

        final CountDownLatch updated = new CountDownLatch(1);
        List<NameValue> paras = NameValue.list();
        // Gives the signed-in owner an account id through a profile update, awaited by latch.
        paras.add(new NameValue("transferinfo", "#stripeAccountId=acct_1"));
        UserProxy.getInstance().updateProfile(paras, new BaseCallback() {
            @Override
            public void callback() {
                updated.countDown();
            }
        });
        TestServer.await(updated);
        // Re-reads the profile to confirm the server kept the entry before the retry.
        assertTrue(Accounts.profile(me.ID).hasTransferInfo("stripeAccountId"));

        // StripePayActivity has not yet been told to answer paid, so this attempt again ends in
        // try-again and the form stays open.
        EventBus.getBus().post(new ConfirmStripeEvent());
        Accounts.until(new Callable<Boolean>() {
            public Boolean call() {
                return donate.getString(R.string.try_again).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertFalse(donate.isFinishing());

        // From here payment reports success; the finally sets it back to false so later tests
        // don't inherit a paid answer.
        StripePayActivity.answerPaid(true);
        try {
            EventBus.getBus().post(new ConfirmStripeEvent());
            Accounts.until(new Callable<Boolean>() {
                public Boolean call() {
                    return donate.isFinishing();
                }
            });
        } finally {
            StripePayActivity.answerPaid(false);
        }
        // The result carries the donation as a Comment in JSON; its PhotoID holds the amount 25
        // and its Message the note.
        Comment gift = new Gson().fromJson(shadowOf(donate).getResultIntent().getStringExtra("COMMENT_JSON"), Comment.class);
        assertEquals(25, gift.PhotoID.intValue());
        assertEquals("Good luck", gift.Message);
    }
}
