// Plain stand-in for the AdListener class of the Google Mobile Ads SDK (com.google.android.gms.ads),
// which the package registry does not serve: only the part of it this app uses.
package com.google.android.gms.ads;

/**
 * Told how an ad load went.
 */
public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }
}
