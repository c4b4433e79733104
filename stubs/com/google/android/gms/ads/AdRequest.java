// Plain stand-in for the AdRequest class of the Google Mobile Ads SDK (com.google.android.gms.ads),
// which the package registry does not serve: only the part of it this app uses.
package com.google.android.gms.ads;

/**
 * A request for one ad.
 */
public final class AdRequest {
    /** The ad server had no ad to return. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
