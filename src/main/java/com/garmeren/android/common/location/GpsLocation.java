/*
 * Value holder for a position fix. Which fields are filled depends on the constructor.
 */
package com.garmeren.android.common.location;

public class GpsLocation {
    /**
     * These are boxed, and the address-only constructor leaves them null, so code that unboxes
     * them, as LocationProxy.onLocationChanged does, needs a fix built with coordinates.
     */
    public Double lat;
    public Double lng;
    public String address;
    public String city;

    public float speed;
    public float accuracy;
    public Long time;

    public GpsLocation(String address, String city) {
        this.address = address;
        this.city = city;
    }

    public GpsLocation(Double lat, Double lng, String address, String city) {
        this.lat = lat;
        this.lng = lng;
        this.address = address;
        this.city = city;
    }

    /**
     * This constructor leaves city null and boxes the primitive time into the Long field.
     */
    public GpsLocation(Double lat, Double lng, String address, float speed,float mAccuracy,long time) {
        this.lat = lat;
        this.lng = lng;
        this.address = address;
        this.speed = speed;
        this.accuracy = mAccuracy;
        this.time = time;
    }
}
