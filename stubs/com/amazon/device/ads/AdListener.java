// Plain stand-in for the AdListener interface of the Amazon Mobile Ads SDK (com.amazon.device.ads),
// which the package registry does not serve: only the part of it this app uses.
package com.amazon.device.ads;

/**
 * Told what happens to an ad.
 */
public interface AdListener {
    void onAdLoaded(Ad ad, AdProperties adProperties);

    void onAdFailedToLoad(Ad ad, AdError error);

    void onAdExpanded(Ad ad);

    void onAdCollapsed(Ad ad);

    void onAdDismissed(Ad ad);
}
