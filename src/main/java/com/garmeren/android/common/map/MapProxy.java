/*
 * Builds map controllers and static map image URLs. generateController hands the context to the
 * plugin manager. parseMapUrl picks a provider by checking whether the AMap 2D SDK class can be
 * loaded. If it can, it builds an AMap URL; if not, it builds a signed Google Static Maps URL. It
 * logs the URL either way.
 */
package com.garmeren.android.common.map;

import android.content.Context;

import com.garmeren.android.common.PluginManager;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.MapUrlSigner;

public class MapProxy {
    /**
     * GOOGLE_API_KEY and AMAP_STATIC_KEY are appended to the URLs below; all three fields are
     * public and non-final, so they can be set before any URL is built.
     */
    public static String GOOGLE_API_KEY = "YOUR_GOOGLE_API_KEY";
    public static String GOOGLE_STATIC_MAP_SECRET = "googlemapsecret";
    public static String AMAP_STATIC_KEY = "amapstatickey";

    public static MapController generateController(Context context) {
        MapController controller = (MapController) PluginManager.pluginMap(context);
        return controller;
    }

    public static String parseMapUrl(Double lat, Double lng, String color, int width, int height) {
        String mapUrl;
        try {
            // Loading the class only probes for its presence; a ClassNotFoundException selects the
            // Google path.
            Class.forName("com.amap.api.maps2d.AMap");
            mapUrl = parseAMapUrl(lat, lng, color, width, height);
        } catch (ClassNotFoundException e) {
            mapUrl = parseGMapUrl(lat, lng, color, width, height);
        }
        CLog.i("StaticMapUrl", mapUrl);
        return mapUrl;
    }

    private static String parseGMapUrl(Double lat, Double lng, String color, int width, int height) {
        String url = "http://maps.googleapis.com/maps/api/staticmap?zoom=16&size=" + width + "x" + height + "&center=" +
                lat + "," + lng + "&markers=" + lat + "," + lng + "," + color + "&key=" + GOOGLE_API_KEY;
        String signedUrl = MapUrlSigner.signerUrl(url);
        return signedUrl;
    }

    private static String parseAMapUrl(Double lat, Double lng, String color, int width, int height) {
        // Only the literal "red" becomes a hex colour, other values pass through, and a null color
        // throws NullPointerException here. AMap takes lng before lat and the size as W*H. For
        // example, lat 31.2, lng 121.5 and 300x200 give location=121.5,31.2 and size=300*200.
        color = color.equals("red") ? "0xFF0000" : color;
        String url = "http://restapi.amap.com/v3/staticmap?location=" + lng + "," + lat + "&zoom=16&size=" + width + "*" + height + "&markers=small," + color + ",A:" + lng + "," + lat + "&key=" + AMAP_STATIC_KEY;
        return url;
    }
}
