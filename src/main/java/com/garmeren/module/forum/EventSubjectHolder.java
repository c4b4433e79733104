/*
 * Shows one Event as a tile with a name and an icon, and routes taps on it. setTileWidth sizes the
 * tile to a 16:9 box and stores the width. bindData falls back to that width for the icon size
 * when the icon's layout params give no positive value, so the width should be set before binding.
 * The icon is a letter face for user profiles; otherwise it is the cover or host photo, signed and
 * loaded with Picasso. A tap either posts the event as a selection and finishes the activity, or
 * opens the event.
 */
package com.garmeren.module.forum;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.events.SelectStyleEvent;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

public class EventSubjectHolder extends BaseViewHolder<Event> {

    private ImageView iconView;
    private TextView nameView;
    private Event event;
    private int width;
    /**
     * With 0, setTileWidth sizes only the tile; any other value also sizes the icon to the tile's
     * 16:9 box.
     */
    private int style;

    public EventSubjectHolder(View itemView, int style) {
        super(itemView);
        this.style = style;
        iconView = itemView.findViewById(R.id.icon);
        nameView = itemView.findViewById(R.id.text);
    }

    @Override
    public void bindData(final Event item) {
        event = item;

        // Each side uses the icon's layout param when positive, else the stored tile width. Width
        // 320 with MATCH_PARENT params gives 320 by 320; a non-zero style after setTileWidth(320)
        // gives 320 by 180.
        int faceWidth;
        if (iconView.getLayoutParams().width > 0) {
            faceWidth = iconView.getLayoutParams().width;
        } else {
            faceWidth = width;
        }

        int faceHeight;
        if (iconView.getLayoutParams().height > 0) {
            faceHeight = iconView.getLayoutParams().height;
        } else {
            faceHeight = width;
        }
        nameView.setText(event.DeviceName);

        if (event.isUserProfile()) {
            // Account ids are made positive with abs so the face and its color stay the same for
            // negative ids. If both names are empty, a blank letter is used.
            FaceLoader.load(iconView.getContext(), Math.abs(event.AccountID), (event.DeviceName + event.FirstName + " ").substring(0, 1), Util.getBackgroundColor(Math.abs(event.AccountID)), faceWidth, iconView);
            iconView.setVisibility(View.VISIBLE);
        } else {
            String url;
            // The cover URL wins over the host photo. The chosen URL is signed and fitted inside
            // faceWidth by faceHeight.
            if (!TextUtils.isEmpty(event.CoverUrl)) {
                url = event.CoverUrl;
            } else {
                url = event.HostPhotoUrl;
            }
            if (!TextUtils.isEmpty(url)) {
                Picasso.with(iconView.getContext()).load(TransferMgr.signUrl(url)).centerInside().resize(faceWidth, faceHeight).into(iconView);
                iconView.setVisibility(View.VISIBLE);
            } else if (iconView instanceof RoundedImageView) {
                iconView.setVisibility(View.VISIBLE);
                Bitmap bmp = Util.drawDefaultFace((event.DeviceName + event.FirstName + " ").substring(0, 1), Util.getRandomColor());
                iconView.setImageBitmap(bmp);
            } else {
                iconView.setVisibility(View.GONE);
            }
        }
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSelectFunction()) {
                    EventBus.getBus().post(new SelectStyleEvent(item));
                    mActivity.finish();

                } else {
                    ActivityHelper.goEvent(mActivity, event);
                }
            }
        };
        itemView.setOnClickListener(onClickListener);
    }

    @Override
    public void setTileWidth(int width) {
        this.itemView.getLayoutParams().width = width;
        this.width = width;
        if (style == 0) {
            // Integer division truncates: width 1000 gives height 562.
            this.itemView.getLayoutParams().height = width * 9 / 16;
        } else {
            iconView.getLayoutParams().width = width;
            iconView.getLayoutParams().height = width * 9 / 16;
            this.itemView.getLayoutParams().height = width * 9 / 16;
        }
    }
}
