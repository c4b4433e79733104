package com.garmeren.android.common.location;

/**
 * Result of a reverse geocoding search: the address of a position.
 */
public interface SearchAddressCallback {
    /**
     * ret tells whether the search succeeded. Read location only when it is true.
     */
    void callback(boolean ret, GpsLocation location);
}
