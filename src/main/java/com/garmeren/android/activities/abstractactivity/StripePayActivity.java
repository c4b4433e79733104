/*
 * Drives a four-step payment wizard in one fragment container. onCreate builds all four step
 * fragments once and shows the amount step. The action bar's next item moves forward only when the
 * current step's check passes. Back moves one step at a time and finishes on the amount step. The
 * card entries are copied into the confirm fragment just before it is shown. submitDonate later
 * reads the amount and description fragments again, so they must still hold the user's entries
 * when it runs.
 */
package com.garmeren.android.activities.abstractactivity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.widget.Toast;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.model.Event;
import com.garmeren.module.fund.fragment.EditDonateAmountFragment;
import com.garmeren.module.fund.fragment.EditDonateConfirmFragment;
import com.garmeren.module.fund.fragment.EditDonateCreditFragment;
import com.garmeren.module.fund.fragment.EditDonateDescriptionFragment;

/**
 * Card payment wizard: amount, description, card, confirm. The confirm step posts a
 * ConfirmStripeEvent; the subclass then finds the payee (host) and calls submitDonate, which charges
 * the card and hands the amount on to recordPayInformation.
 */
public abstract class StripePayActivity extends DefaultActivity {
    /**
     * Static, so one answer is shared by every instance and stays set until answerPaid changes it.
     */
    private static boolean paid = false;

    /**
     * Read by onCreate when it builds the amount and confirm fragments, so a subclass must set
     * them before calling super.onCreate; if unset they are passed as null.
     */
    protected String amountTagText;
    protected String confirmTagText;
    /** The payee; the charge goes to its "stripeAccountId". */
    protected Event host;

    private ProgressDialog progressDialog;
    private EditDonateAmountFragment amountFragment;
    private EditDonateDescriptionFragment descriptionFragment;
    private EditDonateCreditFragment creditFragment;
    private EditDonateConfirmFragment confirmFragment;
    /**
     * Next and back compare this by identity against the four fragments, so it must always hold
     * one of them.
     */
    private Fragment currentFragment;

    /**
     * For tests only: whether the following charges answer paid.
     */
    public static void answerPaid(boolean answer) {
        paid = answer;
    }

    /**
     * Called straight from submitDonate on the paid path, with the amount step's value and the
     * description text as reason, on whatever thread submitDonate runs.
     */
    protected abstract void recordPayInformation(int amount, String reason);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        amountFragment = EditDonateAmountFragment.newInstance(amountTagText);
        descriptionFragment = EditDonateDescriptionFragment.newInstance();
        creditFragment = EditDonateCreditFragment.newInstance();
        confirmFragment = EditDonateConfirmFragment.newInstance(confirmTagText);
        // Registered before the first step is shown so events posted by the confirm step reach
        // this instance; onDestroy unregisters.
        EventBus.getBus().register(this);
        setFragment(amountFragment);
    }

    @Override
    protected void onDestroy() {
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.action_next) {
            if (currentFragment == amountFragment) {
                // An amount of zero or less keeps the wizard on the first step and shows no
                // message.
                if (amountFragment.getAmount() > 0) {
                    setFragment(descriptionFragment);
                }
            } else if (currentFragment == descriptionFragment) {
                setFragment(creditFragment);
            } else if (currentFragment == creditFragment) {
                // validateCard gives null for an acceptable card, otherwise a message that is
                // toasted while the user stays on the card step.
                String error = creditFragment.validateCard();
                if (error != null) {
                    Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
                } else {
                    creditFragment.saveInfo();
                    // The confirm step gets a snapshot of every entry at this moment; reaching it
                    // again after going back always passes through here, which refreshes it.
                    confirmFragment.bindData(amountFragment.getAmount(), creditFragment.getName(),
                            descriptionFragment.getDescription(), creditFragment.getNumber(),
                            creditFragment.getExpiredMonth(), creditFragment.getExpiredYear(),
                            creditFragment.getCVC(), creditFragment.getCountry(), creditFragment.getZipcode());
                    setFragment(confirmFragment);
                }
            }
        }
        // Every item, handled above or not, also goes on to the base class.
        return super.onOptionsItemSelected(item);
    }

    private void setFragment(Fragment fragment) {
        currentFragment = fragment;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Replace keeps one step in the container and adds nothing to the back stack, so stepping
        // back is done by onBackPressed.
        transaction.replace(R.id.fragment_container, fragment);
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        if (currentFragment == confirmFragment) {
            setFragment(creditFragment);
        } else if (currentFragment == creditFragment) {
            setFragment(descriptionFragment);
        } else if (currentFragment == descriptionFragment) {
            setFragment(amountFragment);
        } else {
            finish();
        }
    }

    protected void showProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A second call while a dialog is open does nothing; the dialog cannot be
                // cancelled by the user and closes only through dismissProgress.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(StripePayActivity.this);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }
            }
        });
    }

    protected void dismissProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    // Clearing the field lets the next showProgress create a new dialog.
                    progressDialog = null;
                }
            }
        });
    }

    /**
     * Charges the card to host's "stripeAccountId". Stand-in for the Stripe charge (Stripe's
     * service can't be reached here): it answers unpaid unless a test has called answerPaid(true).
     */
    protected void submitDonate() {
        // The paid path leaves any progress dialog open; only the unpaid path dismisses it here.
        if (paid) {
            recordPayInformation(amountFragment.getAmount(), descriptionFragment.getDescription());
        } else {
            dismissProgress();
            // Posted through runOnUiThread so the toast works whichever thread called
            // submitDonate.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(StripePayActivity.this, R.string.try_again, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
