/*
 * Drives a Google Maps MapView for the MapController interface: it places markers, reports camera
 * moves and visible points, and shows a popup for a tapped marker. getMapView creates the view and
 * asks for the map asynchronously. Most other methods use the map field, which stays null until
 * onMapReady, so callers should wait for onInitComplete or isMapReady. datas ties each marker id
 * back to its MapPoint or MapGroup, and the marker-click handler and the visible-point report both
 * read it. In group mode, points that lie within 30 dp of each other on screen share one numbered
 * marker.
 */
package com.garmeren.android.plugin.gmap;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.common.map.MapController;
import com.garmeren.android.common.map.MapEventCallback;
import com.garmeren.android.common.map.MapGroup;
import com.garmeren.android.common.map.MapPoint;
import com.garmeren.android.common.map.MapPopupViewHolder;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.Util;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMapController implements MapController, OnMapReadyCallback,
        GoogleMap.InfoWindowAdapter, GoogleMap.OnInfoWindowClickListener {

    private static final String TAG = "GMapController";
    /**
     * Holds MapPoint and MapGroup objects together; readers tell them apart with instanceof.
     */
    private List datas = new ArrayList<>();
    private Context mContext;
    private MapView mMapView;
    private GoogleMap map;
    private MapEventCallback eventCallback;
    private float zoom = 14f;
    private MapPopupViewHolder popupHolder;
    /**
     * The single point whose popup was shown last; onInfoWindowClick reports it.
     */
    private MapPoint mapPoint;
    /**
     * Rebuilt by each whichPointShown call and returned by getList.
     */
    private List<MapPoint> shownList;
    private int markerStyle;

    @Override
    public void setMapEventCallback(MapEventCallback mapEventCallback) {
        eventCallback = mapEventCallback;
    }

    @Override
    public View getMapView(Context context, Bundle bundle) {
        // Kept for MapsInitializer in onMapReady.
        mContext = context;
        GoogleMapOptions options = new GoogleMapOptions();
        options.liteMode(false);
        mMapView = new MapView(context, options);
        mMapView.onCreate(null);
        // Calls onMapReady on this object later; until then map is null.
        mMapView.getMapAsync(this);

        return mMapView;
    }

    @Override
    public void setMapType(int type) {
        // The index maps 0 to normal, 1 to hybrid and 2 to satellite; any other value throws
        // ArrayIndexOutOfBoundsException.
        int[] googlemapstyle = {GoogleMap.MAP_TYPE_NORMAL, GoogleMap.MAP_TYPE_HYBRID, GoogleMap.MAP_TYPE_SATELLITE};
        map.setMapType(googlemapstyle[type]);
    }

    @Override
    public void setPoints(int style, List<MapPoint> mapPoints) {
        // Clears data and markers together so no entry keeps the id of a removed marker.
        datas.clear();
        map.clear();
        // 30 dp in pixels, used as the size of the cluster icon.
        int radius = Util.dip2px(mMapView.getContext(), 30);
        if (style == MARKER_MODE_POINT) {
            for (MapPoint point : mapPoints) {
                LatLng latlng = new LatLng(point.lat, point.lng);
                MarkerOptions markerOptions = new MarkerOptions()
                        .position(latlng);
                // An empty url gives the red pin, and a numeric url is used as a drawable resource
                // id. Any other url sets no icon, so the map's default marker is drawn.
                if (TextUtils.isEmpty(point.url)) {
                    markerOptions.icon(BitmapDescriptorFactory
                            .fromResource(Constant.R_mipmap_map_pin_red));
                } else if (Util.isInteger(point.url)) {
                    markerOptions.icon(BitmapDescriptorFactory
                            .fromResource(Integer.parseInt(point.url)));
                }
                Marker marker = map.addMarker(markerOptions);
                // The click handler uses this id to find the point again.
                point.markerId = marker.getId();
                datas.add(point);
            }
        } else {
            List<MapGroup> groups = groupPoint(mapPoints);
            for (MapGroup group : groups) {
                LatLng latlng = new LatLng(group.lat, group.lng);
                MarkerOptions markerOptions = new MarkerOptions()
                        .position(latlng);
                // The icon shows the member count; a group of 3 shows "3".
                markerOptions.icon(BitmapDescriptorFactory
                        .fromBitmap(Util.drawTextIcon("" + group.points.size(),
                                Color.RED, radius, 32)));
                Marker marker = map.addMarker(markerOptions);
                group.markerId = marker.getId();
                datas.add(group);
            }
        }
    }

    /**
     * 确定当前中心点的baseMapPoint所能看到的位置
     */
    private void whichPointShown(CameraPosition cameraPosition) {
        // With no callback set, nothing is computed and shownList keeps its old value.
        if (eventCallback != null) {
            Projection project = map.getProjection();
            LatLngBounds bounds = project.getVisibleRegion().latLngBounds;// 获取当前地图的最大和最小的经纬度

            Point toprightpoint = project.toScreenLocation(bounds.northeast);// 获取经纬度的屏幕坐标点
            Point bottomleftpoint = project.toScreenLocation(bounds.southwest);

            // The northeast corner gives the right edge x and the southwest corner gives the
            // bottom edge y. A point counts as shown only when it lies strictly inside (0, boundX)
            // and (0, boundY).
            int boundX = toprightpoint.x;
            int boundY = bottomleftpoint.y;

            shownList = new ArrayList<MapPoint>();
            for (Object obj : datas) {
                if (obj instanceof MapPoint) {
                    MapPoint mappoint = (MapPoint) obj;
                    Point point = project.toScreenLocation(new LatLng(
                            mappoint.lat, mappoint.lng));
                    if ((point.x < boundX) && (point.x > 0)
                            && (point.y < boundY) && (point.y > 0)) {
                        shownList.add(mappoint);
                    }
                } else if (obj instanceof MapGroup) {
                    MapGroup mapGroup = (MapGroup) obj;
                    Point point = project.toScreenLocation(new LatLng(
                            mapGroup.lat, mapGroup.lng));
                    if ((point.x < boundX) && (point.x > 0)
                            && (point.y < boundY) && (point.y > 0)) {
                        // A visible group centre adds all its member points, even members that are
                        // off screen.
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
     * 根据地图视图的范围判断其实际的半径应该是多少
     *
     * @param cameraPosition
     * @return
     */
    private double getRadius(CameraPosition cameraPosition) {
        // Measures from the camera target to a point near the middle of one screen edge. For a
        // 1080x1920 view, 1080 is not greater than 1920, so the probe is (10, 960) on the left
        // edge, about half the shorter side away. A 1920x1080 view probes (960, 10) at the top.
        Projection project = map.getProjection();
        LatLngBounds bounds = project.getVisibleRegion().latLngBounds;// 获取当前地图的最大和最小的经纬度

        Point toprightpoint = project.toScreenLocation(bounds.northeast);// 获取经纬度的屏幕坐标点
        Point bottomleftpoint = project.toScreenLocation(bounds.southwest);
        Point tempPoint;
        if (toprightpoint.x > bottomleftpoint.y) {
            tempPoint = new Point(toprightpoint.x / 2, 10);
        } else {
            tempPoint = new Point(10, bottomleftpoint.y / 2);
        }
        LatLng tempLatLng = project.fromScreenLocation(tempPoint);// 转换成经纬度
        // The result is in whatever unit Util.distance uses.
        double radius = Util.distance(cameraPosition.target.latitude,
                cameraPosition.target.longitude, tempLatLng.latitude,
                tempLatLng.longitude);
        return radius;
    }

    @Override
    public MapPoint getPoint() {
        MapPoint mapPoint = new MapPoint();
        CameraPosition position = map.getCameraPosition();
        mapPoint.lat = position.target.latitude;
        mapPoint.lng = position.target.longitude;
        // Returns a new MapPoint holding the camera centre and the visible radius.
        mapPoint.radius = getRadius(map.getCameraPosition());
        return mapPoint;
    }

    @Override
    public void setPoint(MapPoint mapPoint) {
        // Markers and datas are cleared together, so datas holds only this point.
        datas.clear();
        map.clear();

        LatLng latlng = new LatLng(mapPoint.lat, mapPoint.lng);
        // Always zooms to the fixed level 14 held in zoom.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, zoom));

        MarkerOptions markerOptions = new MarkerOptions().position(latlng);
        if (TextUtils.isEmpty(mapPoint.url)) {
            markerOptions.icon(BitmapDescriptorFactory
                    .fromResource(Constant.R_mipmap_map_pin_red));
        } else if (Util.isInteger(mapPoint.url)) {
            markerOptions.icon(BitmapDescriptorFactory
                    .fromResource(Integer.parseInt(mapPoint.url)));
        }
        Marker marker = map.addMarker(markerOptions);
        mapPoint.markerId = marker.getId();
        datas.add(mapPoint);
    }

    @Override
    public void setMarkPopupHolder(MapPopupViewHolder viewHolder) {
        popupHolder = viewHolder;
    }

    @Override
    public void onDestroy() {
        if (mMapView != null)
            mMapView.onDestroy();
    }

    @Override
    public void onResume() {
        if (mMapView != null)
            mMapView.onResume();
    }

    @Override
    public void onPause() {
        if (mMapView != null)
            mMapView.onPause();
    }

    @Override
    public void onLowMemory() {
        if (mMapView != null)
            mMapView.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mMapView != null)
            mMapView.onSaveInstanceState(outState);
    }

    @Override
    public void setUntouchable(boolean touchable) {
        // Passing true enables zoom controls and zoom and scroll gestures; false disables all
        // three.
        map.getUiSettings().setZoomControlsEnabled(touchable);
        map.getUiSettings().setZoomGesturesEnabled(touchable);
        map.getUiSettings().setScrollGesturesEnabled(touchable);
    }

    @Override
    public List<MapPoint> getList() {
        // Recomputes first so the list matches the current camera, not the last camera change.
        whichPointShown(null);
        return shownList;
    }

    @Override
    public void setInitialRange(int range) {
        // range is used directly as a zoom level.
        map.animateCamera(CameraUpdateFactory.zoomTo(range));
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Initialises the Maps library before BitmapDescriptorFactory is used to build marker
        // icons.
        MapsInitializer.initialize(mContext);

        map = googleMap;
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        if (eventCallback != null) {
            // Fires only after map is set, so the callback may call methods that use map.
            eventCallback.onInitComplete();
        }
        CLog.i("GoogleMapControl", "Initial");
        // Each camera change reports the centre and radius first, then the visible points.
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                double radius = getRadius(cameraPosition);
                if (eventCallback != null) {
                    eventCallback.onLocationChanged(cameraPosition.target.latitude, cameraPosition.target.longitude, radius);
                }

                whichPointShown(cameraPosition);
            }
        });
        // This object supplies the popup view and handles taps on it.
        map.setInfoWindowAdapter(this);
        map.setOnInfoWindowClickListener(this);
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(Marker marker) {
                List<MapPoint> points= new ArrayList<MapPoint>();
                // Finds the entry that owns the tapped marker and stops at the first match. A
                // group yields all its members, and no match leaves the list empty.
                for (Object obj : datas) {
                    if (obj instanceof MapPoint) {
                        MapPoint tempPoint = (MapPoint) obj;
                        if (tempPoint.markerId.equals(marker.getId())) {
                            points.add(tempPoint);
                            break;
                        }
                    } else if (obj instanceof MapGroup) {
                        MapGroup tempGroup = (MapGroup) obj;
                        if (tempGroup.markerId.equals(marker.getId())) {
                            points.addAll(tempGroup.points);
                            break;
                        }
                    }
                }


                // A single point shows the popup unless postStyle is set to 1. Groups, empty
                // results and postStyle 1 go to the callback as a list. A non-empty postStyle must
                // be numeric.
                if (points.size() == 1 && (TextUtils.isEmpty(AppConfiguration.get().postStyle) || (!TextUtils.isEmpty(AppConfiguration.get().postStyle) && Integer.parseInt(AppConfiguration.get().postStyle) != 1))) {
                    mapPoint = points.get(0);  
                    marker.setTitle("google map");  
                    // Binds before showInfoWindow so getInfoWindow returns a view that already
                    // holds this point's data.
                    popupHolder.bindData(mapPoint);
                    marker.showInfoWindow();
                } else {
                    eventCallback.callback(points);
                }

                // Returning true consumes the tap, so the map's default marker-click behaviour
                // does not run.
                return true;
            }
        });
    }

    @Override
    public boolean isMapReady() {
        return map != null;
    }

    @Override
    public void lookAt(Double lat, Double lng, Double range) {
        // Invalid coordinates leave the camera unchanged.
        if (Util.validateLocation(lat, lng)) {
            // Uses the smaller measured side, so the bounds square fits inside the view.
            int width = 0;
            if (mMapView.getMeasuredWidth() < mMapView.getMeasuredHeight()) {
                width = mMapView.getMeasuredWidth();
            } else {
                width = mMapView.getMeasuredHeight();
            }
            LatLng center = new LatLng(lat, lng);
            if (width > 0) {
                // Bounds are built from points offset by range toward headings 0, 90, 180 and 270
                // from the centre.
                LatLngBounds latLngBounds = new LatLngBounds.Builder()
                        .include(
                                SphericalUtil.computeOffset(center, range, 0.0))
                        .include(
                                SphericalUtil
                                        .computeOffset(center, range, 90.0))
                        .include(
                                SphericalUtil.computeOffset(center, range, 180))
                        .include(
                                SphericalUtil
                                        .computeOffset(center, range, 270))
                        .build();
                if (latLngBounds != null) {
                    CameraUpdate cameraUpdate = CameraUpdateFactory
                            .newLatLngBounds(latLngBounds, width, width, 20);
                    if (map != null) {
                        map.moveCamera(cameraUpdate);
                    }
                }
            } else {
                // Before layout the measured size is 0, so the camera only recentres and keeps its
                // zoom.
                CameraUpdate cameraUpdate = CameraUpdateFactory
                        .newLatLng(center);
                if (map != null) {
                    map.moveCamera(cameraUpdate);
                }
            }
        }
    }

    /**
     * 按给出的像素值划分密集的点和区域
     */
    private List<MapGroup> groupPoint(List<MapPoint> mapPoints) {
        // Groups points by screen distance in input order: each point joins the first group whose
        // centre is within 30 dp, or else starts a new group. Because centres move as points join,
        // the groups can change with the order of the input.
        int radius = Util.dip2px(mMapView.getContext(), 30);
        List<MapGroup> groups = new ArrayList<MapGroup>();
        Projection projection = map.getProjection();
        for (MapPoint point : mapPoints) {
            Point p = projection.toScreenLocation(new LatLng(point.lat,
                    point.lng));
            if (groups.size() == 0) {
                MapGroup group = new MapGroup();
                group.x = p.x;
                group.y = p.y;
                group.lat = point.lat;
                group.lng = point.lng;
                group.points.add(point);
                groups.add(group);
            } else {
                MapGroup inGroup = null;
                for (MapGroup g : groups) {
                    double distance = Math.sqrt((g.x - p.x)
                            * (g.x - p.x) + (g.y - p.y) * (g.y - p.y));
                    if (distance < radius) {
                        inGroup = g;
                        break;
                    }
                }
                if (inGroup == null) {
                    MapGroup group = new MapGroup();
                    group.x = p.x;
                    group.y = p.y;
                    group.lat = point.lat;
                    group.lng = point.lng;
                    group.points.add(point);
                    groups.add(group);
                } else {
                    // Running mean that uses the old size before the point is added. A centre at
                    // x=100 with one point, plus a point at x=120, gives (100*1+120)/2 = 110, and
                    // integer division drops any fraction.
                    inGroup.x = (inGroup.x * inGroup.points.size() + p.x)
                            / (inGroup.points.size() + 1);
                    inGroup.y = (inGroup.y * inGroup.points.size() + p.y)
                            / (inGroup.points.size() + 1);
                    inGroup.points.add(point);
                }
            }
        }
        for (MapGroup group : groups) {
            // Turns the averaged pixel centre back into coordinates for the marker.
            LatLng latlng = projection.fromScreenLocation(new Point(
                    group.x, group.y));
            if (latlng != null) {
                group.lat = latlng.latitude;
                group.lng = latlng.longitude;
            }
        }
        return groups;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // The same popup view serves every marker; it shows whatever bindData last put in it.
        return popupHolder.popupView;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        eventCallback.callback(mapPoint);
    }

}
