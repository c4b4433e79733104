package com.garmeren.android.common.location;

/**
 * Receives each position the location plugin reports.
 */
public interface OnLocationChangedListener {
    /**
     * Called once for each position the plugin reports to the listener given to LocationCore.init.
     */
    void onLocationChanged(GpsLocation location);
}
