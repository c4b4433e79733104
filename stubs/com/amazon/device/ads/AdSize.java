// Plain stand-in for the AdSize class of the Amazon Mobile Ads SDK (com.amazon.device.ads), which
// the package registry does not serve: only the part of it this app uses.
package com.amazon.device.ads;

/**
 * An ad size in dp; SIZE_AUTO lets the ad pick one that fits (0 x 0).
 */
public final class AdSize {
    public static final AdSize SIZE_300x250 = new AdSize(300, 250);
    public static final AdSize SIZE_320x50 = new AdSize(320, 50);
    public static final AdSize SIZE_AUTO = new AdSize(0, 0);

    private final int mWidth;
    private final int mHeight;

    private AdSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }
}
