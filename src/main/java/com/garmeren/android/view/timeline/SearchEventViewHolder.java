/*
 * Binds an Event to a search result tile whose shape depends on the style code given at
 * construction. setTileWidth sizes the tile and icon for that style and stores the width. bindData
 * uses that width as a fallback load size when the icon's layout has no fixed dimensions, so
 * sizing should come before binding. bindData shows a fixed new-friends row for ID 0, a loaded
 * face for user profiles, or an image whose URL depends on style, falling back to a drawn letter
 * face or a hidden icon. A tap either posts SelectStyleEvent and finishes the activity or opens
 * the event.
 */
package com.garmeren.android.view.timeline;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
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

public class SearchEventViewHolder extends BaseViewHolder<Event> {

    private ImageView iconView;
    private TextView nameView;
    private View seperatorView;
    private Event event;
    /**
     * Tile width from setTileWidth; zero until then, and used when the icon's layout size is not
     * positive.
     */
    private int width;
    private View maskView;
    /**
     * Layout style code; both bindData and setTileWidth branch on it.
     */
    private int style;

    public SearchEventViewHolder(View view, int style) {
        super(view);
        this.style = style;
        iconView = (ImageView) view.findViewById(R.id.icon);
        nameView = (TextView) view.findViewById(R.id.text);
        maskView = view.findViewById(R.id.mask_view);
        seperatorView = view.findViewById(R.id.separator);
    }

    @Override
    public void bindData(final Event item) {
        event = item;
        // ID 0 is a fixed entry with its own string and icon instead of event data.
        if (event.ID == 0) {
            nameView.setText(nameView.getContext().getString(R.string.new_friends));
            iconView.setImageResource(R.mipmap.new_friends);
        } else {
            int loadWidth;
            // The layout sizes MATCH_PARENT and WRAP_CONTENT are negative, so they fall back to
            // the tile width; a layout width of -1 with a 300 tile loads at 300. Height also falls
            // back to the width, giving a square load.
            if (iconView.getLayoutParams().width > 0) {
                loadWidth = iconView.getLayoutParams().width;
            } else {
                loadWidth = width;
            }
            int loadHeight;
            if (iconView.getLayoutParams().height > 0) {
                loadHeight = iconView.getLayoutParams().height;
            } else {
                loadHeight = width;
            }

            // Only style -1 colors the label from the event ID.
            if (style == -1) {
                nameView.setBackgroundColor(Util.getBackgroundColor(event.ID));
            }
            // Uses the account name, or DeviceName when the account name is empty.
            nameView.setText(TextUtils.isEmpty(event.getAccountName()) ? event.DeviceName : event.getAccountName());
            if (event.isUserProfile()) {
                // This takes the first character of DeviceName + FirstName, or an empty string
                // when both are empty.
                FaceLoader.load(iconView.getContext(), Math.abs(event.AccountID), firstChar(event.DeviceName + event.FirstName), Util.getBackgroundColor(Math.abs(event.AccountID)),
                        loadWidth, iconView);
                iconView.setVisibility(View.VISIBLE);
            } else {
                String url;
                // Styles -1 and 0 use the cover and styles 1, 2, 20 and -2 use the host photo.
                // Every other style prefers the cover and falls back to the host photo when the
                // cover is empty.
                if (style == -1 || style == 0) {
                    url = event.CoverUrl;
                } else if (style == 1 || style == 2 || style == 20 || style == -2) {
                    url = event.HostPhotoUrl;
                } else {
                    if (!TextUtils.isEmpty(event.CoverUrl))
                        url = event.CoverUrl;
                    else
                        url = event.HostPhotoUrl;
                }
                if (!TextUtils.isEmpty(url)) {
                    // TransferMgr signs the URL before loading, and the image is fitted inside
                    // loadWidth by loadHeight.
                    Picasso.with(iconView.getContext()).load(TransferMgr.signUrl(url)).centerInside()
                            .resize(loadWidth, loadHeight).into(iconView);
                    iconView.setVisibility(View.VISIBLE);
                } else if (iconView instanceof RoundedImageView) {
                    iconView.setVisibility(View.VISIBLE);
                    Bitmap bmp = Util.drawDefaultFace(firstChar(event.DeviceName + event.FirstName), Util.getRandomColor());
                    iconView.setImageBitmap(bmp);
                } else {
                    iconView.setVisibility(View.GONE);
                }
            }
        }

        // A new listener is attached on every bind and replaces the old one; in select mode it
        // posts the item and closes the activity.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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

    /**
     * s must not be null; returns its first character, or an empty string when it is empty.
     */
    private static String firstChar(String s) {
        return s.isEmpty() ? "" : s.substring(0, 1);
    }

    @Override
    public void setTileWidth(int tileWidth) {
        // The width is applied first. Style -2 then overrides it with MATCH_PARENT, while the
        // width field keeps the numeric tile width.
        itemView.getLayoutParams().width = tileWidth;
        this.width = tileWidth;
        if (style == -2) {
            itemView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (style == -1) {
            // Heights multiply before dividing, so integer truncation happens only once; a 220
            // tile gives 220 * 9 / 22 = 90.
            itemView.getLayoutParams().height = tileWidth * 9 / 22;
            iconView.getLayoutParams().width = tileWidth;
            iconView.getLayoutParams().height = tileWidth * 9 / 22;
        } else if (style == 1 || style == 17 || style == 15) {
            itemView.getLayoutParams().height = tileWidth;
            iconView.getLayoutParams().width = tileWidth;
            iconView.getLayoutParams().height = tileWidth;
            // Style 1 gets a random background, while styles 17 and 15 show the name.
            if (style == 1) {
                itemView.setBackgroundColor(Util.getRandomColor());
            } else {
                nameView.setVisibility(View.VISIBLE);
            }
        } else if (style == 2 || style == 20) {
            itemView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            itemView.setBackgroundColor(Color.WHITE);
        } else if (style == 0) {
            // A 16:9 tile, so 320 wide gives 180 tall.
            itemView.getLayoutParams().height = tileWidth * 9 / 16;
            itemView.setBackgroundColor(Util.getRandomColor());
        } else if (style == 4) {
            // A portrait tile, so 300 wide gives 400 tall.
            itemView.getLayoutParams().height = tileWidth * 4 / 3;
            iconView.getLayoutParams().width = tileWidth;
            iconView.getLayoutParams().height = tileWidth * 4 / 3;
            itemView.setBackgroundColor(Util.getRandomColor());
        } else if (style == 16) {
            // maskView is null when the layout has no mask_view, so it is checked before sizing.
            if (maskView != null) {
                maskView.getLayoutParams().height = tileWidth / 3;
                maskView.setVisibility(View.VISIBLE);
            }
            iconView.getLayoutParams().width = tileWidth;
            iconView.getLayoutParams().height = tileWidth / 3;
            itemView.getLayoutParams().height = tileWidth / 3;
            itemView.setBackgroundColor(Util.getRandomColor());
        } else {
            // Any other style hides the name and uses a 16:9 image that fills the tile, so 100
            // wide gives 900 / 16 = 56 tall.
            nameView.setVisibility(View.GONE);
            iconView.getLayoutParams().width = tileWidth;
            iconView.getLayoutParams().height = tileWidth * 9 / 16;
            itemView.getLayoutParams().height = tileWidth * 9 / 16;
        }
    }
}
