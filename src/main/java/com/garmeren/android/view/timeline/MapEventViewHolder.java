/*
 * Binds an Event into a grid or list tile whose size and image source depend on the style value
 * passed at construction. setTileWidth sizes the tile and icon for that style and stores the
 * width. bindData uses that width as the image load size whenever the icon's layout params hold no
 * positive pixel size, so calling setTileWidth first gives it a real size. bindData picks a label
 * and image: a fixed tile for ID 0, a loaded face for user profiles, and otherwise a cover or host
 * photo URL. It then installs a click listener that either returns the event as a selection or
 * opens it.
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

public class MapEventViewHolder extends BaseViewHolder<Event> {

    /**
     * Styles handled by name are -2, -1, 0, 1, 2, 4, 15, 16, 17 and 20; any other value takes the
     * last branch of setTileWidth and the cover-then-host URL choice in bindData.
     */
    private int style;
    private Event event;
    private ImageView iconView;
    private TextView nameView;
    private View maskView;
    /**
     * Tile width stored by setTileWidth; it stays 0 until that method runs.
     */
    private int width;

    public MapEventViewHolder(View itemView, int style) {
        super(itemView);
        this.style = style;
        iconView = (ImageView) itemView.findViewById(R.id.icon);
        nameView = (TextView) itemView.findViewById(R.id.text);
        maskView = itemView.findViewById(R.id.mask_view);
    }

    @Override
    public void bindData(final Event ev) {
        this.event = ev;
        // ID 0 is a fixed tile using the new_friends string and icon. The null check on the boxed
        // ID avoids unboxing null in the comparison.
        if (event != null && event.ID != null && event.ID == 0) {
            nameView.setText(nameView.getContext().getString(R.string.new_friends));
            iconView.setImageResource(R.mipmap.new_friends);
        } else {
            // MATCH_PARENT and WRAP_CONTENT are negative, so they fall back to the stored width.
            // Height also falls back to width, which gives a square load size.
            int loadWidth = iconView.getLayoutParams().width > 0 ? iconView.getLayoutParams().width : width;
            int loadHeight = iconView.getLayoutParams().height > 0 ? iconView.getLayoutParams().height : width;

            if (style == -1) {
                nameView.setBackgroundColor(Util.getBackgroundColor(event.ID));
            }
            // The device name wins when present; otherwise the account name is shown.
            String name = !TextUtils.isEmpty(event.DeviceName) ? event.DeviceName : event.getAccountName();
            nameView.setText(name);
            if (event.isUserProfile()) {
                String userName = event.DeviceName + event.FirstName + event.LastName;
                // The face is loaded by the absolute AccountID, with the first character of the
                // joined names as its letter, or U when that string is empty. It is drawn on a
                // color derived from the same ID.
                FaceLoader.load(iconView.getContext(), Math.abs(event.AccountID), !TextUtils.isEmpty(userName) ? userName.substring(0, 1) : "U", Util.getBackgroundColor(Math.abs(event.AccountID)), loadWidth, iconView);
                iconView.setVisibility(View.VISIBLE);
            } else {
                String url;
                // Styles -1 and 0 use the cover. Styles 1, 2, 20 and -2 use the host photo. Every
                // other style prefers the cover and falls back to the host photo.
                if (style == -1 || style == 0) {
                    url = event.CoverUrl;
                } else if (style == 1 || style == 2 || style == 20 || style == -2) {
                    url = event.HostPhotoUrl;
                } else {
                    url = !TextUtils.isEmpty(event.CoverUrl) ? event.CoverUrl : event.HostPhotoUrl;
                }
                if (!TextUtils.isEmpty(url)) {
                    // The URL is passed through TransferMgr.signUrl before loading, and the image
                    // is scaled to fit inside the load size.
                    Picasso.with(iconView.getContext()).load(TransferMgr.signUrl(url))
                            .centerInside().resize(loadWidth, loadHeight).into(iconView);
                    iconView.setVisibility(View.VISIBLE);
                } else {
                    // Without a URL, a rounded icon shows a generated face with a name initial on
                    // a random color; any other icon view is hidden.
                    if (iconView instanceof RoundedImageView) {
                        iconView.setVisibility(View.VISIBLE);
                        String faceName = event.DeviceName + event.FirstName;
                        Bitmap bmp = Util.drawDefaultFace(!TextUtils.isEmpty(faceName) ? faceName.substring(0, 1) : "U", Util.getRandomColor());
                        iconView.setImageBitmap(bmp);
                    } else {
                        iconView.setVisibility(View.GONE);
                    }
                }
            }

        }

        // A new listener is set on each bind, so clicks use the event just bound. In select mode,
        // decided by the inherited isSelectFunction, the event is posted as a SelectStyleEvent and
        // the activity finishes; otherwise the event page opens.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isSelectFunction()) {
                    EventBus.getBus().post(new SelectStyleEvent(ev));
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
        // The given width is applied before the style branches; only style -2 replaces it.
        itemView.getLayoutParams().width = width;
        this.width = width;
        if (style == -2) {
            // The tile stretches to its parent, while this.width keeps the given value for image
            // loading.
            itemView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (style == -1) {
            // 16 + 6 makes this a 9:22 ratio, so width 440 gives 440 * 9 / 22 = 180.
            itemView.getLayoutParams().height = width * 9 / (16 + 6);
            iconView.getLayoutParams().width = width;
            iconView.getLayoutParams().height = width * 9 / (16 + 6);
        } else if (style == 1 || style == 17 || style == 15) {
            // Square tile and icon; style 1 gets a random background, while 15 and 17 show the
            // name instead.
            itemView.getLayoutParams().height = width;
            iconView.getLayoutParams().width = width;
            iconView.getLayoutParams().height = width;
            if (style == 1)
                itemView.setBackgroundColor(Util.getRandomColor());
            else
                nameView.setVisibility(View.VISIBLE);
        } else if (style == 2 || style == 20) {
            // Height follows the content on a white background.
            itemView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            itemView.setBackgroundColor(Color.WHITE);

        } else if (style == 0) {
            // Integer division truncates, so width 440 gives 3960 / 16 = 247. The icon size is
            // left as laid out.
            itemView.getLayoutParams().height = width * 9 / 16;
            itemView.setBackgroundColor(Util.getRandomColor());
        } else if (style == 4) {
            // A 3:4 portrait tile, so width 440 gives 1760 / 3 = 586.
            itemView.getLayoutParams().height = width * 4 / 3;
            iconView.getLayoutParams().width = width;
            iconView.getLayoutParams().height = width * 4 / 3;
            itemView.setBackgroundColor(Util.getRandomColor());
        } else if (style == 16) {
            // The mask view may be absent from this layout, hence the null check. The banner is a
            // third of the width, so 440 gives 146.
            if (maskView != null) {
                maskView.getLayoutParams().height = width / 3;
                maskView.setVisibility(View.VISIBLE);
            }
            iconView.getLayoutParams().width = width;
            iconView.getLayoutParams().height = width / 3;
            itemView.getLayoutParams().height = width / 3;
            itemView.setBackgroundColor(Util.getRandomColor());
        } else {
            // Default: the name is hidden and tile and icon become 16:9, so width 440 gives 247.
            nameView.setVisibility(View.GONE);
            iconView.getLayoutParams().width = width;
            iconView.getLayoutParams().height = width * 9 / 16;
            itemView.getLayoutParams().height = width * 9 / 16;
        }
    }
}
