package com.garmeren.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garmeren.android.R;
import com.garmeren.android.common.map.MapController;
import com.garmeren.android.common.map.MapEventCallback;
import com.garmeren.android.common.map.MapPoint;
import com.garmeren.android.common.map.MapProxy;

import java.util.List;

/**
 * Shows one place on the map: a pin at the latitude and longitude it is opened with.
 */
public class MapShowActivity extends DefaultActivity {

    private MapController mMapController;
    private MapPoint point;

    public static void goActivity(Context context, Double lat, Double lng) {
        Intent intent = new Intent(context, MapShowActivity.class);
        intent.putExtra("lat", lat);
        intent.putExtra("lng", lng);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_show);
        setActionBarTitle(getString(R.string.location));
        point = new MapPoint();
        point.lat = getIntent().getDoubleExtra("lat", 0);
        point.lng = getIntent().getDoubleExtra("lng", 0);

        ViewGroup mapContainer = (ViewGroup) findViewById(R.id.map_container);
        mMapController = MapProxy.generateController(this);
        if (mMapController != null) {
            mMapController.setMapEventCallback(new MapEventCallback() {
                @Override
                public void onInitComplete() {
                    mMapController.setPoint(point);
                }

                @Override
                public void callback(List<MapPoint> mapPoints) {
                }

                @Override
                public void callback(MapPoint mapPoint) {
                }

                @Override
                public void onLocationChanged(List<MapPoint> mapPoints) {
                }

                @Override
                public void onLocationChanged(double lat, double lng, double radius) {
                }
            });
            mapContainer.addView(mMapController.getMapView(this, savedInstanceState),
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mMapController != null) {
            mMapController.onResume();
        }
    }

    @Override
    protected void onPause() {
        if (mMapController != null) {
            mMapController.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mMapController != null) {
            mMapController.onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onDestroy() {
        if (mMapController != null) {
            mMapController.onDestroy();
        }
        super.onDestroy();
    }
}
