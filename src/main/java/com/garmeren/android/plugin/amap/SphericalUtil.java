package com.garmeren.android.plugin.amap;

import com.amap.api.maps2d.model.LatLng;

/**
 * Great-circle geometry on a sphere of the earth's equatorial radius.
 */
public class SphericalUtil {
    private static final double EARTH_RADIUS = 6378137.0;

    /**
     * The point reached by going distance metres from from, heading degrees clockwise from north.
     */
    public static LatLng computeOffset(LatLng from, double distance, double heading) {
        // Angular distance in radians; e.g. 6,378,137 m is 1 radian.
        double d = distance / EARTH_RADIUS;
        double h = Math.toRadians(heading);
        double lat1 = Math.toRadians(from.latitude);
        double lng1 = Math.toRadians(from.longitude);
        double sinLat2 = Math.sin(lat1) * Math.cos(d) + Math.cos(lat1) * Math.sin(d) * Math.cos(h);
        double lat2 = Math.asin(sinLat2);
        // Longitude is not wrapped, so a path across ±180° can return values outside that range.
        double lng2 = lng1 + Math.atan2(Math.sin(h) * Math.sin(d) * Math.cos(lat1), Math.cos(d) - Math.sin(lat1) * sinLat2);
        return new LatLng(Math.toDegrees(lat2), Math.toDegrees(lng2));
    }
}
