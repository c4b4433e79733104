// Plain stand-in for the MobileAds class of the Google Mobile Ads SDK (com.google.android.gms.ads),
// which the package registry does not serve: only the part of it this app uses. No ads are loaded.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /** There is no ad service to set up. */
    public static void initialize(Context context, String applicationCode) {
    }
}
