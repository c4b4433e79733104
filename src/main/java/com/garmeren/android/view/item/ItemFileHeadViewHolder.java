/*
 * Binds a Photo or Chat entry into a file-style header row: a fixed-size file icon above title,
 * message, address and a sender-and-time tip line. bindData stores the entry in a field that the
 * icon's click listener reads later, so tapping the icon downloads the file of whichever Chat is
 * bound at that moment.
 */
package com.garmeren.android.view.item;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Photo;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;

public class ItemFileHeadViewHolder extends BaseViewHolder<Entry> {

    /**
     * Written only by bindData and read by the icon's click listener; it stays null until the
     * first bind.
     */
    public Entry entry;
    public TextView tipView;
    public TextView titleView;
    public TextView messageView;
    public TextView addressView;
    public ImageView imageView;

    public ItemFileHeadViewHolder(final View itemView) {
        super(itemView);
        tipView = (TextView) itemView.findViewById(R.id.item_tip_view);
        titleView = (TextView) itemView.findViewById(R.id.item_title_view);
        messageView = (TextView) itemView.findViewById(R.id.item_message_view);
        addressView = (TextView) itemView.findViewById(R.id.item_address_view);

        imageView = (ImageView)itemView.findViewById(R.id.item_image_view);
        // The icon is forced to a 70dp square and given the generic file image once here; bindData
        // never changes it, so every bound entry shows the same icon.
        imageView.getLayoutParams().width = Util.dip2px(imageView.getContext(),70);
        imageView.getLayoutParams().height = Util.dip2px(imageView.getContext(),70);
        imageView.setImageResource(R.mipmap.file);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a Chat has a file to download; taps on a Photo, on any other Entry, or
                // before any bind (null fails instanceof) are ignored.
                if (entry instanceof Chat){
                    Chat chat = (Chat) entry;
                    SystemUtil.downloadFile(itemView.getContext(),chat.Title,chat.FileUrl);
                }
            }
        });

    }


    @Override
    public void bindData(Entry data) {
        entry = data;
        String title = null;
        String message = null;
        String address = null;
        String tip = null;

        if (data instanceof Photo) {
            Photo photo = (Photo) data;
            title = photo.Title;
            message = photo.Description;
            address = photo.Address;
            // The tip reads as account name, the localized sent_in string and the relative time,
            // joined by single spaces.
            tip = photo.getAccountName() + " " + tipView.getResources().getString(R.string.sent_in) + " " + DateUtil.getDateTimeAgo12(tipView.getContext(), photo.TakenTime);
        } else if (data instanceof Chat) {
            Chat chat = (Chat) data;
            title = chat.Title;
            message = chat.Message;
            address = chat.Address;
            tip = chat.getAccountName() + " " + tipView.getResources().getString(R.string.sent_in) + " " + DateUtil.getDateTimeAgo12(tipView.getContext(), chat.TakenTime);
        } else {
            // For an unknown Entry type, only the class name is shown as the message; title,
            // address and tip stay null, so the checks below hide those views.
            message = data.getClass().getName();
        }

        // Each text view is shown only when its text is non-empty and is set to GONE otherwise.
        // Both branches are needed because a recycled holder may still show a view from an earlier
        // bind.
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(message)) {
            messageView.setText(message);
            messageView.setVisibility(View.VISIBLE);
        } else {
            messageView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(address)) {
            addressView.setText(address);
            addressView.setVisibility(View.VISIBLE);
        } else {
            addressView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(tip)) {
            tipView.setText(tip);
            tipView.setVisibility(View.VISIBLE);
        } else {
            tipView.setVisibility(View.GONE);
        }

    }

    /**
     * Tile width has no effect on this layout.
     */
    @Override
    public void setTileWidth(int width) {
    }
}
