/*
 * Supplies the rows of a list as plain TextViews made in code, each showing a DataHolder's text
 * with its icon on the left. Rows come straight from the list given to the constructor. Recycled
 * rows are reused, and only their text and icon are reset.
 */
package com.garmeren.android.view.timeline.livebot;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garmeren.android.utils.Util;

import java.util.List;

/**
 * Rows of a pick-one dialog: each row shows its icon and its text.
 */
public class ItemAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Kept as given, not copied, so getCount and getView read the caller's list directly.
     */
    private List<DataHolder> mDatas;

    public ItemAdapter(Context context, List<DataHolder> datas) {
        mContext = context;
        mDatas = datas;
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public DataHolder getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so ids follow the list order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast is safe only because this adapter hands out nothing but TextViews for
        // recycling.
        TextView textView = (TextView) convertView;
        if (textView == null) {
            textView = new TextView(mContext);
            // Padding and the icon gap are set once, when the row is created; a recycled row keeps
            // them.
            int padding = Util.dip2px(mContext, 12);
            textView.setPadding(padding, padding, padding, padding);
            textView.setCompoundDrawablePadding(padding);
        }
        DataHolder data = mDatas.get(position);
        textView.setText(data.text);
        // An icon of 0 means no drawable, so 0 in the other three slots leaves only the left icon.
        textView.setCompoundDrawablesWithIntrinsicBounds(data.icon, 0, 0, 0);
        return textView;
    }

    /**
     * One row: the text shown and the drawable resource id drawn on its left.
     */
    public static class DataHolder {
        public String text;
        public int icon;

        public DataHolder(String text, int icon) {
            this.text = text;
            this.icon = icon;
        }
    }
}
