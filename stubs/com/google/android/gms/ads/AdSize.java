// Plain stand-in for the AdSize class of the Google Mobile Ads SDK (com.google.android.gms.ads),
// which the package registry does not serve: only the part of it this app uses.
package com.google.android.gms.ads;

/**
 * A banner size in dp; the smart banner takes the full width (-1) and an automatic height (-2).
 */
public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    private final int mWidth;
    private final int mHeight;

    public AdSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }
}
