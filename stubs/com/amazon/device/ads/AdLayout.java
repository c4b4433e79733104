// Plain stand-in for the AdLayout view of the Amazon Mobile Ads SDK (com.amazon.device.ads), which
// the package registry does not serve: only the part of it this app uses. It loads and shows
// nothing: every load reports NO_FILL.
package com.amazon.device.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/**
 * An empty ad view.
 */
public class AdLayout extends FrameLayout implements Ad {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final AdSize mAdSize;
    private AdListener mListener;
    private boolean mDestroyed;

    public AdLayout(Activity activity, AdSize adSize) {
        super(activity);
        mAdSize = adSize;
    }

    public void setListener(AdListener listener) {
        mListener = listener;
    }

    /**
     * Reports, on the main looper, that there is no ad.
     *
     * @return whether the load was started; false once destroyed
     */
    public boolean loadAd(AdTargetingOptions options) {
        if (mDestroyed) {
            return false;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mDestroyed && mListener != null) {
                    // The SDK calls onAdLoaded once an ad is shown, but this view never does.
                    mListener.onAdFailedToLoad(AdLayout.this, new AdError(AdError.ErrorCode.NO_FILL, "No ad to show"));
                }
            }
        });
        return true;
    }

    public void destroy() {
        mDestroyed = true;
        mHandler.removeCallbacksAndMessages(null);
    }
}
