/*
 * Binds an Event to a card. It shows the account name, an optional description and an address
 * looked up from the event's coordinates, then mounts a vertical story pager and its indicator
 * bar. Pagers and bars live in two caller-owned lists and are matched to events by a Long ID kept
 * in each view's tag. A card rebound to an event it has shown before therefore reuses the same
 * views and the items they already hold. Stories are requested only when the reused pager's
 * adapter is empty, and the reply is turned into a list and applied on the UI thread.
 */
package com.garmeren.module.cupid.holder;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.common.location.GeocoderProxy;
import com.garmeren.android.common.location.GpsLocation;
import com.garmeren.android.common.location.SearchAddressCallback;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.PagerFlipperBar;
import com.garmeren.module.cupid.view.LayoutAdapter;
import com.garmeren.module.cupid.view.RecyclerViewPager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CollegeInfoViewHolder extends RecyclerView.ViewHolder {

    public int swipeOutDirect = 2;
    public Event profile;

    private final Activity activity;
    private final boolean showDetail;
    /**
     * Passed to each LayoutAdapter this holder creates; a pooled pager keeps the adapter it was
     * first made with.
     */
    private final Bundle savedInstanceState;
    /**
     * Pool of indicator bars, one per event ID. It is the caller's list, so holders built with the
     * same list take bars from one another.
     */
    private final List<PagerFlipperBar> mPagerFliperBars;
    /**
     * Pool of story pagers, one per event ID, shared with any holder given the same list.
     */
    private final List<RecyclerViewPager> mItemListViews;

    private PagerFlipperBar flipperBar;
    /**
     * Adapter of the pager bound last; loadStories captures it together with vpListView.
     */
    private LayoutAdapter vpAdapter;
    RecyclerViewPager vpListView;
    FrameLayout vpContainer;
    FrameLayout flipperBarLayout;
    TextView name;
    private TextView locationContent;
    private TextView aboutContent;

    /**
     * aboutContent is looked up only when showDetail is true, and bindData uses it only in that
     * case.
     */
    public CollegeInfoViewHolder(View itemView, final Activity activity, List<RecyclerViewPager> itemListViews, List<PagerFlipperBar> pagerFlipperBars, boolean showDetail, Bundle savedInstanceState) {
        super(itemView);
        this.activity = activity;
        this.mItemListViews = itemListViews;
        this.mPagerFliperBars = pagerFlipperBars;
        this.showDetail = showDetail;
        this.savedInstanceState = savedInstanceState;
        vpContainer = (FrameLayout) itemView.findViewById(R.id.vp_container);
        flipperBarLayout = (FrameLayout) itemView.findViewById(R.id.flipper_bar);
        name = (TextView) itemView.findViewById(R.id.tv_name);
        locationContent = (TextView) itemView.findViewById(R.id.tv_location);
        if (showDetail) {
            aboutContent = (TextView) itemView.findViewById(R.id.about_content);
        }
    }

    public void bindData(final Event event) {
        profile = event;
        name.setText(event.getAccountName());
        if (showDetail) {
            // A null or empty Description shows a fixed placeholder.
            aboutContent.setText(TextUtils.isEmpty(event.Description) ? "Nothing here..." : event.Description);
        }
        // Coordinates that Util.validateLocation rejects skip the lookup and show the
        // unknown-place string at once.
        if (Util.validateLocation(event.getLat(), event.getLng())) {
            GeocoderProxy geocoderProxy = new GeocoderProxy(activity);
            // The geocoder answers off the UI thread, so the text is posted back through
            // runOnUiThread. A late reply for an earlier event is dropped once the card shows
            // another event.
            geocoderProxy.searchAddressByGeo(event.getLat(), event.getLng(), new SearchAddressCallback() {
                @Override
                public void callback(final boolean found, final GpsLocation gpsLocation) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (profile != event) {
                                return;
                            }
                            if (found) {
                                locationContent.setText(TextUtils.isEmpty(gpsLocation.address) ? activity.getString(R.string.unknow_planet) : gpsLocation.address);
                            } else {
                                locationContent.setText(activity.getString(R.string.unknow_planet));
                            }
                        }
                    });
                }
            });
        } else {
            locationContent.setText(activity.getString(R.string.unknow_planet));
        }
        // Empties this card's slots first. The views removed here stay in the pools and can be
        // mounted again for their own event.
        vpContainer.removeAllViews();
        flipperBarLayout.removeAllViews();
        // Each lookup takes a matching view out of its pool or creates and adds a new one, so
        // after the two checks below each view is in its pool once. Example: with pool [A tagged
        // 5, B tagged 7], event 5 gives A, which is removed and added back, leaving [B, A].
        vpListView = getItemListView(event.ID);
        flipperBar = getItemFlipperBar(event.ID);
        if (!mItemListViews.contains(vpListView)) {
            mItemListViews.add(vpListView);
        }
        if (!mPagerFliperBars.contains(flipperBar)) {
            mPagerFliperBars.add(flipperBar);
        }
        // setType runs on every bind, pooled pagers included, so the adapter follows this holder's
        // showDetail.
        vpAdapter = (LayoutAdapter) vpListView.getAdapter();
        vpAdapter.setType(showDetail);
        // A pooled view may still sit in another card's container. Android's addView throws
        // IllegalStateException for a child that already has a parent, so the view is detached
        // first.
        if (vpListView.getParent() != null) {
            ViewGroup parent = (ViewGroup) vpListView.getParent();
            parent.removeView(vpListView);
        }
        if (flipperBar.getParent() != null) {
            ViewGroup parent = (ViewGroup) flipperBar.getParent();
            parent.removeView(flipperBar);
        }
        vpContainer.addView(vpListView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        flipperBarLayout.addView(flipperBar);
        // A reused pager that already holds items keeps them and no request is made. A pager whose
        // earlier request did not return ret 1 is still empty, so it asks again.
        if (vpAdapter.mItems.size() == 0) {
            loadStories(event, flipperBar);
        }
    }

    private void loadStories(final Event event, final PagerFlipperBar flipper) {
        // The pager and adapter are captured now, so the reply fills the views tagged with this
        // event's ID even if the card is bound to another event before the reply arrives.
        final RecyclerViewPager pager = vpListView;
        final LayoutAdapter adapter = vpAdapter;
        EventProxy.getInstance().command(event.getId(), ":@" + event.getAccountId(), null, null, true, new CommandCallback() {
            @Override
            public void callback() {
                // Only ret 1 builds the list; any other result leaves the adapter empty.
                if (this.ret == 1) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            List<Chat> stories = new ArrayList<>();

                            // Entry 0 is the cover, built from the event's cover URL, names and
                            // following ID.
                            Chat chat = new Chat();
                            chat.Type = 2;
                            chat.AccountID = event.getAccountId();
                            chat.ID = event.getId();
                            chat.PageUrl = event.CoverUrl;
                            chat.FollowingID = event.getFollowingId();
                            chat.m_FirstName = event.FirstName;
                            chat.m_LastName = event.LastName;
                            stories.add(chat);

                            // Entry 1 carries the event's coordinates and radius.
                            Chat chat1 = new Chat();
                            chat1.Type = 3;
                            chat1.AccountID = event.getAccountId();
                            chat1.Lat = event.getLat();
                            chat1.Log = event.getLng();
                            chat1.Radius = event.Radius;
                            stories.add(chat1);

                            // Only chats of type TYPE_CUPID_STORY are appended, in their order.
                            // Example: three chats, two of them stories, give a list of four.
                            if (chats.size() > 0) {
                                for (int position = 0; position < chats.size(); position++) {
                                    if (chats.get(position).Type == Chat.TYPE_CUPID_STORY) {
                                        stories.add(chats.get(position));
                                    }
                                }
                            }

                            // Ties the indicator to the pager, so each page change moves the bar
                            // to the new position.
                            pager.addOnPageChangedListener(new RecyclerViewPager.OnPageChangedListener() {
                                @Override
                                public void OnPageChanged(int oldPosition, int newPosition) {
                                    flipper.setIndex(newPosition);
                                }
                            });
                            adapter.setData(stories);
                            // Two entries are always added first, so the size check below always
                            // passes here and the bar is reset with the list size and index 0.
                            flipper.removeAllViews();
                            if (stories.size() > 1) {
                                flipper.reset(stories.size(), 0);
                            }
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }

    /**
     * Returns the pooled pager whose tag parses to idFlag and takes it out of the pool; tags that
     * are null or that Util.isLong rejects are passed over. With no match, a new vertical pager
     * with a fresh LayoutAdapter is tagged with idFlag and added to the pool.
     */
    private RecyclerViewPager getItemListView(Long idFlag) {
        RecyclerViewPager itemListView;
        if (mItemListViews.size() > 0) {
            Iterator<RecyclerViewPager> it = mItemListViews.iterator();
            while (it.hasNext()) {
                itemListView = it.next();
                if (itemListView.getTag() != null && Util.isLong(itemListView.getTag().toString())) {
                    long id = Long.parseLong(itemListView.getTag().toString());
                    if (id == idFlag) {
                        it.remove();
                        return itemListView;
                    }
                }
            }
        }
        itemListView = new RecyclerViewPager(activity);
        LinearLayoutManager layout = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        itemListView.setLayoutManager(layout);
        LayoutAdapter adapter = new LayoutAdapter(activity, savedInstanceState);
        itemListView.setAdapter(adapter);
        itemListView.setTag(idFlag);
        mItemListViews.add(itemListView);
        return itemListView;
    }

    /**
     * Same lookup as getItemListView, but for indicator bars. A new bar takes its two sizes from
     * dimension resources and is laid out vertically.
     */
    private PagerFlipperBar getItemFlipperBar(Long idFlag) {
        PagerFlipperBar pagerFlipperBar;
        if (mPagerFliperBars.size() > 0) {
            Iterator<PagerFlipperBar> it = mPagerFliperBars.iterator();
            while (it.hasNext()) {
                pagerFlipperBar = it.next();
                if (pagerFlipperBar.getTag() != null && Util.isLong(pagerFlipperBar.getTag().toString())) {
                    long id = Long.parseLong(pagerFlipperBar.getTag().toString());
                    if (id == idFlag) {
                        it.remove();
                        return pagerFlipperBar;
                    }
                }
            }
        }
        pagerFlipperBar = new PagerFlipperBar(activity);
        pagerFlipperBar.setSize(activity.getResources().getDimensionPixelSize(R.dimen.common_flipper_radius_middle), activity.getResources().getDimensionPixelSize(R.dimen.common_flipper_radius));
        pagerFlipperBar.setOrientation(LinearLayout.VERTICAL);
        pagerFlipperBar.setTag(idFlag);
        mPagerFliperBars.add(pagerFlipperBar);
        return pagerFlipperBar;
    }
}
