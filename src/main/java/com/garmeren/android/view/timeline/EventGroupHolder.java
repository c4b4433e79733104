/*
 * Shows up to four events side by side in one row, each tile holding a picture and the event's
 * DeviceName. The constructor collects the four tile views and their image and text children into
 * index-aligned lists. bindData then walks those lists by position. Pictures come from
 * HostPhotoUrl, else CoverUrl, else a gray fill. Tile sizes come entirely from the layout.
 */
package com.garmeren.android.view.timeline;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.fragments.helper.MainListAdapter;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class EventGroupHolder extends BaseViewHolder<MainListAdapter.EventGroup>{
    public MainListAdapter.EventGroup group;
    private List<View> tileViews = new ArrayList<>();
    private List<ImageView> iconViews = new ArrayList<>();
    private List<TextView> textViews = new ArrayList<>();

    public EventGroupHolder(View itemView) {
        super(itemView);
        shouldFullSpan = true;
        int[] layoutIds = new int[]{R.id.tile_1, R.id.tile_2, R.id.tile_3, R.id.tile_4};
        // The three lists stay aligned by index, so position i in each refers to the same tile;
        // each tile id must exist and contain both children.
        for(int i=0;i<4;i++){
            View tileView = itemView.findViewById(layoutIds[i]);
            tileViews.add(tileView);
            ImageView iconView = (ImageView) tileView.findViewById(R.id.image_view);
            TextView textView = (TextView) tileView.findViewById(R.id.text_view);
            iconViews.add(iconView);
            textViews.add(textView);
        }
    }

    @Override
    public void bindData(MainListAdapter.EventGroup data) {
        group = data;
        for(int i=0;i<4;i++){
            View tileView = tileViews.get(i);
            // With two events, tiles 0 and 1 are filled and tiles 2 and 3 become INVISIBLE, which
            // keeps their space in the row; events past the fourth are not shown.
            if(i < group.events.size()){
                Event event = group.events.get(i);
                tileView.setVisibility(View.VISIBLE);
                ImageView iconView = iconViews.get(i);
                TextView textView = textViews.get(i);
                textView.setText(event.DeviceName);
                String imageUrl;
                // The host photo wins whenever it is non-empty; the cover is the fallback.
                if(!TextUtils.isEmpty(event.HostPhotoUrl)){
                    imageUrl = event.HostPhotoUrl;
                }else {
                    imageUrl = event.CoverUrl;
                }

                if(!TextUtils.isEmpty(imageUrl)){
                    String signUrl = TransferMgr.signUrl(imageUrl);
                    // The bitmap is center-cropped to the icon's layout size, so that size must
                    // already be set in the layout.
                    Picasso.with(itemView.getContext()).load(signUrl).centerCrop().resize(iconView.getLayoutParams().width,iconView.getLayoutParams().height).into(iconView);
                }else {
                    iconView.setImageDrawable(new ColorDrawable(Color.GRAY));
                }

            }else {
                tileView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Left empty because the row's tiles take their sizes from the layout rather than from a
     * passed width.
     */
    @Override
    public void setTileWidth(int width) {
    }
}
