/*
 * Fills an event tile with its name, bracketed ID, description, transfer info and a cover, and
 * shows an edit button. Transfer info and the edit button appear only when the event's absolute
 * AccountID equals AppConfiguration's ACCOUNT_ID. The cover is a signed CoverUrl image, a
 * generated face for user-profile events, or a random color. bindData sizes images from the width
 * stored by setTileWidth, so that call is expected to come first.
 */
package com.garmeren.android.view.timeline;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.EditEventActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

public class EventAdminHolder extends BaseViewHolder<Event> {
    private Event event;
    /**
     * Set only by setTileWidth; the cover request and face are sized from it at a 5:3 ratio.
     */
    private int width;
    private int style;
    private ImageView iconView;
    private TextView nameView;
    private TextView idView;
    private TextView transferView;
    private TextView descriptionView;
    private View editView;

    public EventAdminHolder(View itemView, int style) {
        super(itemView);
        this.style = style;
        iconView = (ImageView) itemView.findViewById(R.id.icon_view);
        nameView = (TextView) itemView.findViewById(R.id.title_view);
        idView = (TextView) itemView.findViewById(R.id.id_view);
        transferView = (TextView) itemView.findViewById(R.id.transfer_view);
        descriptionView = (TextView) itemView.findViewById(R.id.description_view);
        editView = itemView.findViewById(R.id.edit_button);
        // Created once in the constructor and reads the event field when tapped, so it edits
        // whichever event was bound last.
        editView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditEventActivity.goEdit(editView.getContext(), event.ID);
            }
        });
    }

    @Override
    public void bindData(Event event) {
        this.event = event;
        nameView.setText(event.DeviceName);
        // The text is reset to empty rather than left alone, so a previous bind's description
        // never stays on a reused view.
        if (!TextUtils.isEmpty(event.Description)) {
            descriptionView.setText(event.Description);
        } else {
            descriptionView.setText("");
        }
        // Only the owning account sees TransferInfo; for anyone else, or when it is empty, the
        // field is blanked.
        if (!TextUtils.isEmpty(event.TransferInfo) && Math.abs(event.AccountID) == AppConfiguration.get().ACCOUNT_ID) {
            transferView.setText(event.TransferInfo);
        } else {
            transferView.setText("");
        }
        idView.setText("(" + event.ID + ")");
        editView.setVisibility(Math.abs(event.AccountID) == AppConfiguration.get().ACCOUNT_ID ? View.VISIBLE : View.GONE);
        String url = event.CoverUrl;
        if (!TextUtils.isEmpty(url)) {
            // For width 500 the cover is loaded at 500 by 300 (500*3/5).
            Picasso.with(iconView.getContext()).load(TransferMgr.signUrl(url)).resize(width, width * 3 / 5).into(iconView);
        } else if(event.isUserProfile()){
            // This takes the first character of the name concatenated with the first name, or an
            // empty string if both are empty.
            String initials = event.DeviceName + event.FirstName;
            FaceLoader.load(iconView.getContext(), Math.abs(event.AccountID), initials.isEmpty() ? "" : initials.substring(0, 1), Util.getBackgroundColor(Math.abs(event.AccountID)), width * 3 / 5, iconView);
        } else {
            // Cancelling first keeps a pending load from an earlier bind from landing in this view
            // after it has been cleared to a random color.
            Picasso.with(iconView.getContext()).cancelRequest(iconView);
            iconView.setImageDrawable(null);
            iconView.setBackgroundColor(Util.getRandomColor());
        }
        // One listener serves the tile, icon and name, so a tap on any of them calls goEvent with
        // the current event.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityHelper.goEvent(mActivity, event);
            }
        };
        itemView.setOnClickListener(onClickListener);
        iconView.setOnClickListener(onClickListener);
        nameView.setOnClickListener(onClickListener);
    }

    @Override
    public void setTileWidth(int width) {
        this.width = width;
        // Puts the edit button 40dp above the cover's bottom edge, e.g. width 500 gives a 300px
        // cover and a top margin of 300 minus 40dp in pixels; the cast requires the button's
        // parent to be a RelativeLayout.
        iconView.getLayoutParams().height = width * 3 / 5;
        ((RelativeLayout.LayoutParams) editView.getLayoutParams()).topMargin = width * 3 / 5 - Util.dip2px(itemView.getContext(), 40);
    }
}
