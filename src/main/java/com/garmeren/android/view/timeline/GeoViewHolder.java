/*
 * Shows a Geo entry as a row with a red map-pin icon, its title and its address, and opens the
 * related event when the row is tapped and the entry's FromID is negative.
 */
package com.garmeren.android.view.timeline;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Geo;
import com.garmeren.android.widget.BaseViewHolder;

public class GeoViewHolder extends BaseViewHolder<Geo> {

    public TextView nameView;

    /**
     * Set by bindData; the click listener reads it, so clicks depend on a bind having happened
     * first.
     */
    private Geo geo;
    private ImageView iconView;
    private TextView addressView;

    public GeoViewHolder(View itemView) {
        super(itemView);
        iconView = (ImageView) itemView.findViewById(R.id.icon_view);
        nameView = (TextView) itemView.findViewById(R.id.name_view);
        addressView = (TextView) itemView.findViewById(R.id.address_view);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a negative FromID does anything: its absolute value is the event ID to
                // fetch, so -42 loads event 42. A zero or positive FromID does nothing.
                if(geo.FromID < 0){
                    EventProxy.getInstance().getEvent(Math.abs(geo.FromID), new EventCallback() {
                        @Override
                        public void callback(final Event event) {
                            // The event opens only when ret is 1. Navigation is posted to the UI
                            // thread through mActivity, which is inherited from BaseViewHolder.
                            if(ret == 1){
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ActivityHelper.goEvent(mActivity,event);
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Rows ignore the tile width.
     */
    @Override
    public void setTileWidth(int width) {
    }

    @Override
    public void bindData(Geo g) {
        this.geo = g;
        iconView.setImageResource(R.mipmap.map_pin_red);
        nameView.setText(geo.Title);
        addressView.setText(geo.Address);
    }
}
