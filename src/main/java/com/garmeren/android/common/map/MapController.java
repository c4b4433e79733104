/*
 * Contract a map plugin implements. It creates the map view from saved state, places points, moves
 * the camera, reports events through a MapEventCallback and fills marker popups through a
 * MapPopupViewHolder. The lifecycle methods take the host's own onPause, onResume,
 * onSaveInstanceState, onLowMemory and onDestroy calls.
 */
package com.garmeren.android.common.map;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import java.util.List;

public interface MapController {
    int MAP_MODE_STANDARD = 0, MAP_MODE_HYBRID = 1, MAP_MODE_SATELLITE = 2;
    int MARKER_MODE_POINT = 0, MARKER_MODE_GROUP = 1;

    View getMapView(Context context, Bundle mapState);

    void setMapType(int type);

    void setPoint(MapPoint point);

    MapPoint getPoint();

    void setPoints(int mode, List<MapPoint> points);

    boolean isMapReady();

    void lookAt(Double lng, Double lat, Double range);

    void setUntouchable(boolean untouchable);

    List getList();

    void setInitialRange(int range);

    void setMapEventCallback(MapEventCallback mapEventCallback);

    void onPause();

    void onResume();

    void onSaveInstanceState(Bundle outState);

    void onLowMemory();

    void onDestroy();

    void setMarkPopupHolder(MapPopupViewHolder holder);
}
