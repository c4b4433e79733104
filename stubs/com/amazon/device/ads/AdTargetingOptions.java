// Plain stand-in for the AdTargetingOptions class of the Amazon Mobile Ads SDK
// (com.amazon.device.ads), which the package registry does not serve: only the part of it this app
// uses.
package com.amazon.device.ads;

/**
 * Targeting for an ad load; the app sets none.
 */
public class AdTargetingOptions {
    public AdTargetingOptions() {
    }
}
