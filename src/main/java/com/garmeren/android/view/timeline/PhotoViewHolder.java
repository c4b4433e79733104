/*
 * Binds a Photo to a row with a thumbnail loaded from its signed URL, its title and its
 * description. Clicking a row whose FromID is negative fetches the event with the absolute id and,
 * when the request returns ret 1, opens it on the UI thread. Clicks on rows with a zero or
 * positive FromID do nothing.
 */
package com.garmeren.android.view.timeline;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Photo;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

public class PhotoViewHolder extends BaseViewHolder<Photo> {
    private ImageView iconView;
    public TextView nameView;
    private TextView addressView;
    /**
     * Set on bind and read by the row listener installed in the constructor.
     */
    private Photo photo;

    public PhotoViewHolder(View itemView) {
        super(itemView);

        iconView = (ImageView) itemView.findViewById(R.id.icon_view);
        nameView = (TextView) itemView.findViewById(R.id.name_view);
        addressView = (TextView) itemView.findViewById(R.id.address_view);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A negative FromID selects an event lookup: -42 fetches event 42. Zero and
                // positive values skip the request entirely.
                if (photo.FromID < 0) {
                    EventProxy.getInstance().getEvent(Math.abs(photo.FromID), new EventCallback() {
                        @Override
                        public void callback(final Event event) {
                            // Navigation happens only for ret 1. Any other result leaves the user
                            // on the current screen.
                            if (ret == 1) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ActivityHelper.goEvent(mActivity, event);
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void bindData(Photo data) {
        photo = data;
        // With an empty Url no request is made, and the icon keeps whatever image it already
        // shows.
        if (!TextUtils.isEmpty(photo.Url)) {
            String realUrl = TransferMgr.signUrl(photo.Url);
            // The image is decoded to the icon's layout size as adjusted by Util.resize, then
            // center-cropped to fill it.
            int[] newSize = Util.resize(iconView.getLayoutParams().width, iconView.getLayoutParams().height);
            Picasso.with(iconView.getContext()).load(realUrl).resize(newSize[0], newSize[1]).centerCrop().into(iconView);
        }
        nameView.setText(photo.Title);
        addressView.setText(photo.Description);
    }

    /**
     * The tile width is not used by this row.
     */
    @Override
    public void setTileWidth(int width) {
    }
}
