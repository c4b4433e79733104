/*
 * Mutable group of MapPoints with a marker id, x/y and coordinates; points starts empty.
 */
package com.garmeren.android.common.map;

import java.util.ArrayList;
import java.util.List;

public class MapGroup {
    public String markerId;
    public List<MapPoint> points = new ArrayList<>();
    public int x;
    public int y;
    public Double lat;
    public Double lng;
}
