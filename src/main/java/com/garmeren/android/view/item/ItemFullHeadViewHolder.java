/*
 * Binds a Photo or Chat into a header with title, message, address, a sender-and-time tip and a
 * large picture. The picture source may be a remote URL, a numeric stream record id or a local
 * file path, and bindData resolves each form to a Picasso request. The request is scaled to the
 * screen width, or to 300dp when no ItemActivity instance exists. The entry is kept in a field so
 * that tapping the picture opens the bound Chat's file full-size.
 */
package com.garmeren.android.view.item;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Photo;
import com.garmeren.android.transfer.StreamEntry;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;

public class ItemFullHeadViewHolder extends BaseViewHolder<Entry> {

    /**
     * Written by bindData and read by the picture's click listener; it is null before the first
     * bind.
     */
    public Entry entry;
    public TextView tipView;
    public TextView titleView;
    public TextView messageView;
    public TextView addressView;
    public ImageView imageView;

    public ItemFullHeadViewHolder(final View itemView) {
        super(itemView);
        tipView = (TextView) itemView.findViewById(R.id.item_tip_view);
        titleView = (TextView) itemView.findViewById(R.id.item_title_view);
        messageView = (TextView) itemView.findViewById(R.id.item_message_view);
        addressView = (TextView) itemView.findViewById(R.id.item_address_view);

        imageView = (ImageView)itemView.findViewById(R.id.item_image_view);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a Chat with a non-empty FileUrl opens the large-image screen, and it passes
                // the signed URL; taps on a Photo are ignored.
                if (entry instanceof Chat){
                    Chat chat = (Chat) entry;
                    if (!TextUtils.isEmpty(chat.FileUrl)) {
                        ContainerActivity.go(imageView.getContext(), ContainerActivity.TYPE_LARGE_IMAGE, TransferMgr.signUrl(chat.FileUrl));
                    }
                }
            }
        });

    }


    @Override
    public void bindData(Entry data) {
        entry = data;
        String title = null;
        String url = null;
        String message = null;
        String address = null;
        String tip = null;

        if (data instanceof Photo) {
            Photo photo = (Photo) data;
            title = photo.Title;
            message = photo.Description;
            // A Photo takes its picture from Url, while a Chat takes it from FileUrl.
            url = photo.Url;
            address = photo.Address;
            tip = photo.getAccountName() + " " + tipView.getResources().getString(R.string.sent_in) + " " + DateUtil.getDateTimeAgo12(tipView.getContext(), photo.TakenTime);
        } else if (data instanceof Chat) {
            Chat chat = (Chat) data;
            title = chat.Title;
            message = chat.Message;
            url = chat.FileUrl;
            address = chat.Address;
            tip = chat.getAccountName() + " " + tipView.getResources().getString(R.string.sent_in) + " " + DateUtil.getDateTimeAgo12(tipView.getContext(), chat.TakenTime);
        } else {
            // For an unknown Entry type, the class name becomes the message and url stays null, so
            // the picture is hidden as well.
            message = data.getClass().getName();
        }

        // Each text view is shown only when its text is non-empty and set to GONE otherwise, which
        // resets views left over from an earlier bind of a recycled holder.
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

        if (!TextUtils.isEmpty(url)) {
            RequestCreator picassoRequest;
            Picasso picasso = Picasso.with(imageView.getContext());
            String pictureUrl = url;
            if (url.startsWith("http://") || url.startsWith("https://")) {
                picassoRequest = picasso.load(TransferMgr.signUrl(url));
            } else if (Util.validateNumber(url)) {
                // a numeric url is the id of a locally stored stream
                StreamEntry streamEntry = StreamEntry.load(StreamEntry.class, Long.parseLong(url));
                // A missing record falls back to the raw url as a path, which shows the error image.
                String streamPath = streamEntry != null ? streamEntry.path : url;
                picassoRequest = picasso.load(new File(streamPath));
                // pictureUrl is switched to the stream's path so that the size parsing below works
                // on the real file location, not on the numeric id.
                pictureUrl = streamPath;
            } else {
                picassoRequest = picasso.load(new File(url));
            }
            picassoRequest.error(R.mipmap.photolib_white);
            // The target width defaults to 300dp and becomes the full screen width whenever an
            // ItemActivity instance is available.
            int width = Util.dip2px(imageView.getContext(), 300);
            if (ItemActivity.instance != null) {
                width = SystemUtil.getScreenWidth(ItemActivity.instance);
            }
            // parseImageUrlSize returns a width/height pair for the chosen width, used as size[0]
            // and size[1]. onlyScaleDown makes Picasso shrink larger images to that size and leave
            // smaller ones at their own size.
            int size[] = Util.parseImageUrlSize(pictureUrl, width);
            picassoRequest.resize(size[0], size[1]);
            picassoRequest.onlyScaleDown();
            picassoRequest.into(imageView, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    // On success the view wraps the loaded bitmap, undoing any tile size set by an
                    // earlier error.
                    imageView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    imageView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }

                @Override
                public void onError() {
                    // On error the view takes the category tile dimensions so that the error image
                    // fills a fixed box.
                    imageView.getLayoutParams().width = imageView.getContext().getResources().getDimensionPixelSize(R.dimen.category_tile_width);
                    imageView.getLayoutParams().height = imageView.getContext().getResources().getDimensionPixelSize(R.dimen.category_tile_height);
                }
            });
            // The view is made visible as soon as the request starts, before the load finishes.
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    /**
     * Tile width has no effect on this header.
     */
    @Override
    public void setTileWidth(int width) {
    }
}
