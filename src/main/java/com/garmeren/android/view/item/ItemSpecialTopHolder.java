/*
 * Draws the header row of a special event page: a cover image, a rich-text description and a share
 * button. The cover URL and the text are fixed when the holder is built, so every bind shows the
 * same content whatever comment it receives. Sharing is a chain of asynchronous calls. It fetches
 * the event by id, creates a share item through ChatProxy, builds a ShareEntry from the result,
 * and passes it to ShareHelper on the UI thread.
 */
package com.garmeren.android.view.item;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.StreamEntry;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.List;

public class ItemSpecialTopHolder extends BaseViewHolder<Comment> {
    private ImageView coverView;
    private ImageView shareView;
    private Entry entry;
    private final String mUrl;
    private final TextView detailMessage;
    private final String mDetail;

    /**
     * url and detail are kept for the holder's lifetime. eventId and activity are only captured by
     * the share handler.
     */
    public ItemSpecialTopHolder(View itemView, final String url, String detail, final long eventId,final Activity activity) {
        super(itemView);
        mUrl = url;
        mDetail = detail;
        coverView = (ImageView) itemView.findViewById(R.id.match_cover);
        shareView = (ImageView) itemView.findViewById(R.id.match_share);
        detailMessage = (TextView) itemView.findViewById(R.id.tv_detail_message);

        coverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The full-size viewer gets the signed cover URL.
                ContainerActivity.go(mActivity, ContainerActivity.TYPE_LARGE_IMAGE, TransferMgr.signUrl(mUrl));
            }
        });
        shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A missing event ends the share silently, with no message to the user.
                EventProxy.getInstance().getEvent(eventId, new EventCallback() {
                    @Override
                    public void callback(final Event event) {
                        if (event == null) return;
                        ChatProxy.getInstance().newShareItem(Event.EVENT_SHARE, event.ID, event.getTitle(), null, 6, new
                                ChatCallback() {
                                    @Override
                                    public void callback(final Chat c, final List<Comment> comments) {
                                        // The share goes ahead only with a ret of 1 and a non-null
                                        // chat. Otherwise the tap has no visible effect.
                                        if (ret == 1 && c != null) {
                                            // The entry is built from the chat's account name, the
                                            // app name and the chat's share URL. The event title
                                            // becomes an empty string if it is empty, and the
                                            // cover URL becomes null if it is empty.
                                            final ShareEntry entry = new ShareEntry(5,
                                                    "From " + c.getAccountName() + " (" + mActivity.getResources()
                                                            .getString(R.string.app_name) + ")",
                                                    TextUtils.isEmpty(event.getTitle()) ? "" : event.getTitle(),
                                                    c.getShareUrl(),
                                                    TextUtils.isEmpty(url) ? null : url, c.getAccountName(), "");
                                            // The share is started on the UI thread with the
                                            // activity passed to the constructor rather than
                                            // mActivity.
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ShareHelper.sendShare(activity,entry);
                                                }
                                            });
                                        }
                                    }
                                });
                    }
                });
            }
        });
    }

    @Override
    public void bindData(Comment data) {
        // The bound comment is only stored. Nothing drawn below depends on it.
        this.entry = data;
        Util.setRichText(detailMessage, mDetail);
        // This follows the same three-way source choice as the comment cover: a signed web URL, a
        // StreamEntry path for a numeric id, or a local file, with the same error placeholder.
        if (!TextUtils.isEmpty(mUrl)) {
            Picasso picasso = Picasso.with(coverView.getContext());
            RequestCreator builder;
            if (mUrl.startsWith("http://") || mUrl.startsWith("https://")) {
                builder = picasso.load(TransferMgr.signUrl(mUrl));
            } else if (Util.validateNumber(mUrl)) {
                StreamEntry stream = StreamEntry.load(StreamEntry.class, Long.parseLong(mUrl));
                builder = picasso.load(new File(stream != null ? stream.path : mUrl));
            } else {
                builder = picasso.load(new File(mUrl));
            }
            builder.error(R.mipmap.photolib_white);
            builder.into(coverView);
        }
    }

    /**
     * Does nothing, because the header does not size itself from a tile width.
     */
    @Override
    public void setTileWidth(int w) {

    }
}
