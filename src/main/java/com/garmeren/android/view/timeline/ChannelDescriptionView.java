/*
 * Wraps one inflated description bar and shows a text string in it. getContentView inflates the
 * layout once and must run before setData, which writes the text into the TextView it found.
 */
package com.garmeren.android.view.timeline;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garmeren.android.R;

public class ChannelDescriptionView {
    private static final String TAG = "ChannelDescription";
    private Activity mActivity;

    private View contentView;

    private TextView descriptionView;
    private String description;

    public ChannelDescriptionView(Activity act) {
        mActivity = act;
    }

    public View getContentView() {
        if(contentView == null) {
            contentView = LayoutInflater.from(mActivity).inflate(R.layout.channel_description_bar, null, false);
            descriptionView = (TextView) contentView.findViewById(R.id.description_view);
        }
        return contentView;
    }

    /**
     * descriptionView is null until getContentView has run, so calling this first fails; the text
     * is kept in the description field as well.
     */
    public void setData(String description) {
        this.description = description;
        descriptionView.setText(description);
    }
}
