/*
 * Forwards geocoding requests to the plugin chosen by PluginManager.pluginGeocoder, after handing
 * it the context. When no plugin loads, every search is dropped silently.
 */
package com.garmeren.android.common.location;

import android.content.Context;

import com.garmeren.android.common.PluginManager;

public class GeocoderProxy {
    private GeocoderCore core;

    public GeocoderProxy(Context context) {
        init(context);
    }

    /**
     * Calling init again swaps in a fresh plugin. If loading returns null, the previous core stays
     * in place.
     */
    public void init(Context context) {
        Object obj = PluginManager.pluginGeocoder();
        if (obj != null) {
            this.core = (GeocoderCore) obj;
            this.core.setContext(context);
        }
    }

    /**
     * Without a core, the callback is never invoked, so callers can't tell a dropped request from
     * a pending one.
     */
    public void searchGeoByAddress(String address,SearchGeoCallback callback) {
        if (this.core != null)
            this.core.searchGeoByAddress(address,callback);
    }

    public void searchAddressByGeo(double latitude, double longitude, SearchAddressCallback callback) {
        if (this.core != null)
            this.core.searchAddressByGeo( latitude, longitude,callback);
    }

    public void searchAddressByKey(String key, SearchGeoCallback callback) {
        if (this.core != null)
            this.core.searchAddressByKey( key,callback);
    }

}
