package com.garmeren.android.common.location;

import java.util.List;

/**
 * Result of an address or keyword search: the matching positions.
 */
public interface SearchGeoCallback {
    /**
     * ret tells whether the search succeeded. The list holds the matches only when it is true.
     */
    void callback(boolean ret, List<GpsLocation> locations);
}
