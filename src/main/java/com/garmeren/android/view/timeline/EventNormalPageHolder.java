/*
 * Builds a card page for an Event inside a paged container. The constructor inflates the layout
 * against the given container without attaching it, and stores the activity, container and channel
 * in inherited fields. bind copies the event's name and cover into the card, and getView hands the
 * card, not the inflated root, to the caller. The start, pause and release lifecycle hooks do
 * nothing here.
 */
package com.garmeren.android.view.timeline;

import android.app.Activity;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.widget.BasePageHolder;
import com.squareup.picasso.Picasso;

public class EventNormalPageHolder extends BasePageHolder<Event> {

    private View view;
    private CardView cardView;
    private ImageView imageView;
    private TextView nameView;
    private TextView descView;
    private Event mEvent;


    public EventNormalPageHolder(Activity activity, ViewGroup container, Long channelId) {
        mActivity = activity;
        mContainer = container;
        mChannelId = channelId;
        view = LayoutInflater.from(activity).inflate(R.layout.event_normal_page_item_view, container, false);
        cardView = (CardView) view.findViewById(R.id.fund_card_view);
        // Tagging the card with its holder lets code that only has the view find this holder
        // again.
        cardView.setTag(this);
        imageView = (ImageView) view.findViewById(R.id.cover_image_view);
        nameView = (TextView) view.findViewById(R.id.name_view);
        descView = (TextView) view.findViewById(R.id.desc_view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens whichever event was passed to bind most recently.
                ActivityHelper.goEvent(mActivity, mEvent);
            }
        });
    }


    @Override
    public void bind(Event event, int position, int count) {
        mEvent = event;
        // An empty name or cover leaves the previous text or image in place instead of clearing
        // it.
        if (!TextUtils.isEmpty(event.DeviceName)) {
            nameView.setText(event.DeviceName);
        }
        if (!TextUtils.isEmpty(event.CoverUrl)) {
            // The cover goes through TransferMgr.signUrl before loading and is shown at the
            // image's natural size, without resize or crop.
            Picasso.with(mActivity).load(TransferMgr.signUrl(event.CoverUrl)).into(imageView);
        }
    }

    @Override
    public void start() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void release() {

    }

    @Override
    public CardView getView() {
        return cardView;
    }
}
