/*
 * Builds a header view with a map centred on one timeline entry. It also shows the entry's title,
 * an optional phone row with a call button, and a button that opens the entry's coordinates in any
 * app that handles geo URIs. getContentView inflates and wires the views lazily on its first call
 * and gets a map controller from MapProxy. setData can run before or after the map is ready, so
 * both setData and the map's init callback apply the entry to the views. The host activity must
 * forward its lifecycle calls to the matching methods, which pass them on only when a controller
 * exists.
 */
package com.garmeren.android.view.timeline;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.common.map.MapController;
import com.garmeren.android.common.map.MapEventCallback;
import com.garmeren.android.common.map.MapPoint;
import com.garmeren.android.common.map.MapProxy;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.SystemUtil;

import java.util.List;

public class MapTopView {
    private Activity        mActivity;
    private Entry           entry;
    private View            contentView;
    private View            phoneLayout;
    private TextView        titleView;
    private View            callBtn;
    private TextView        goNowBtn;
    private TextView        phoneNumView;
    /**
     * Kept only so it can be handed to getMapView when the map view is created in getContentView.
     */
    private Bundle          savedInstanceState;
    private FrameLayout     mapContainer;
    /**
     * Stays null until getContentView runs, and stays null if MapProxy returns no controller, so
     * every use below checks it first.
     */
    public  MapController   mMapController;
    /**
     * Read only once, when getContentView sizes the map container, so calling setHeight after that
     * does not resize an existing map.
     */
    private int     height;

    public MapTopView(Activity act,int height,Bundle savedInstanceState){
        this.mActivity          = act;
        this.height             = height;
        this.savedInstanceState = savedInstanceState;
    }

    public View getContentView(){
        if (contentView == null){
            // Inflated only on the first call; later calls skip all wiring and return the same
            // view.
            contentView                 = LayoutInflater.from(mActivity).inflate(R.layout.map_top_view,null,false);
            phoneLayout                 = contentView.findViewById(R.id.phone_layout);
            titleView                   = (TextView) contentView.findViewById(R.id.address_view);
            phoneNumView                = (TextView) contentView.findViewById(R.id.phonenum_view);
            callBtn                     = contentView.findViewById(R.id.call_btn);
            callBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // From API 23 the call is placed only when requestCallPhonePermission returns
                    // true; older versions dial at once. The number dialled is the tag on
                    // phoneNumView, set wherever the phone row is made visible.
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (SystemUtil.requestCallPhonePermission(mActivity)) {
                            SystemUtil.callPhone(mActivity,phoneNumView.getTag().toString());
                        }
                    } else {
                        SystemUtil.callPhone(mActivity,phoneNumView.getTag().toString());
                    }
                }
            });
            goNowBtn                    = (TextView) contentView.findViewById(R.id.go_now_btn);
            goNowBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (entry != null){
                        // Builds a plain geo URI from the entry's coordinates, e.g. lat 31.2 and
                        // lng 121.5 give "geo:31.2,121.5". Nothing happens if no entry has been
                        // set yet.
                        Uri uri = Uri.parse("geo:" + entry.getLat() + "," + entry.getLng());
                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                        mActivity.startActivity(it);
                    }
                }
            });
            mapContainer                = (FrameLayout) contentView.findViewById(R.id.map_container);
            mMapController              = MapProxy.generateController(mActivity);
            if (mMapController != null){
                mMapController.setMapEventCallback(new MapEventCallback() {
                    @Override
                    public void callback(List<MapPoint> list) {

                    }

                    @Override
                    public void callback(MapPoint point) {

                    }

                    @Override
                    public void onInitComplete() {
                        // Applies the entry again once the map finishes starting, so an entry
                        // passed to setData before then still reaches the map and views. It does
                        // nothing while no entry is set.
                        if (entry != null){
                            mMapController.setPoint(getMapPoint());

                            titleView.setText(entry.getTitle());

                            if (entry instanceof Event){
                                Event event = (Event) entry;
                                if(!TextUtils.isEmpty(event.Phone) || !TextUtils.isEmpty(event.PhoneStr)){
                                    // The shown text prefers Phone while the dial tag prefers
                                    // PhoneStr. With Phone "A" and PhoneStr "B", the row shows A
                                    // and dials B; if only one is non-empty, both use it.
                                    phoneNumView.setText(!TextUtils.isEmpty(event.Phone) ? event.Phone : event.PhoneStr);
                                    phoneNumView.setTag(!TextUtils.isEmpty(event.PhoneStr) ? event.PhoneStr : event.Phone);
                                    phoneLayout.setVisibility(View.VISIBLE);
                                }else {
                                    phoneLayout.setVisibility(View.GONE);
                                }
                            }else {
                                phoneLayout.setVisibility(View.GONE);
                            }
                        }
                    }

                    @Override
                    public void onLocationChanged(double lat, double lng, double radius) {

                    }

                    @Override
                    public void onLocationChanged(List<MapPoint> points) {

                    }
                });
                // Changes the container's existing layout params in place. This is done only when
                // a controller exists.
                mapContainer.getLayoutParams().height = height;

                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
                mapContainer.addView(mMapController.getMapView(mapContainer.getContext(),savedInstanceState),layoutParams);
            }
        }
        return contentView;
    }

    public void setHeight(int height){
        this.height = height;
    }

    /**
     * Can be called before getContentView; every view is checked for null, and the map point is
     * set only once a controller exists. Once the views or controller exist, entry must be
     * non-null, because it is dereferenced through getMapPoint and getTitle.
     */
    public void setData(Entry entry){
        this.entry = entry;
        if (mMapController != null){
            mMapController.setPoint(getMapPoint());
        }
        if (titleView != null){
            titleView.setText(entry.getTitle());
        }

        if (phoneLayout != null){
            if (entry instanceof Event){
                Event event = (Event) entry;
                if(!TextUtils.isEmpty(event.Phone) || !TextUtils.isEmpty(event.PhoneStr)){
                    phoneNumView.setText(!TextUtils.isEmpty(event.Phone) ? event.Phone : event.PhoneStr);
                    phoneNumView.setTag(!TextUtils.isEmpty(event.PhoneStr) ? event.PhoneStr : event.Phone);
                    phoneLayout.setVisibility(View.VISIBLE);
                }else {
                    phoneLayout.setVisibility(View.GONE);
                }
            }else {
                phoneLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Copies the current entry's id, position, title, content and item type into a new point with
     * radius 0. It requires entry to be non-null.
     */
    private MapPoint getMapPoint(){
        MapPoint point = new MapPoint();
        point.id = entry.getId();
        point.lat = entry.getLat();
        point.lng = entry.getLng();
        point.radius = 0d;
        point.title = entry.getTitle();
        point.descripteion = entry.getContent();
        point.type = entry.getItemType();
        return point;
    }

    public void onDestroy(){
        if (mMapController != null){
            mMapController.onDestroy();
        }
    }

    public void onPause(){
        if (mMapController != null){
            mMapController.onPause();
        }
    }

    public void onResume(){
        if (mMapController != null){
            mMapController.onResume();
        }
    }

    public void onLowMemory(){
        if (mMapController != null){
            mMapController.onLowMemory();
        }
    }

    /**
     * Gives the map controller the activity's outgoing bundle so it can write its own state into
     * it.
     */
    public void onSaveInstanceState(Bundle bundle){
        if (mMapController != null){
            mMapController.onSaveInstanceState(bundle);
        }
    }
}
