/*
 * Collects a donation for a fund through the Stripe payment flow inherited from StripePayActivity,
 * then records it as a comment on that fund. createDonate launches the screen for a result with
 * the fund id. When a ConfirmStripeEvent reaches whenDonationConfirmed, it loads the fund and then
 * its owner's profile, and submits only if the owner has a Stripe account id. recordPayInformation
 * posts the amount and message, and on success hands the created comment back to the caller as
 * JSON before finishing.
 */
package com.garmeren.module.fund.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.garmeren.android.R;
import com.garmeren.android.activities.abstractactivity.StripePayActivity;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.module.fund.event.ConfirmStripeEvent;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import java.util.List;

public class CreateDonateActivity extends StripePayActivity {
    public static final String TAG = "CreateDonateActivity";
    /**
     * Id of the fund being donated to, read from the EVENT_ID extra; it is both the target and
     * reference id of the comment and the event loaded on confirmation.
     */
    public Long fundId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so any use of these prompt texts during the base class's
        // onCreate already sees them.
        amountTagText = "Enter your donation";
        confirmTagText = "Confirm your donation";
        super.onCreate(savedInstanceState);

        // Without a fund id there is nothing to donate to, so the screen closes; the return skips
        // reading the extra.
        if (!getIntent().hasExtra("EVENT_ID")) {
            finish();
            return;
        }
        fundId = getIntent().getLongExtra("EVENT_ID", 0);
    }

    @Override
    protected void recordPayInformation(int amount, String reason) {
        // The reason becomes the comment message and the amount travels as the photoid value; only
        // ret of 1 with a non-null comment counts as success.
        List<NameValue> paras = NameValue.list();
        paras.add(new NameValue("message", reason));
        paras.add(new NameValue("photoid", amount));
        CommentProxy.getInstance().sendComment(fundId, fundId, 1, 33, paras, new CommentCallback() {
            @Override
            public void callback(final Comment comment) {
                // Progress is dismissed on every outcome; on failure nothing else happens, so the
                // user stays on the payment screen.
                dismissProgress();

                if (ret == 1 && comment != null) {
                    // runOnUiThread makes setResult and finish run on the UI thread whichever
                    // thread delivers the callback; the caller reads the Gson-serialized comment
                    // from COMMENT_JSON.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent data = new Intent();
                            data.putExtra("COMMENT_JSON", new Gson().toJson(comment));
                            setResult(RESULT_OK, data);
                            finish();
                        }
                    });
                }
            }
        });
    }

    @Subscribe
    public void whenDonationConfirmed(ConfirmStripeEvent ev) {
        // Progress stays up across both nested lookups; each failure branch ends in notDonated,
        // which dismisses it.
        showProgress();

        EventProxy.getInstance().getEvent(fundId, new EventCallback() {
            @Override
            public void callback(Event event) {
                if (ret == 1 && event != null) {
                    // The fund's AccountID identifies its owner, whose profile comes back through
                    // an EventCallback and is kept in host.
                    UserProxy.getInstance().getProfile(event.AccountID, new EventCallback() {
                        @Override
                        public void callback(Event user) {
                            if (ret == 1 && user != null) {
                                host = user;
                                // The donation is submitted only when the owner has a Stripe
                                // account id; otherwise, as when a load fails, it stops.
                                if (host.hasTransferInfo("stripeAccountId")) {
                                    submitDonate();
                                    return;
                                }
                            }
                            notDonated();
                        }
                    });
                    // Returning here keeps notDonated from running while the profile request is
                    // still pending.
                    return;
                }
                notDonated();
            }
        });
    }

    /**
     * Shared failure path of the confirmation chain: dismisses progress and shows the try-again
     * toast on the UI thread.
     */
    private void notDonated() {
        dismissProgress();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(CreateDonateActivity.this, R.string.try_again, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * On success the caller's onActivityResult receives request code 37 with RESULT_OK and the
     * comment JSON.
     */
    public static void createDonate(Activity act, Long fundId) {
        Intent intent = new Intent(act, CreateDonateActivity.class);
        intent.putExtra("EVENT_ID", fundId);
        act.startActivityForResult(intent, 37);
    }
}
