/*
 * Builds a row of tag chips for bot rooms, one per entry in TAGS. Each chip stores its matching
 * PARAS fragment as its view tag. `selected` holds the fragment of the chosen chip and is returned
 * by getTag. initView must be called before setRoom, because addTagViews uses both mContentView
 * and mContainerLayout. The first chip starts highlighted and selected. A click stores the clicked
 * chip's fragment and restyles every child of the container, so exactly one chip appears active.
 */
package com.garmeren.android.fragments.helper;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.model.Like;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.FontTextView;

public class RoomTagBarHelper {
    public static final String TAG = "RoomTagBarHelper";

    /**
     * Row 0 is for YouTube bots, row 1 for AMA and row 2 for translation. Each label lines up
     * index by index with the same cell in PARAS.
     */
    private static final String[][] TAGS = new String[][]{{"Search", "New", "Live", "Trend"}, {"Ask", "Reply", "Discover"},
            {"Source Language", "Distination Language"}};

    /**
     * An empty string adds no query parameter. For example, choosing the YouTube "New" chip makes
     * getTag return "&order=date".
     */
    private static final String[][] PARAS = new String[][]{{"", "&order=date", "&eventType=live", "&order=rating"}, {"", "", ""},
            {"&target=en", "&target=en"}};

    private View mContentView;
    private Activity mActivity;
    private Like mRoom;
    private LinearLayout mContainerLayout;
    /**
     * Stays null until setRoom matches a bot type.
     */
    private String selected;

    public RoomTagBarHelper(Activity activity) {
        mActivity = activity;
    }

    public void setRoom(Like room) {
        mRoom = room;
        //only add tag for bot
        if (room.Type.intValue() == 69 && room.hasExtraInfo("Bot_type")) {
            String type = room.getExtraInfo("Bot_type");
            if ("youtube".equals(type)) {
                addTagViews(TAGS[0], PARAS[0]);
                // The default selection is index 0, matching the chip that addTagViews highlights
                // first.
                selected = PARAS[0][0];
            } else if ("ama".equals(type)) {
                addTagViews(TAGS[1], PARAS[1]);
                selected = PARAS[1][0];
            } else if ("translation".equals(type)) {
                addTagViews(TAGS[2], PARAS[2]);
                selected = PARAS[2][0];
            }
        }
    }

    public String getTag() {
        return selected;
    }

    private void addTagViews(String[] tags, String[] paras) {
        // The bar is made visible only on this path, that is, only when chips are added.
        mContentView.setVisibility(View.VISIBLE);
        // The values are 16dp for the horizontal padding and right margin, and 8dp for the
        // vertical padding, converted to pixels.
        int padding1 = Util.dip2px(mActivity, 16);
        int padding2 = Util.dip2px(mActivity, 8);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The view tag holds the PARAS fragment that was set when the chip was built.
                selected = view.getTag().toString();
                // Every child is cast to TextView, so the container should hold only the chips
                // added here.
                for (int i = 0; i < mContainerLayout.getChildCount(); i++) {
                    TextView tv = (TextView) mContainerLayout.getChildAt(i);
                    if (view == tv) {
                        tv.setTextColor(Color.WHITE);
                        tv.setBackgroundResource(R.drawable.rounder_fore);
                    } else {
                        tv.setTextColor(mActivity.getResources().getColor(R.color.fore));
                        tv.setBackgroundResource(R.drawable.rounder_fore_border);
                    }
                }
            }
        };

        // Chips are appended without clearing the container, so each call to setRoom adds another
        // set.
        for (int i = 0; i < tags.length; i++) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.rightMargin = padding1;
            FontTextView tagView = new FontTextView(mActivity);
            tagView.setText(tags[i]);
            tagView.setTag(paras[i]);
            tagView.setTextSize(16);
            tagView.setFontTypeFace("MuseoSans-700.otf");
            tagView.setPadding(padding1, padding2, padding1, padding2);
            // The styling here must match the click handler: white text on the filled drawable for
            // the active chip, and colored text on the bordered drawable for the others.
            if (i == 0) {
                tagView.setTextColor(Color.WHITE);
                tagView.setBackgroundResource(R.drawable.rounder_fore);
            } else {
                tagView.setTextColor(mActivity.getResources().getColor(R.color.fore));
                tagView.setBackgroundResource(R.drawable.rounder_fore_border);
            }

            mContainerLayout.addView(tagView, layoutParams);
            tagView.setOnClickListener(onClickListener);
        }


    }

    public RoomTagBarHelper initView(View v) {
        mContentView = v;
        // The container must be a LinearLayout, because the chips are added with LinearLayout
        // params.
        mContainerLayout = (LinearLayout) mContentView.findViewById(R.id.room_tag_container);
        return this;
    }
}
