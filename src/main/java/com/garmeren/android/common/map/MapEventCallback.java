/*
 * Receives map events from a controller: init completion, point lists or single points, and
 * location changes.
 */
package com.garmeren.android.common.map;

import java.util.List;

public interface MapEventCallback {
    void onInitComplete();
    void callback(List<MapPoint> mapPoints);
    void callback(MapPoint mapPoints);
    void onLocationChanged(List<MapPoint> mapPoints);
    void onLocationChanged(double lat, double lng, double radius);
}
