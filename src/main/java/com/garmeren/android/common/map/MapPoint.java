/*
 * Mutable map point; boxed fields such as id, lat, lng and radius start null.
 */
package com.garmeren.android.common.map;

public class MapPoint {
    public Long id;
    public Double lng;
    public Double lat;
    public Double radius;
    public String markerId;
    public String title;
    public String url;
    public int type;
    public String descripteion;
}
