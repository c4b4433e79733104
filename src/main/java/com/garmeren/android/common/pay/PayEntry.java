package com.garmeren.android.common.pay;

/**
 * Plain data holder for one payment; plugin is set by PayProxy.pay.
 */
public class PayEntry {
    /**
     * The number of the pay plugin to use. PayProxy.pay fills it in, so callers do not set it.
     */
    public int plugin;
    public float amount;
    public String description;
    public String orderID;
    public String currency;
    public String productID;
}
