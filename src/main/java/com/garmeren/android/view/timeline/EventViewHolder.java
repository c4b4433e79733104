/*
 * Binds an Event to a timeline tile whose size and image source depend on the style code given at
 * construction. setTileWidth should run before bindData, because bindData falls back to the stored
 * tile width when the icon's layout has no positive size. bindData handles three cases: an ID of 0
 * shows a fixed new-friends entry, a profile gets a generated face, and any other event loads a
 * cover or host photo, or else a drawn default. A click posts a bus event in two cases and
 * otherwise opens the event screen.
 */
package com.garmeren.android.view.timeline;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.events.PoolliveEvent;
import com.garmeren.android.events.SelectStyleEvent;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

public class EventViewHolder extends BaseViewHolder<Event> {

    private int style;

    private ImageView iconView;

    private TextView nameView, moreView;

    private View seperatorView;

    private Event event;
    /**
     * Last width passed to setTileWidth; it stays 0 until that call.
     */
    private int width;
    private View maskView;

    public EventViewHolder(View itemView, int style) {
        super(itemView);
        this.style = style;
        iconView = (ImageView) itemView.findViewById(R.id.icon);
        nameView = (TextView) itemView.findViewById(R.id.text);
        maskView = itemView.findViewById(R.id.mask_view);
        seperatorView = itemView.findViewById(R.id.separator);
        moreView = (TextView) itemView.findViewById(R.id.tv_more);
    }

    public void bindData(final Event ev) {
        event = ev;

        // An ID of 0 is a fixed entry with a built-in label and icon, and no image is loaded for
        // it.
        if (event.ID == 0) {
            nameView.setText(nameView.getContext().getString(R.string.new_friends));
            iconView.setImageResource(R.mipmap.new_friends);
        } else {
            int loadWidth = 0, loadHeight = 0;
            // A positive layout size wins. Zero, MATCH_PARENT and WRAP_CONTENT fall back to the
            // tile width, so MATCH_PARENT with tile width 360 loads at 360.
            if (iconView.getLayoutParams().width > 0) {
                loadWidth = iconView.getLayoutParams().width;
            } else {
                loadWidth = width;
            }

            if (iconView.getLayoutParams().height > 0) {
                loadHeight = iconView.getLayoutParams().height;
            } else {
                loadHeight = width;
            }

            if (style == -1) {
                nameView.setBackgroundColor(Util.getBackgroundColor(event.ID));
            }
            String title;
            // An empty device name falls back to the account name.
            title = TextUtils.isEmpty(event.DeviceName) ? event.getAccountName() : event.DeviceName;
            nameView.setText(title);

            // moreView exists only in some layouts, so it is left alone when it is null or when
            // APP is poollive.
            if(moreView != null && !"poollive".equals(AppConfiguration.get().APP)){
                moreView.setText(event.Description);
            }

            if (event.isUserProfile()) {
                // The face letter is the first character of DeviceName + FirstName. If both
                // strings are empty, a blank letter is used.
                FaceLoader.load(iconView.getContext(), Long.valueOf(Math.abs(event.AccountID)),
                        (event.DeviceName + event.FirstName + " ").substring(0, 1),
                        Util.getBackgroundColor(Math.abs(event.AccountID)), loadWidth, iconView);
                iconView.setVisibility(View.VISIBLE);
            } else {
                String url = null;
                // Style picks the image: -1 and 0 use the cover, while 1, 2, 20 and -2 use the
                // host photo. Any other style prefers the cover and falls back to the host photo.
                if (style == -1 || style == 0) {
                    url = event.CoverUrl;
                } else if (style == 1 || style == 2 || style == 20 || style == -2) {
                    url = event.HostPhotoUrl;
                } else {
                    if (!TextUtils.isEmpty(event.CoverUrl)) {
                        url = event.CoverUrl;
                    } else {
                        url = event.HostPhotoUrl;
                    }
                }

                // Without a URL, a rounded icon gets a drawn letter on a random colour, and a
                // plain icon is hidden.
                if (!TextUtils.isEmpty(url)) {
                    Picasso.with(iconView.getContext()).load(TransferMgr.signUrl(url)).centerInside().resize(loadWidth, loadHeight).into(iconView);
                    iconView.setVisibility(View.VISIBLE);
                } else if (iconView instanceof RoundedImageView) {
                    iconView.setVisibility(View.VISIBLE);
                    Bitmap bmp = Util.drawDefaultFace((event.DeviceName + event.FirstName + " ").substring(0, 1), Util.getRandomColor());
                    iconView.setImageBitmap(bmp);
                } else {
                    iconView.setVisibility(View.GONE);
                }
            }
        }

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Under the poollive configuration, one fixed event ID only posts a PoolliveEvent.
                // Otherwise select mode posts the chosen event and closes the activity, and the
                // default case opens the event screen.
                if ("poollive".equals(AppConfiguration.get().APP) && event.ID == 1750259l) {
                    EventBus.getBus().post(new PoolliveEvent(1));
                }else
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
        itemView.getLayoutParams().width = width;
        this.width = width;
        // The width is set first, then replaced with MATCH_PARENT for style -2, and the height
        // stays as laid out.
        if (style == -2) {
            itemView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (style == -1) {
            // Style -1 is a 22:9 banner for both tile and icon; width 1080 gives 441.
            itemView.getLayoutParams().height = width * 9 / 22;

            iconView.getLayoutParams().width = width;
            iconView.getLayoutParams().height = width * 9 / 22;
        } else if (style == 1 || style == 17 || style == 15) {
            itemView.getLayoutParams().height = width;

            iconView.getLayoutParams().width = width;
            iconView.getLayoutParams().height = width;
            if (style == 1) {
                itemView.setBackgroundColor(Util.getRandomColor());
            } else {
                nameView.setVisibility(View.VISIBLE);
            }
        } else if (style == 2 || style == 20) {
            itemView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            itemView.setBackgroundColor(0xffffffff);

        } else if (style == 0) {
            // Style 0 sets only the tile height to 16:9, so width 1080 gives 607, and the icon
            // keeps its own size.
            itemView.getLayoutParams().height = width * 9 / 16;
            itemView.setBackgroundColor(Util.getRandomColor());
        } else if (style == 4) {
            // Style 4 is a 3:4 portrait for both tile and icon; for example, 300 gives 400.
            itemView.getLayoutParams().height = width * 4 / 3;

            iconView.getLayoutParams().width = width;
            iconView.getLayoutParams().height = width * 4 / 3;
            itemView.setBackgroundColor(Util.getRandomColor());
        } else if (style == 16) {
            // Style 16 is a strip one third of the width tall, and the mask is given the same
            // height when the layout has one.
            if (maskView != null) {
                maskView.getLayoutParams().height = width / 3;
                maskView.setVisibility(View.VISIBLE);
            }
            iconView.getLayoutParams().width = width;
            iconView.getLayoutParams().height = width / 3;
            itemView.getLayoutParams().height = width / 3;
            itemView.setBackgroundColor(Util.getRandomColor());
        } else {
            // Any other style hides the name and uses a 16:9 icon that fills the tile.
            nameView.setVisibility(View.GONE);

            iconView.getLayoutParams().width = width;
            iconView.getLayoutParams().height = width * 9 / 16;
            itemView.getLayoutParams().height = width * 9 / 16;
        }
    }
}
