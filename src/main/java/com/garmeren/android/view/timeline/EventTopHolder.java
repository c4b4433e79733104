/*
 * Shows an Event's title on a header tile. A click opens the special detail screen, passing the
 * event's host photo URL, description, IDs and host account as intent extras. bindData builds a
 * new click listener on every bind, and setTileWidth leaves the layout's own size untouched.
 */
package com.garmeren.android.view.timeline;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.SpecialDetailActivity;
import com.garmeren.android.model.Event;
import com.garmeren.android.widget.BaseViewHolder;

public class EventTopHolder extends BaseViewHolder<Event> {
    private TextView tvTitle;
	private TextView topTitle;
    private Event event;

    public EventTopHolder(View itemView) {
        super(itemView);
        tvTitle = (TextView) itemView.findViewById(R.id.tv_title);
    }

    @Override
    public void bindData(final Event ev) {
        event = ev;
        // A null or empty DeviceName is shown as blank text instead of being passed on as null.
        tvTitle.setText(TextUtils.isEmpty(event.DeviceName) ? "" : event.DeviceName);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(mActivity,SpecialDetailActivity.class);
                // The listener reads the event field, so a click always uses the event from the
                // latest bind.
                i.putExtra("url", event.HostPhotoUrl);
                i.putExtra("detail",event.Description);
                i.putExtra("id",event.ID);
                // If the HostID transfer info is missing or not a number, no fid extra is passed.
                try {
                    i.putExtra("fid",Long.parseLong(event.getTransferInfo("HostID")));
                } catch (NumberFormatException e) {
                    // leave fid out
                }
                // The host extra carries the AccountID as stored, without the absolute value that
                // other holders apply.
                i.putExtra("host",event.AccountID);
                mActivity.startActivity(i);
            }
        };

        itemView.setOnClickListener(onClickListener);
    }

    @Override
    public void setTileWidth(int width) {

    }
}
