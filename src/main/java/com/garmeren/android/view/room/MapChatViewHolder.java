/*
 * Shows a location chat message as a static map image with its address text, and opens the
 * location on a map screen when either view is clicked. The go button is hidden once in the
 * constructor, and the long-press menu always offers detail.
 */
package com.garmeren.android.view.room;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.MapShowActivity;
import com.garmeren.android.common.map.MapProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.Util;
import com.squareup.picasso.Picasso;

import java.util.List;

public class MapChatViewHolder extends BaseChatViewHolder {

    public ImageView imageView;

    public TextView addressView;


    public MapChatViewHolder(View itemView, boolean isHost) {
        super(itemView, isHost);
        imageView = itemView.findViewById(R.id.map_image_view);
        addressView = itemView.findViewById(R.id.map_address_view);
        goItemBtn.setVisibility(View.GONE);
    }

    @Override
    public void bindData(Chat chat) {
        super.bindData(chat);

        addressView.setText(chat.Address);

        // The map image is requested only for a location that Util.validateLocation accepts.
        // Otherwise only the address text changes.
        if (Util.validateLocation(chat.Lat, chat.Log)) {
            // The map URL asks for a 142 by 80 dp image, but Picasso then resizes it to the
            // category tile width and height from resources.
            String imageUrl = MapProxy.parseMapUrl(chat.Lat, chat.Log, "red",
                    Util.dip2px(imageView.getContext(), 142),
                    Util.dip2px(imageView.getContext(), 80));

            Picasso.with(imageView.getContext()).load(imageUrl)
                    .resize(imageView.getContext().getResources().getDimensionPixelSize(R.dimen.category_tile_width),
                            imageView.getContext().getResources().getDimensionPixelSize(R.dimen.category_tile_height))
                    .into(imageView);
        }
    }

    @Override
    protected void configClick() {
        addressView.setOnClickListener(itemClickListener);
        imageView.setOnClickListener(itemClickListener);
        // Passing this as the long-click listener relies on the base holder implementing
        // View.OnLongClickListener.
        addressView.setOnLongClickListener(this);
        imageView.setOnLongClickListener(this);
    }

    @Override
    protected void executeClick() {
        MapShowActivity.goActivity(itemView.getContext(), chat.Lat, chat.Log);
    }

    @Override
    protected List<NameValue> getExtraAction() {
        List<NameValue> options = NameValue.list();
        options.add(new NameValue(itemView.getContext().getString(R.string.detail), Integer.valueOf(6)));
        return options;
    }
}
