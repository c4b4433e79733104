package com.garmeren.android.common.pay;

import android.os.Bundle;

/**
 * Result of a payment: ret 1 is paid; msg tells why otherwise; extra carries the plugin's order data.
 */
public interface PayCallback {
    /**
     * ret 1 means paid. Any other value is a failure, and msg explains it.
     */
    void payCallback(int ret, String msg, Bundle extra);
}
