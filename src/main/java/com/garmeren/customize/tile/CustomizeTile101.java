/*
 * A list tile that shows one entry's title in a single TextView. The static creator inflates the
 * customize_tile_101 layout and wraps it in this holder, and bindData sets the text for each entry
 * it is given. Tile width is ignored.
 */
package com.garmeren.customize.tile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.model.Entry;
import com.garmeren.android.widget.BaseViewHolder;

public class CustomizeTile101 extends BaseViewHolder {
    private TextView tv;

    public CustomizeTile101(View itemView) {
        super(itemView);
        // The inflated layout must contain a TextView with id text_view, or bindData has no view
        // to write into.
        tv = (TextView) itemView.findViewById(R.id.text_view);
    }

    @Override
    public void bindData(Entry data) {
        tv.setText(data.getTitle());
    }

    @Override
    public void setTileWidth(int width) {

    }

    public static BaseViewHolder creator(Context context, ViewGroup parent) {
        // attachToRoot is false because the RecyclerView attaches the item view itself; the parent
        // is used only for layout params.
        View view = LayoutInflater.from(context).inflate(R.layout.customize_tile_101, parent, false);
        return new CustomizeTile101(view);
    }
}
