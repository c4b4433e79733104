package com.garmeren.android.utils;

import android.util.Base64;

import com.garmeren.android.common.map.MapProxy;

import java.net.URL;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs static-map URLs for the map provider's signature check: HMAC-SHA1 over the path and
 * query, keyed with MapProxy.GOOGLE_STATIC_MAP_SECRET (URL-safe Base64), appended as
 * "&signature=" in URL-safe Base64.
 */
public class MapUrlSigner {

    /**
     * The signed URL; the URL unchanged when the secret or the URL cannot be used for signing.
     */
    public static String signerUrl(String url) {
        try {
            URL u = new URL(url);
            String resource = u.getPath() + '?' + u.getQuery();
            byte[] key = Base64.decode(MapProxy.GOOGLE_STATIC_MAP_SECRET, Base64.URL_SAFE);
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            byte[] signature = mac.doFinal(resource.getBytes("UTF-8"));
            // Appended with "&", so the URL must already have a query; nothing may be added after
            // signing. NO_WRAP keeps the value on one line.
            return url + "&signature=" + Base64.encodeToString(signature, Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (Exception e) {
            CLog.e("MapUrlSigner", "map url left unsigned: " + e);
            return url;
        }
    }
}
