/*
 * Shows a Chat's title, message, address and sender tip above an embedded map that marks the
 * Chat's location. The map is created through MapProxy at construction, and the point is placed
 * either when the map finishes initializing or when bindData runs on a map that is already ready,
 * whichever comes second. The host must forward lifecycle events through the pass-through methods,
 * which reach the controller only when one exists.
 */
package com.garmeren.android.view.item;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.common.map.MapController;
import com.garmeren.android.common.map.MapEventCallback;
import com.garmeren.android.common.map.MapPoint;
import com.garmeren.android.common.map.MapProxy;
import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.widget.BaseViewHolder;

import java.util.List;

public class ItemMapHeadViewHolder extends BaseViewHolder<Chat> {

    public Chat chat;
    public TextView tipView;
    public TextView titleView;
    public TextView messageView;
    public TextView addressView;
    public FrameLayout mapContainer;

    /**
     * Null when MapProxy supplies no controller; every use below checks for null first, and no map
     * view is added in that case.
     */
    public MapController mMapController;

    /**
     * savedInstanceState is passed on unchanged to the controller when it creates the map view.
     */
    public ItemMapHeadViewHolder(final View itemView, Bundle savedInstanceState) {
        super(itemView);
        tipView = (TextView) itemView.findViewById(R.id.item_tip_view);
        titleView = (TextView) itemView.findViewById(R.id.item_title_view);
        messageView = (TextView) itemView.findViewById(R.id.item_message_view);
        addressView = (TextView) itemView.findViewById(R.id.item_address_view);
        mapContainer = (FrameLayout)itemView.findViewById(R.id.item_map_container);

        mMapController = MapProxy.generateController(itemView.getContext());
        if (null != mMapController) {
            // Only onInitComplete does any work; the point and location callbacks are left empty.
            mMapController.setMapEventCallback(new MapEventCallback() {
                @Override
                public void callback(MapPoint mapPoint) {

                }

                @Override
                public void callback(List<MapPoint> mapPoints) {

                }

                @Override
                public void onLocationChanged(List<MapPoint> points) {

                }

                @Override
                public void onLocationChanged(double lat, double lng, double radius) {

                }

                @Override
                public void onInitComplete() {
                    // Covers the case where the map becomes ready after bindData. If no chat has
                    // been bound yet, the point is placed later by bindData instead.
                    if (chat != null) {
                        mMapController.setPoint(getMapPoint());
                    }
                }
            });
            // The map view fills its container in both dimensions.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            View mapView = mMapController.getMapView(mapContainer.getContext(), savedInstanceState);
            mapContainer.addView(mapView, layoutParams);
        }
    }

    @Override
    public void bindData(Chat data) {
        this.chat = data;
        if (!TextUtils.isEmpty(chat.Title)) {
            titleView.setText(chat.Title);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(chat.Message)) {
            messageView.setText(chat.Message);
            messageView.setVisibility(View.VISIBLE);
        } else {
            messageView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(chat.Address)) {
            addressView.setText(chat.Address);
            addressView.setVisibility(View.VISIBLE);
        } else {
            addressView.setVisibility(View.GONE);
        }

        // Unlike the other fields, the tip is always shown and is never hidden when empty.
        String tip = chat.getAccountName() + " " + tipView.getResources().getString(R.string.sent_in) + " " + DateUtil.getDateTimeAgo12(tipView.getContext(), chat.TakenTime);
        tipView.setText(tip);

        // Covers the case where bindData runs after the map is ready; otherwise onInitComplete
        // places the point.
        if (mMapController != null && mMapController.isMapReady()) {
            mMapController.setPoint(getMapPoint());
        }
    }

    @Override
    public void setTileWidth(int width) {
    }

    /**
     * onDestroy, onPause, onResume, onLowMemory and onSaveInstanceState forward to the controller
     * and do nothing when it is null.
     */
    public void onDestroy() {
        if (mMapController != null) {
            mMapController.onDestroy();
        }
    }

    public void onPause() {
        if (mMapController != null) {
            mMapController.onPause();
        }
    }

    public void onResume() {
        if (mMapController != null) {
            mMapController.onResume();
        }
    }

    public void onLowMemory() {
        if (mMapController != null) {
            mMapController.onLowMemory();
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        if (null != mMapController) {
            mMapController.onSaveInstanceState(outState);
        }
    }

    /**
     * Requires a bound chat; both callers reach this only after bindData has set chat. Longitude
     * comes from the Log field, and the point type is always 2.
     */
    private MapPoint getMapPoint() {
        MapPoint mapPoint = new MapPoint();
        mapPoint.id = chat.ID;
        mapPoint.lat = chat.Lat;
        mapPoint.lng = chat.Log;
        mapPoint.radius = chat.Radius;
        mapPoint.title = chat.Title;
        mapPoint.descripteion = chat.Message;
        mapPoint.type = 2;
        return mapPoint;
    }
}
