/*
 * Shows a map for either a room or a single point, depending on which newInstance factory built
 * the fragment. The map controller comes from MapProxy and may be null, in which case the view
 * stays empty and nothing is loaded. In point mode the point is pinned once the map finishes
 * initialising. In room mode the room is fetched through EventProxy while the map starts, and
 * showRoom pins and frames it once both are ready. Lifecycle calls and saved state are passed on
 * to the controller.
 */
package com.garmeren.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garmeren.android.R;
import com.garmeren.android.common.map.MapController;
import com.garmeren.android.common.map.MapEventCallback;
import com.garmeren.android.common.map.MapPoint;
import com.garmeren.android.common.map.MapProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;

import java.util.List;

/**
 * The map of a room: its place pinned and framed by its radius; or one place given by its
 * latitude and longitude.
 */
public class MapFragment extends Fragment {

    /**
     * This stays 0 for the point factory, because Bundle.getLong returns 0 for a missing key.
     */
    private Long roomId;
    private MapController mMapController;
    /**
     * Set on the UI thread once the room has loaded; it is null until then.
     */
    private Event room;
    /**
     * Non-null only for the point factory, and it also decides whether the room is fetched at all.
     */
    private MapPoint point;

    public static MapFragment newInstance(Long roomId) {
        MapFragment fragment = new MapFragment();
        Bundle args = new Bundle();
        args.putLong("ROOM_ID", roomId);
        fragment.setArguments(args);
        return fragment;
    }

    public static MapFragment newInstance(double lat, double lng) {
        MapFragment fragment = new MapFragment();
        Bundle args = new Bundle();
        args.putDouble("lat", lat);
        args.putDouble("lng", lng);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        roomId = getArguments().getLong("ROOM_ID");
        // The presence of "lat" alone marks the point form; "lng" is read without being checked.
        if (getArguments().containsKey("lat")) {
            point = new MapPoint();
            point.lat = getArguments().getDouble("lat");
            point.lng = getArguments().getDouble("lng");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup contentView = (ViewGroup) inflater.inflate(R.layout.fragment_map, container, false);
        mMapController = MapProxy.generateController(getActivity());
        if (mMapController != null) {
            mMapController.setMapEventCallback(new MapEventCallback() {
                @Override
                public void onInitComplete() {
                    // Once the map is ready, a point is pinned straight away; in room mode,
                    // showRoom does nothing yet if the room has not arrived.
                    if (point != null) {
                        mMapController.setPoint(point);
                    } else {
                        showRoom();
                    }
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
            contentView.addView(mMapController.getMapView(contentView.getContext(), savedInstanceState),
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // The room is fetched only in room mode, and only when a controller exists.
            if (point == null) EventProxy.getInstance().getEvent(roomId, new EventCallback() {
                @Override
                public void callback(final Event event) {
                    // A ret of 1 marks success. A detached fragment skips the update because
                    // getActivity is then null. The work moves to the UI thread before it touches
                    // room and the map.
                    if (ret == 1 && event != null && getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                room = event;
                                showRoom();
                            }
                        });
                    }
                }
            });
        }
        return contentView;
    }

    /**
     * Runs when the room has loaded and again when the map is ready; whichever comes second pins it.
     */
    private void showRoom() {
        if (room != null && mMapController.isMapReady()) {
            MapPoint point = new MapPoint();
            point.id = room.ID;
            point.lat = room.getLat();
            point.lng = room.getLng();
            point.radius = room.Radius;
            point.title = room.getTitle();
            point.type = room.getItemType();
            mMapController.setPoint(point);
            // A room with no positive radius is framed at 1000 instead: Radius 0 looks at the
            // point with 1000, while Radius 250 keeps 250.
            mMapController.lookAt(point.lat, point.lng, room.Radius > 0 ? room.Radius : 1000d);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mMapController != null) {
            mMapController.onResume();
        }
    }

    @Override
    public void onPause() {
        if (mMapController != null) {
            mMapController.onPause();
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mMapController != null) {
            // The controller saves its map state into the same bundle, which onCreateView later
            // hands back to getMapView.
            mMapController.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onDestroy() {
        if (mMapController != null) {
            // The controller is destroyed in onDestroy, not onDestroyView, and before the
            // fragment's own super call.
            mMapController.onDestroy();
        }
        super.onDestroy();
    }
}
