/*
 * Adapts an AMap 2D MapView to the MapController interface: it builds the view, draws markers for
 * single points or for screen-space clusters of points, and reports camera moves and taps back
 * through a MapEventCallback. getMapView must run first, because it creates the map that every
 * other method uses. setPoints and setPoint keep the datas list in step with the markers drawn.
 * whichPointShown later scans datas to find which points lie on screen. One MapPopupViewHolder
 * view serves as the info window for every marker, so its data is rebound just before each window
 * is shown.
 */
package com.garmeren.android.plugin.amap;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMapOptions;
import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.Projection;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.common.map.MapController;
import com.garmeren.android.common.map.MapEventCallback;
import com.garmeren.android.common.map.MapGroup;
import com.garmeren.android.common.map.MapPoint;
import com.garmeren.android.common.map.MapPopupViewHolder;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class AMapController implements MapController, AMap.InfoWindowAdapter, AMap.OnInfoWindowClickListener {
    private static final String TAG = "AMapController";
    private Context mContext;
    private AMap map;
    private MapPoint mPoint;
    private MapEventCallback eventCallback;
    private MapView mMapView;

    /**
     * Zoom level that setPoint uses when it centres the camera on a point.
     */
    private float zoom = 14;

    /**
     * Set by onResume and cleared by onPause; camera-change reports are sent only while it is
     * true.
     */
    private boolean isResume = false;
    private MapPopupViewHolder popupHolder;
    /**
     * Holds the MapPoint or MapGroup behind each marker currently on the map, in insertion order;
     * both setters clear it together with the map.
     */
    private List datas = new ArrayList();
    /**
     * Rebuilt by whichPointShown and returned by getList; it stays null until the first scan that
     * has a callback set.
     */
    private List<MapPoint> shownList;

    @Override
    public void setMapEventCallback(MapEventCallback callback) {
        this.eventCallback = callback;
    }

    @Override
    public View getMapView(Context context, Bundle savedInstanceState) {
        this.mContext = context;
        AMapOptions options = new AMapOptions();
        options.scrollGesturesEnabled(false);
        options.scaleControlsEnabled(false);
        options.zoomControlsEnabled(false);
        options.zoomGesturesEnabled(false);
        mMapView = new MapView(context);
        mMapView.onCreate(savedInstanceState);

        map = mMapView.getMap();

        // The Handler binds to the calling thread's looper, so onInitComplete is delivered on that
        // thread 500 ms after the view is built.
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (eventCallback != null) {
                    eventCallback.onInitComplete();
                }
            }
        }.sendEmptyMessageDelayed(0, 500);

        map.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {

            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                if (isResume) {
                    // The radius is measured from the new camera target, so the callback receives
                    // the centre and its radius together, followed by the list of visible points.
                    double radius = getRadius(cameraPosition);
                    eventCallback.onLocationChanged(cameraPosition.target.latitude, cameraPosition.target.longitude, radius);
                    whichPointShown(cameraPosition);
                }
            }
        });
        map.setInfoWindowAdapter(this);
        map.setOnInfoWindowClickListener(this);
        map.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            private List<MapPoint> points;
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Markers carry their data through setObject in setPoints and setPoint; a marker
                // with no object is ignored, but the tap is still consumed.
                if (marker.getObject() != null) {
                    if (marker.getObject() instanceof MapPoint) {
                        mPoint = (MapPoint) marker.getObject();
                        marker.setTitle("xxxx");
                        // The holder must be bound before showInfoWindow, because getInfoWindow
                        // returns the holder's single shared view.
                        popupHolder.bindData(mPoint);
                        marker.showInfoWindow();
                    } else if (marker.getObject() instanceof MapGroup) {

                        points = ((MapGroup) marker.getObject()).points;
                        // A single-point group shows the popup unless postStyle is 1
                        if (points.size() == 1 && (
                                TextUtils.isEmpty(AppConfiguration.get().postStyle)
                                        || (
                                        !TextUtils.isEmpty(AppConfiguration.get().postStyle)
                                                && Integer.parseInt(AppConfiguration.get().postStyle) != 1))) {
                            MapPoint mapPoint = points.get(0);
                            marker.setTitle("xxxx");
                            popupHolder.bindData(mapPoint);
                            marker.showInfoWindow();
                        } else
                        {
                            eventCallback.callback(((MapGroup) marker.getObject()).points);
                        }

                    }
                }
                // Returning true tells AMap the click was handled, so its default marker-click
                // behaviour does not run.
                return true;
            }
        });
        return mMapView;
    }

    /**
     * The argument is not read; visibility comes from the map's current projection, which is why
     * getList can pass null.
     */
    private void whichPointShown(CameraPosition cameraPosition) {
        if (eventCallback != null) {
            Projection project = map.getProjection();
            LatLngBounds bounds = project.getVisibleRegion().latLngBounds;
            Point toprightpoint = project.toScreenLocation(bounds.northeast);
            Point bottomleftpoint = project.toScreenLocation(bounds.southwest);

            // The screen positions of the north-east and south-west corners give the right edge
            // (x) and the bottom edge (y). A point counts as shown only if it lies strictly
            // between 0 and those edges.
            int boundX = toprightpoint.x;
            int boundY = bottomleftpoint.y;
            shownList = new ArrayList<>();
            for (Object obj : datas) {
                if (obj instanceof MapPoint) {
                    MapPoint mappoint = (MapPoint) obj;
                    Point point = project.toScreenLocation(new LatLng(mappoint.lat, mappoint.lng));

                    if (point.x < boundX && point.x > 0 && point.y < boundY && point.y > 0) {
                        shownList.add(mappoint);
                    }
                } else if (obj instanceof MapGroup) {
                    MapGroup mapGroup = (MapGroup) obj;
                    Point point = project.toScreenLocation(new LatLng(mapGroup.lat, mapGroup.lng));
                    if (point.x < boundX && point.x > 0 && point.y < boundY && point.y > 0) {
                        for (MapPoint itemPoint : mapGroup.points) {
                            shownList.add(itemPoint);
                        }
                    }
                }
            }
            eventCallback.onLocationChanged(shownList);
        }
    }

    /**
     * Gives the distance from the camera target to the middle of the view's shorter half-axis. On
     * a 1080-wide, 1920-tall view, 1080 > 1920 is false, so the probe is (10, 960) near the left
     * edge and the result is about half the width.
     */
    private double getRadius(CameraPosition cameraPosition) {
        Projection project = map.getProjection();
        LatLngBounds bounds = project.getVisibleRegion().latLngBounds;
        Point toprightpoint = project.toScreenLocation(bounds.northeast);
        Point bottomleftpoint = project.toScreenLocation(bounds.southwest);
        Point tempPoint;
        if (toprightpoint.x > bottomleftpoint.y)
            tempPoint = new Point(toprightpoint.x / 2, 10);
        else {
            tempPoint = new Point(10, bottomleftpoint.y / 2);
        }
        LatLng tempLatLng = project.fromScreenLocation(tempPoint);

        return Util.distance(cameraPosition.target.latitude, cameraPosition.target.longitude, tempLatLng.latitude, tempLatLng.longitude);
    }

    @Override
    public void setMapType(int mode) {
        // Modes 0 and 1 both become map type 1 and mode 2 becomes type 2; any other mode throws
        // ArrayIndexOutOfBoundsException.
        int[] types = {1, 1, 2};
        map.setMapType(types[mode]);
    }

    @Override
    public MapPoint getPoint() {
        MapPoint point = new MapPoint();
        CameraPosition position = map.getCameraPosition();
        point.lat = position.target.latitude;
        point.lng = position.target.longitude;
        // The radius comes from getRadius, so it follows that method's shorter-side rule.
        point.radius = getRadius(map.getCameraPosition());
        return point;
    }

    @Override
    public void setPoints(int markerStyle, List<MapPoint> points) {
        datas.clear();
        map.clear();
        // Converts 30 dp to pixels. Only the group branch uses it, as the size of the count icon.
        int groupRadius = Util.dip2px(mMapView.getContext(), 30);
        if (markerStyle == MARKER_MODE_POINT) {
            for (MapPoint point : points) {
                LatLng latlng = new LatLng(point.lat, point.lng);
                MarkerOptions options = new MarkerOptions().position(latlng);
                // An empty url gives the red pin, and an all-digit url is parsed as a drawable
                // resource id. Any other url leaves AMap's default marker icon.
                if (TextUtils.isEmpty(point.url))
                    options.icon(BitmapDescriptorFactory.fromResource(Constant.R_mipmap_map_pin_red));
                else if (Util.isInteger(point.url))
                    options.icon(BitmapDescriptorFactory.fromResource(Integer.parseInt(point.url)));
                datas.add(point);
                Marker marker = map.addMarker(options);
                marker.setObject(point);
            }
        } else {
            List<MapGroup> groups = groupPoint(points);
            for (MapGroup group : groups) {
                LatLng latlng = new LatLng(group.lat, group.lng);
                MarkerOptions options = new MarkerOptions().position(latlng);
                // Each cluster icon is drawn with the number of its member points as text, in
                // opaque red (0xffff0000).
                options.icon(BitmapDescriptorFactory.fromBitmap(Util.drawTextIcon("" + group.points.size(), 0xffff0000, groupRadius, 32)));
                Marker marker = map.addMarker(options);
                marker.setObject(group);
                datas.add(group);
            }
        }
    }

    @Override
    public void setPoint(MapPoint point) {
        // Both the tracked data and the drawn markers are cleared, so only the new point remains.
        datas.clear();
        map.clear();
        LatLng latlng = new LatLng(point.lat, point.lng);
        // moveCamera jumps without animation; the zoom is reset to the field value even if the
        // user had zoomed.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, zoom));
        MarkerOptions options = new MarkerOptions().position(latlng);
        if (TextUtils.isEmpty(point.url))
            options.icon(BitmapDescriptorFactory.fromResource(Constant.R_mipmap_map_pin_red));
        else if (Util.isInteger(point.url))
            options.icon(BitmapDescriptorFactory.fromResource(Integer.parseInt(point.url)));
        Marker marker = map.addMarker(options);
        marker.setObject(point);
        datas.add(point);
    }

    @Override
    public void setMarkPopupHolder(MapPopupViewHolder holder) {
        this.popupHolder = holder;
    }

    @Override
    public void onDestroy() {
        if (mMapView != null)
            mMapView.onDestroy();
    }

    @Override
    public void onResume() {
        isResume = true;
        if (mMapView != null) {
            mMapView.onResume();
        }
    }

    @Override
    public void onPause() {
        isResume = false;
        if (mMapView != null) {
            mMapView.onPause();
        }
    }

    @Override
    public void onLowMemory() {
        if (mMapView != null) {
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mMapView != null) {
            mMapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void setUntouchable(boolean touchable) {
        Log.e(TAG, "setUntouchable:==============执行了此方法 ");
        if (mMapView != null) {
            mMapView.getMap().getUiSettings().setZoomControlsEnabled(touchable);
            mMapView.getMap().getUiSettings().setZoomGesturesEnabled(touchable);
            mMapView.getMap().getUiSettings().setScrollGesturesEnabled(touchable);
        }
    }

    @Override
    public List<MapPoint> getList() {

        // Re-scans visibility first, so the list matches the current camera; when no callback is
        // set, the previous list is returned unchanged.
        whichPointShown(null);
        return shownList;
    }

    @Override
    public void setInitialRange(int rank) {
        // Jumps to zoom level 19 around the current centre.
        CameraUpdate mCameraUpdate = CameraUpdateFactory.zoomTo(19);
        map.moveCamera(mCameraUpdate);
    }

    @Override
    public boolean isMapReady() {
        // True once getMapView has stored a non-null map from the MapView.
        return map != null;
    }

    @Override
    public void lookAt(Double lat, Double lng, Double radius) {
        // Nothing happens when Util.validateLocation rejects the coordinates.
        if (Util.validateLocation(lat, lng)) {
            int size;
            // The bounds are fitted into a square whose side is the view's smaller measured
            // dimension. A 720×1280 view gives size 720, so the whole circle fits horizontally.
            if (mMapView.getMeasuredWidth() < mMapView.getMeasuredHeight())
                size = mMapView.getMeasuredWidth();
            else {
                size = mMapView.getMeasuredHeight();
            }
            LatLng center = new LatLng(lat, lng);
            // The four offsets at headings 0, 90, 180 and 270 mark the top, right, bottom and left
            // of a circle of the given radius. Their bounding box becomes the area to show.
            LatLngBounds latLngBounds = new LatLngBounds.Builder().include(SphericalUtil.computeOffset(center, radius, 0))
                    .include(SphericalUtil.computeOffset(center, radius, 90))
                    .include(SphericalUtil.computeOffset(center, radius, 180))
                    .include(SphericalUtil.computeOffset(center, radius, 270)).build();

            if (latLngBounds != null) {
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(latLngBounds, size, size, 0);
                if (map != null)
                    map.moveCamera(cameraUpdate);
            }
        }
    }

    /**
     * Greedy clustering in screen pixels at the current zoom: each point joins the first group
     * whose centre is within 30 dp, not the nearest one, so the result depends on the input order.
     */
    private List<MapGroup> groupPoint(List<MapPoint> points) {
        int groupRadius = Util.dip2px(mMapView.getContext(), 30);
        List<MapGroup> groups = new ArrayList<>();
        Projection projection = map.getProjection();
        for (MapPoint point : points) {
            Point p = projection.toScreenLocation(new LatLng(point.lat, point.lng));
            // The first point always starts a group, because there is nothing yet to compare it
            // with.
            if (groups.size() == 0) {
                MapGroup group = new MapGroup();
                group.x = p.x;
                group.y = p.y;
                group.points.add(point);
                groups.add(group);
            } else {
                MapGroup group = null;
                for (MapGroup g : groups) {
                    double distance = Math.sqrt((g.x - p.x) * (g.x - p.x) + (g.y - p.y) * (g.y - p.y));
                    if (distance < groupRadius) {
                        group = g;
                        break;
                    }
                }
                if (group == null) {
                    group = new MapGroup();
                    group.x = p.x;
                    group.y = p.y;
                    group.points.add(point);
                    groups.add(group);
                } else {
                    // Running mean of the members' pixel positions. A group at (100, 100) with one
                    // point that takes a new point at (120, 100) moves to x = (100·1 + 120) / 2 =
                    // 110.
                    group.x = (group.x * group.points.size() + p.x) / (group.points.size() + 1);
                    group.y = (group.y * group.points.size() + p.y) / (group.points.size() + 1);
                    group.points.add(point);
                }
            }
        }
        for (MapGroup group : groups) {
            // Centres are converted back to coordinates through the same projection, so each
            // marker sits at the mean screen position of its members.
            LatLng latlng = projection.fromScreenLocation(new Point(group.x, group.y));
            group.lat = latlng.latitude;
            group.lng = latlng.longitude;
        }
        return groups;
    }


    @Override
    public View getInfoWindow(Marker marker) {
        // The same popup view is returned for every marker; its contents come from the bindData
        // call made in the marker-click handler.
        return popupHolder.popupView;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // AMap asks for the contents only when getInfoWindow returns null, which it does not do
        // while a holder is set.
        return null;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Taps on a point's window, or on a one-point group's window, pass that point to the
        // callback; tapping a window for a larger group does nothing.
        if (marker.getObject() != null) {
            if (marker.getObject() instanceof MapPoint) {
                mPoint = (MapPoint) marker.getObject();
                eventCallback.callback(mPoint);
            } else if (marker.getObject() instanceof MapGroup) {
                List<MapPoint> points = ((MapGroup) marker.getObject()).points;
                if (points.size() == 1) {
                    MapPoint mapPoint = points.get(0);
                    eventCallback.callback(mapPoint);
                }

            }
        }
    }


}
