/*
 * Feeds a RecyclerView with Chat items, drawing each as a full-screen cover picture or an embedded
 * map. One landscape flag, set through setType, picks the row layout for every position at once.
 * onBindViewHolder then branches on the item's Type: 2 shows a generated face or page image, 3
 * builds a map centred on the item's coordinates, and anything else loads the item's signed file
 * URL. setData replaces the list contents in place and does not notify the RecyclerView itself.
 * Tapping any item whose Type is not 2 opens AutoPlayActivity with that chat's ID.
 */
package com.garmeren.module.cupid.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garmeren.android.R;
import com.garmeren.android.activities.AutoPlayActivity;
import com.garmeren.android.common.map.MapController;
import com.garmeren.android.common.map.MapPoint;
import com.garmeren.android.common.map.MapProxy;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class LayoutAdapter extends RecyclerView.Adapter<LayoutAdapter.SimpleViewHolder> {

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder.
     */
    private static final int ITEM_TYPE_NORMAL = 1;
    private static final int ITEM_TYPE_LANDSCAPE = 2;

    /**
     * setData copies into this list, so later changes to the caller's list do not show up here.
     */
    public List<Chat> mItems;
    private Context mContext;
    private boolean landscape = false;
    /**
     * Passed only to the map controller's getMapView when a map item is bound; it is null when the
     * one-argument constructor was used.
     */
    private Bundle savedInstanceState;


    public LayoutAdapter(Context context) {
        mContext = context;
        mItems = new ArrayList<>();
    }

    public LayoutAdapter(Context context, Bundle _savedInstanceState){
        savedInstanceState = _savedInstanceState;
        mContext = context;
        mItems = new ArrayList<>();
    }

    /**
     * getItemViewType reads this flag, so it affects only view holders created after the call.
     */
    public void setType(boolean isLandscape){
        landscape = isLandscape;
    }

    /**
     * The list is cleared before copying, so a null argument makes addAll throw after the old
     * items are already gone.
     */
    public void setData(List<Chat> list) {
        mItems.clear();
        mItems.addAll(list);
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only the two codes from getItemViewType reach this switch. Each case inflates its layout
        // without attaching it, since RecyclerView adds the view itself.
        View v = null;
        switch (viewType) {
            case ITEM_TYPE_NORMAL:
                v = LayoutInflater.from(mContext).inflate(R.layout.item_cupid_layout, parent, false);
                break;
            case ITEM_TYPE_LANDSCAPE:
                v = LayoutInflater.from(mContext).inflate(R.layout.item_cupid_layout_landscape, parent, false);
                break;
        }
        return new SimpleViewHolder(v, landscape);
    }

    @Override
    public void onBindViewHolder(SimpleViewHolder holder, final int position) {

        // Every branch sets the visibility of both the map container and the cover image, because
        // a recycled holder may last have shown another Type.
        if(mItems.get(position).Type == 2){ //avatar

            holder.mapContainer.setVisibility(View.GONE);
            holder.ivCoverBg.setVisibility(View.VISIBLE);

            // With no PageUrl, a face is drawn from the short name and an account-based colour at
            // screen width. Otherwise the page image is scaled to the screen size and cropped to
            // fill.
            if (TextUtils.isEmpty(mItems.get(position).PageUrl)) {
                FaceLoader.load(mContext, mItems.get(position).AccountID, Util.getShortName(mItems.get(position).m_FirstName, mItems.get(position).m_LastName),
                        Util.getBackgroundColor(mItems.get(position).AccountID), SystemUtil.getScreenWidth(mContext), holder.ivCoverBg);
            } else {
                Picasso.with(mContext).load(mItems.get(position).PageUrl).resize(SystemUtil.getScreenWidth(mContext), SystemUtil.getScreenHeight(mContext))
                        .centerCrop().into(holder.ivCoverBg);
            }
        } else if (mItems.get(position).Type == 3) { //map

            holder.mapContainer.setVisibility(View.VISIBLE);
            holder.ivCoverBg.setVisibility(View.GONE);

            // A new controller is made on every bind. When the proxy returns none, the container
            // is left visible with whatever it held.
            MapController mMapController = MapProxy.generateController(mContext);
            FrameLayout.LayoutParams mapParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            if (mMapController != null) {
                MapPoint point = new MapPoint();
                point.lng = mItems.get(position).getLng();
                point.lat = mItems.get(position).getLat();
                // A non-positive Radius falls back to 1000, the same rule lookAt uses below:
                // Radius 0 gives 1000, while Radius 250 stays 250.
                point.radius = mItems.get(position).Radius > 0 ? mItems.get(position).Radius : 1000;
                // The map view is requested before the point and camera are set, and requested
                // again below to get the view that is inserted.
                mMapController.getMapView(mContext, savedInstanceState);
                mMapController.setPoint(point);
                mMapController.lookAt(mItems.get(position).getLat(), mItems.get(position).getLng(), mItems.get(position).Radius > 0 ? mItems.get(position).Radius : 1000);
                mMapController.setUntouchable(false);
                // A new map view is added on every bind, after the container is cleared first.
                holder.mapContainer.removeAllViews();
                holder.mapContainer.addView(mMapController.getMapView(mContext, savedInstanceState), mapParams);
            }
        } else{ //img

            holder.mapContainer.setVisibility(View.GONE);
            holder.ivCoverBg.setVisibility(View.VISIBLE);
            if(!TextUtils.isEmpty(mItems.get(position).FileUrl)) {
                String posterUrl = mItems.get(position).FileUrl;
                // The stored URL is passed through TransferMgr.signUrl before loading; an empty
                // FileUrl starts no load.
                posterUrl = TransferMgr.signUrl(posterUrl);
                Picasso.with(mContext).load(posterUrl).centerCrop().resize(SystemUtil.getScreenWidth(mContext), SystemUtil.getScreenHeight(mContext)).into(holder.ivCoverBg);
            }
        }

        // The listener looks up mItems by the bound position when tapped, so it acts on whatever
        // item sits at that index then. Type 2 items ignore taps; others pass a one-element ID
        // array.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mItems.get(position).Type != 2) {
                    long[] chatID = new long[1];
                    chatID[0] = mItems.get(position).ID;
                    AutoPlayActivity.goPlay(mContext, chatID);
                }
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // Every position gets the same type, so all rows switch layout together.
        return landscape ? ITEM_TYPE_LANDSCAPE : ITEM_TYPE_NORMAL;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Both views are used on every bind, so each inflated layout needs both ids.
     */
    static class SimpleViewHolder extends RecyclerView.ViewHolder {
        ImageView ivCoverBg;
        FrameLayout mapContainer;

        SimpleViewHolder(View itemView, boolean landscape) {
            super(itemView);
            ivCoverBg =  itemView.findViewById(R.id.iv_cover);
            mapContainer =  itemView.findViewById(R.id.map_container);
        }
    }
}
