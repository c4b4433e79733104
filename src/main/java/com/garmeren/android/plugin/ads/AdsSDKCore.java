/*
 * Shows one ad inside a container the caller supplies, trying Google Mobile Ads first and
 * switching to Amazon ads when the Google request fails. insertAds stores the activity, container
 * and style in fields that both loaders read, then starts the Google path. The Google failure
 * listener calls doAmazon, which clears the container and puts an Amazon view in place of the
 * Google one. App keys and unit ids are read from application meta-data. destroy releases
 * whichever of the two views has been created.
 */
package com.garmeren.android.plugin.ads;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;
import com.garmeren.android.common.ads.AdsCore;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.SystemUtil;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public class AdsSDKCore implements AdsCore {

    private static final String TAG = "AdsSDKCore";
    private AdLayout amazonAdView;
    private AdView googleAdView;
    private Activity mActivity;
    private ViewGroup mContainer;

    /**
     * 广告大小
     * 0：banner
     * 1：middle
     */
    private int layoutStyle;

    @Override
    public void insertAds(Activity activity, ViewGroup container, int style) {
        // These fields are overwritten on each call, so a later insertAds points both loaders at
        // the new activity, container and style.
        mActivity = activity;
        mContainer = container;
        layoutStyle = style;
        doGoogle();
    }

    private void doH2() {
    }

    private void doAmazon() {
        // Clearing first removes the Google view that failed, so the Amazon view is the only ad
        // left in the container.
        mContainer.removeAllViews();

        // The key comes from the AMAZON_ADS_APP_KEY meta-data entry and is registered before any
        // AdLayout is created or loaded.
        String key = SystemUtil.getApplicationMetaData(mActivity, "AMAZON_ADS_APP_KEY");
        AdRegistration.setAppKey(key);

        if (layoutStyle == LAYOUT_RECTANGLE) {
            amazonAdView = new AdLayout(mActivity, com.amazon.device.ads.AdSize.SIZE_300x250);
        } else if (layoutStyle == LAYOUT_RECTANGLE) {
            amazonAdView = new AdLayout(mActivity, com.amazon.device.ads.AdSize.SIZE_320x50);
        } else {
            amazonAdView = new AdLayout(mActivity, com.amazon.device.ads.AdSize.SIZE_AUTO);
        }

        // The view actually added to the container is built from this size: LAYOUT_RECTANGLE gives
        // 300x250 and any other style gives 320x50.
        com.amazon.device.ads.AdSize size = (layoutStyle == LAYOUT_RECTANGLE) ? com.amazon.device.ads.AdSize.SIZE_300x250 : com.amazon.device.ads.AdSize.SIZE_320x50;
        amazonAdView = new AdLayout(mActivity, size);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mContainer.addView(amazonAdView, layoutParams);

        // Default targeting options are used. The listener only logs a failure, and no further
        // fallback follows on this path.
        final AdTargetingOptions adOptions = new AdTargetingOptions();

        amazonAdView.setListener(new com.amazon.device.ads.AdListener() {
            @Override
            public void onAdLoaded(Ad ad, AdProperties adProperties) {
            }

            @Override
            public void onAdFailedToLoad(Ad ad, AdError adError) {
                CLog.i(TAG, "Amazon load ads failed, " + adError.getCode() + " : " + adError.getMessage());
            }

            @Override
            public void onAdExpanded(Ad ad) {
            }

            @Override
            public void onAdCollapsed(Ad ad) {
            }

            @Override
            public void onAdDismissed(Ad ad) {
            }

        });
        amazonAdView.loadAd(adOptions);
    }

    private void doGoogle() {
        // Removes anything a previous insertAds left behind before the new view is added.
        mContainer.removeAllViews();

        String adsID = SystemUtil.getApplicationMetaData(mActivity, "GOOGLE_ADS_APP_ID");
        String adsUnit = SystemUtil.getApplicationMetaData(mActivity, "GOOGLE_ADS_UNIT_ID");

        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(mActivity, adsID);

        googleAdView = new AdView(mActivity);
        // The style chooses the size: LAYOUT_RECTANGLE gives MEDIUM_RECTANGLE, LAYOUT_BARNER gives
        // BANNER, and any other value gives SMART_BANNER.
        if (layoutStyle == LAYOUT_RECTANGLE) {
            googleAdView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        } else if (layoutStyle == LAYOUT_BARNER) {
            googleAdView.setAdSize(AdSize.BANNER);
        } else {
            googleAdView.setAdSize(AdSize.SMART_BANNER);
        }
        googleAdView.setAdUnitId(adsUnit);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mContainer.addView(googleAdView, layoutParams);

        // 请求获得广告
        AdRequest adRequest = new AdRequest.Builder().build();

        // 设置广告 Listener，加载失败时改用 Amazon 广告
        googleAdView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                CLog.i(TAG, "google load ads failed, " + errorCode);
                // Every Google failure switches to Amazon. googleAdView stays set, so destroy
                // still releases it.
                doAmazon();
            }
        });

        // 加载广告
        googleAdView.loadAd(adRequest);
    }

    @Override
    public void destroy() {
        // Either view may be null: the Amazon view exists only after a Google failure, and neither
        // view exists before insertAds.
        if (this.googleAdView != null)
            googleAdView.destroy();

        if (this.amazonAdView != null)
            amazonAdView.destroy();
    }

}
