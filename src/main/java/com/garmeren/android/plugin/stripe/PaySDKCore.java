package com.garmeren.android.plugin.stripe;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garmeren.android.common.pay.PayCallback;
import com.garmeren.android.common.pay.PayCore;
import com.garmeren.android.common.pay.PayEntry;

/**
 * Stand-in for the Stripe pay plugin (Stripe's payment service can't be reached here): every
 * payment answers unpaid, unless a test has called answerPaid(true).
 */
public class PaySDKCore implements PayCore {

    /**
     * Static, so one answerPaid call holds for every instance until it is changed.
     */
    private static boolean paid = false;

    /**
     * For tests only: whether the following payments answer paid.
     */
    public static void answerPaid(boolean answer) {
        paid = answer;
    }

    @Override
    public boolean beInstalled(Activity activity) {
        // Always true, so callers go straight to pay.
        return true;
    }

    @Override
    public void pay(Activity activity, PayEntry entry, PayCallback callback) {
        Bundle extra = new Bundle();
        // Code 1 means paid and 0 unpaid; either way the extras Bundle is empty but not null.
        if (paid) {
            callback.payCallback(1, null, extra);
        } else {
            callback.payCallback(0, "Stripe payment not completed", extra);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void destroy() {

    }
}
