// Plain stand-in for the AdRegistration class of the Amazon Mobile Ads SDK (com.amazon.device.ads),
// which the package registry does not serve: only the part of it this app uses.
package com.amazon.device.ads;

public class AdRegistration {
    private static String sAppKey;

    /**
     * Only stores the key, unlike the Amazon Mobile Ads SDK, which registers the app with it.
     */
    public static void setAppKey(String appKey) {
        sAppKey = appKey;
    }
}
