package com.garmeren.android.common.location;

import android.content.Context;

/**
 * Implemented by the geocoder plugin that PluginManager loads; GeocoderProxy forwards to it.
 */
public interface GeocoderCore {
    void setContext(Context context);
    void searchGeoByAddress(String address, SearchGeoCallback callback);
    /**
     * A reverse search answers with one location through SearchAddressCallback.
     */
    void searchAddressByGeo(double lat, double lng, SearchAddressCallback callback);
    /**
     * A keyword search answers with a list, like an address search does.
     */
    void searchAddressByKey(String key, SearchGeoCallback callback);
}
