/*
 * Builds plugin objects by reflection from fully qualified class names and returns them as raw
 * Objects that callers cast to the interface they expect. Login, share and pay plugins are looked
 * up by integer index into three arrays. Map, location and geocoder plugins pick a class from
 * TransferConfig's isInChina flag and, for map and location, from Google Play services
 * availability. When loading fails, getPlugin returns null, so callers have to handle null, as the
 * proxies in this document do.
 */
package com.garmeren.android.common;

import android.content.Context;

import com.garmeren.android.transfer.TransferConfig;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class PluginManager {

    /**
     * These values index PLUGINS_LOGIN (0 to 10) and PLUGINS_SHARE, which has only indexes 0 to 4.
     */
    public static final int PLUGIN_WECHAT = 0;
    public static final int PLUGIN_WEIBO = 1;
    public static final int PLUGIN_FACEBOOK = 2;
    public static final int PLUGIN_TWITTER = 3;
    public static final int PLUGIN_TIMELINE = 4;

    public static final int PLUGIN_SYSTEM = 5;
    public static final int PLUGIN_SMS = 6;
    public static final int PLUGIN_EMAIL = 7;
    public static final int PLUGIN_INSTAGRAM = 8;
    public static final int PLUGIN_GOOGLEPLUS = 9;
    public static final int PLUGIN_LINKEDIN = 10;

    /**
     * The pay constants index PLUGINS_PAY and reuse the same numbers as the constants above, so
     * the two sets can't be mixed.
     */
    public static final int PLUGIN_PAY_PAYPAL = 0;
    public static final int PLUGIN_PAY_WECHAT = 1;
    public static final int PLUGIN_PAY_ALIPAY = 2;
    public static final int PLUGIN_PAY_STRIPE = 3;
    public static final int PLUGIN_PAY_GOOGLE = 4;

    /**
     * Indexes 4 and 5 hold empty strings.
     */
    private static final  String PLUGINS_LOGIN[] = {
            "com.garmeren.android.plugin.wechat.LoginSDKCore",
            "com.garmeren.android.plugin.weibo.LoginSDKCore",
            "com.garmeren.android.plugin.facebook.LoginSDKCore",
            "com.garmeren.android.plugin.twitter.LoginSDKCore",
            "",
            "",
            "com.garmeren.android.plugin.sms.LoginSDKCore",
            "com.garmeren.android.plugin.email.LoginSDKCore",
            "com.garmeren.android.plugin.instagram.LoginSDKCore",
            "com.garmeren.android.plugin.googleplus.LoginSDKCore",
            "com.garmeren.android.plugin.linkedin.LoginSDKCore"
    };

    /**
     * Index 4 (PLUGIN_TIMELINE) names the same class as index 0.
     */
    public static final String PLUGINS_SHARE[] = {
            "com.garmeren.android.plugin.wechat.ShareSDKCore",
            "com.garmeren.android.plugin.weibo.ShareSDKCore",
            "com.garmeren.android.plugin.facebook.ShareSDKCore",
            "com.garmeren.android.plugin.twitter.ShareSDKCore",
            "com.garmeren.android.plugin.wechat.ShareSDKCore",
    };

    public static final String PLUGIN_ADS= "com.garmeren.android.plugin.ads.AdsSDKCore";

    public static final  String PLUGINS_PAY[] = {
            "com.garmeren.android.plugin.paypal.PaySDKCore",
            "com.garmeren.android.plugin.wechat.PaySDKCore",
            "com.garmeren.android.plugin.alipay.PaySDKCore",
            "com.garmeren.android.plugin.stripe.PaySDKCore",
            "com.garmeren.android.plugin.googlepay.PaySDKCore",
    };

    /**
     * The array lookup runs before getPlugin, so an out-of-range type throws instead of returning
     * null. For example, pluginShare(PLUGIN_SMS) reads index 6 of a 5-entry array and throws
     * ArrayIndexOutOfBoundsException.
     */
    public static Object pluginLogin(int type) {
        return getPlugin(PLUGINS_LOGIN[type]);
    }

    public static Object pluginShare(int type) {
        return getPlugin(PLUGINS_SHARE[type]);
    }

    public static Object pluginPay(int type) {
        return getPlugin(PLUGINS_PAY[type]);
    }

    public static Object pluginAds() {
        return getPlugin(PLUGIN_ADS);
    }

    public static Object pluginPush() {
        return getPlugin("com.garmeren.android.plugin.getui.PushSDKCore");
    }

    /**
     * The amap class is chosen unless the app is outside China and Play services reports SUCCESS;
     * only then is the gmap class used.
     */
    public static Object pluginMap(Context context) {
        Object map = null;
        String className = null;
        if (TransferConfig.get().isInChina)
            className = "com.garmeren.android.plugin.amap.AMapController";
        else if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS)
            className = "com.garmeren.android.plugin.gmap.GoogleMapController";
        else
            className = "com.garmeren.android.plugin.amap.AMapController";
        map = getPlugin(className);
        return map;
    }

    /**
     * Uses the same choice as pluginMap: glocation only outside China with Play services
     * available, otherwise alocation.
     */
    public static Object pluginLocation(Context context) {
        String className = null;

        if (TransferConfig.get().isInChina)
            className = "com.garmeren.android.plugin.alocation.LocationSDKCore";
        else if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS)
            className = "com.garmeren.android.plugin.glocation.LocationSDKCore";
        else
            className = "com.garmeren.android.plugin.alocation.LocationSDKCore";

        return getPlugin(className);
    }

    /**
     * Play services are not checked here, so outside China the glocation class is always chosen.
     */
    public static Object pluginGeocoder() {
        String className;
        if (TransferConfig.get().isInChina)
            className = "com.garmeren.android.plugin.alocation.GeocoderSDKCore";
        else
            className = "com.garmeren.android.plugin.glocation.GeocoderSDKCore";
        return getPlugin(className);
    }

    /**
     * Each call creates a new instance through the public no-arg constructor. Only the three
     * caught exceptions become null; an exception thrown by the constructor itself still
     * propagates.
     */
    public static Object getPlugin(String name) {
        Object res = null;
        try {
            Class cls = Class.forName(name);
            res = cls.newInstance();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
        return res;
    }
}
