/*
 * Binds a Chat to a timeline row that shows the sender's face, name and relative time, plus an
 * optional title, text and picture, and routes taps on the row. The constructor looks up the views
 * once and installs two click listeners that read the chat field, so bindData must have run before
 * any tap arrives. In select mode both listeners return the chat over the event bus and close the
 * activity. Otherwise the picture opens full size, and the row opens either the referenced event
 * or the chat's item screen.
 */
package com.garmeren.android.view.timeline;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.events.SelectItemEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class ChatNormalHolder extends BaseViewHolder<Chat> {
    /**
     * Each bindData call replaces this, and both click listeners read it at tap time, so a
     * recycled holder acts on the chat it currently shows.
     */
    public Chat chat;
    public View actionLayout;
    public ImageView senderHeadView;
    public TextView senderNameView;
    public TextView sendTimeView;
    public TextView titleView;
    public TextView messageView;
    public ImageView imageView;

    public ChatNormalHolder(View contentView) {
        super(contentView);
        actionLayout = contentView.findViewById(R.id.action_layout);
        senderHeadView = (ImageView) itemView.findViewById(R.id.sender_head_view);
        senderNameView = (TextView) itemView.findViewById(R.id.sender_name_view);
        sendTimeView = (TextView) itemView.findViewById(R.id.send_time_view);
        titleView = (TextView) itemView.findViewById(R.id.text_title_view);
        messageView = (TextView) itemView.findViewById(R.id.text_content_view);
        imageView = (ImageView) itemView.findViewById(R.id.image_content_view);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSelectFunction()) {
                    EventBus.getBus().post(new SelectItemEvent(chat));
                    mActivity.finish();
                } else if (!TextUtils.isEmpty(TransferMgr.signUrl(chat.FileUrl))) {
                    // The large-image screen opens only when signing FileUrl gives a non-empty
                    // URL; otherwise the picture tap does nothing.
                    ContainerActivity.go(imageView.getContext(),ContainerActivity.TYPE_LARGE_IMAGE,TransferMgr.signUrl(chat.FileUrl));
                }
            }
        });

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isSelectFunction()) {
                    EventBus.getBus().post(new SelectItemEvent(chat));
                    mActivity.finish();
                } else if (chat.ReferenceID != null && chat.ReferenceID > 0) {
                    // A positive ReferenceID links the chat to an event, which is fetched before
                    // navigating; null, zero or negative values fall through to the item screen.
                    EventProxy.getInstance().getEvent(Math.abs(chat.ReferenceID), new EventCallback() {
                        @Override
                        public void callback(final Event event) {
                            // Navigation happens only when ret equals 1; any other value leaves
                            // the list in place.
                            if (ret == 1) {
                                // runOnUiThread keeps the activity start on the main thread,
                                // whichever thread delivers the callback.
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ActivityHelper.goEvent(mActivity, event);
                                    }
                                });
                            }
                        }
                    });
                } else {
                    ItemActivity.goActivity(itemView.getContext(), channel.ID, chat.ID);
                }
            }
        });
    }


    @Override
    public void bindData(Chat c) {
        chat = c;

        String shortname = Util.getShortName(chat.m_FirstName, chat.m_LastName);
        // Math.abs gives an account ID and its negation the same face key and background colour;
        // the face is drawn at the view's layout width.
        FaceLoader.load(senderHeadView.getContext(), Math.abs(chat.AccountID), shortname, Util.getBackgroundColor(Math.abs(chat.AccountID)), senderHeadView.getLayoutParams().width, senderHeadView);

        sendTimeView.setText(DateUtil.getDateTimeAgo24(sendTimeView.getContext(), chat.CreateTime));
        senderNameView.setText(chat.getAccountName());

        if (!TextUtils.isEmpty(chat.FileUrl)) {
            imageView.setVisibility(View.VISIBLE);
            // The view first takes the fixed tile size so the row keeps its shape while Picasso
            // loads.
            imageView.getLayoutParams().width = imageView.getContext().getResources().getDimensionPixelSize(R.dimen.category_tile_width);
            imageView.getLayoutParams().height = imageView.getContext().getResources().getDimensionPixelSize(R.dimen.category_tile_height);
            Picasso picasso = Picasso.with(imageView.getContext());
            RequestCreator creator = picasso.load(TransferMgr.signUrl(chat.FileUrl));
            String realUri=chat.FileUrl;
            creator.error(R.mipmap.photolib_white);
            // The target size comes from Util.parseImageUrlSize on the unsigned URL, given the
            // tile width as well, and then from Util.resize; onlyScaleDown stops Picasso from
            // enlarging an image that is smaller than that target.
            int[] size = Util.parseImageUrlSize(realUri, imageView.getContext().getResources().getDimensionPixelSize(R.dimen.category_tile_width));
            int[] newSize = Util.resize(size[0], size[1]);
            creator.resize(newSize[0], newSize[1]);
            creator.onlyScaleDown();
            creator.into(imageView, new Callback() {
                @Override
                public void onSuccess() {
                    // Once the image loads, the view wraps it, so the row takes the picture's own
                    // size.
                    imageView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    imageView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }

                @Override
                public void onError() {
                    // On failure the error drawable is shown at the fixed tile size again.
                    imageView.getLayoutParams().width = imageView.getContext().getResources().getDimensionPixelSize(R.dimen.category_tile_width);
                    imageView.getLayoutParams().height = imageView.getContext().getResources().getDimensionPixelSize(R.dimen.category_tile_height);
                }
            });
        } else {
            imageView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(chat.Title)) {
            titleView.setText(chat.Title);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(chat.Message)) {
            messageView.setText(chat.Message);
            messageView.setVisibility(View.VISIBLE);
        } else {
            messageView.setVisibility(View.GONE);
        }

        // The action row is hidden for chats carrying a "file" extra and shown for every other
        // chat.
        actionLayout.setVisibility(chat.hasExtraInfo("file") ? View.GONE : View.VISIBLE);
    }

    /**
     * The tile width has no effect here; the picture size comes from the tile dimens and from the
     * image itself.
     */
    @Override
    public void setTileWidth(int w) {

    }
}
