/*
 * Binds an Event to a swipe card: name, rank number, an initials avatar, ethnicity and, in detail
 * mode, a geocoded address and the description. It then mounts a vertical story pager and an
 * indicator bar, both taken from shared pools keyed by event ID. bindData detaches pooled views
 * from any old parent before adding them, and calls loadStories only when the pager's adapter has
 * no items. The reply is applied on the UI thread, where a cover entry plus the account's story
 * chats fill the pager and reset the bar. Tapping the avatar opens the detail screen for the event
 * currently bound.
 */
package com.garmeren.module.cupid.holder;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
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
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.PagerFlipperBar;
import com.garmeren.module.cupid.activity.CupidProfileDetailActivity;
import com.garmeren.module.cupid.util.DataUtils;
import com.garmeren.module.cupid.view.LayoutAdapter;
import com.garmeren.module.cupid.view.RecyclerViewPager;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ProfileViewHolder extends RecyclerView.ViewHolder {

    public int swipeOutDirect = 2;
    /**
     * Event bound last; the avatar click and the geocoder reply check both read it.
     */
    public Event profile;

    private final Activity activity;
    private final boolean showDetail;
    private final List<PagerFlipperBar> mPagerFliperBars;
    private final List<RecyclerViewPager> mItemListViews;

    private PagerFlipperBar flipperBar;
    private LayoutAdapter vpAdapter;
    RecyclerViewPager vpListView;
    FrameLayout vpContainer;
    FrameLayout flipperBarLayout;
    /**
     * Looked up in the constructor; nothing in this class changes them afterwards.
     */
    public ImageView ivLikeLeft;
    public ImageView ivDislikeRight;
    TextView name;
    TextView ethnicity;
    TextView age;
    private RoundedImageView headIcon;
    private TextView locationContent;
    private TextView aboutContent;

    /**
     * The pools are shared across holders; bindData hands back the views it takes. locationContent
     * and aboutContent exist only when showDetail is true.
     */
    public ProfileViewHolder(View itemView, final Activity activity, List<RecyclerViewPager> itemListViews, List<PagerFlipperBar> pagerFlipperBars, boolean showDetail) {
        super(itemView);
        this.activity = activity;
        this.mItemListViews = itemListViews;
        this.mPagerFliperBars = pagerFlipperBars;
        this.showDetail = showDetail;
        vpContainer = (FrameLayout) itemView.findViewById(R.id.vp_container);
        flipperBarLayout = (FrameLayout) itemView.findViewById(R.id.flipper_bar);
        ivLikeLeft = (ImageView) itemView.findViewById(R.id.iv_like_left);
        ivDislikeRight = (ImageView) itemView.findViewById(R.id.iv_dislike_right);
        name = (TextView) itemView.findViewById(R.id.tv_name);
        ethnicity = (TextView) itemView.findViewById(R.id.tv_ethnicity);
        age = (TextView) itemView.findViewById(R.id.tv_age);
        headIcon = (RoundedImageView) itemView.findViewById(R.id.head_icon);
        // profile is read when tapped, so the detail screen follows the event bound last.
        headIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CupidProfileDetailActivity.goActivity(activity, profile.getId());
            }
        });
        if (showDetail) {
            locationContent = (TextView) itemView.findViewById(R.id.location_content);
            aboutContent = (TextView) itemView.findViewById(R.id.about_content);
        }
    }

    public void bindData(final Event event) {
        profile = event;
        name.setText(event.getAccountName());
        // Rank is shown only when positive. Zero or below clears the text, so a recycled card
        // shows no earlier value.
        age.setText(event.Rank > 0 ? event.Rank + "" : "");
        // FaceLoader gets initials from Util.getShortName, a color from Util.getBackgroundColor of
        // the account ID, and the avatar's layout width as the target size.
        FaceLoader.load(activity, event.AccountID, Util.getShortName(event.FirstName, event.LastName), Util.getBackgroundColor(event.AccountID), headIcon.getLayoutParams().width, headIcon);
        // Location and description are filled only in detail mode, the only mode in which the
        // constructor finds their views.
        if (showDetail) {
            // Coordinates that Util.validateLocation rejects skip the geocoder and show the
            // unknown-place string at once.
            if (Util.validateLocation(event.getLat(), event.getLng())) {
                GeocoderProxy geocoderProxy = new GeocoderProxy(activity);
                geocoderProxy.searchAddressByGeo(event.getLat(), event.getLng(), new SearchAddressCallback() {
                    @Override
                    public void callback(final boolean found, final GpsLocation gpsLocation) {
                        // The geocoder reply is posted back to the UI thread. A reply for a
                        // previous event is dropped once the card shows another event.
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
            // A null or empty Description shows a fixed placeholder.
            aboutContent.setText(TextUtils.isEmpty(event.Description) ? "Nothing here..." : event.Description);
        }
        // Only a positive FromID is passed to DataUtils.getEthnicity; otherwise the text is
        // cleared.
        ethnicity.setText(event.FromID > 0 ? DataUtils.getEthnicity(event.FromID.intValue(), activity) : "");
        // Empties this card's slots first. The removed views stay in the pools and can be mounted
        // again for their own event.
        vpContainer.removeAllViews();
        flipperBarLayout.removeAllViews();
        // Each lookup takes a matching view out of its pool or creates and adds one, so after the
        // two checks below each view is in its pool once. Example: with pool [A tagged 5, B tagged
        // 7], event 7 gives B, which is removed and added back, leaving [A, B].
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
        // A pooled view may still be attached to another card. Android's addView throws
        // IllegalStateException for a child with a parent, so the view is detached first.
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
        // A reused pager with items keeps them and no request is made. A pager left empty because
        // an earlier reply was not ret 1 asks again.
        if (vpAdapter.mItems.size() == 0) {
            loadStories(event, flipperBar);
        }
    }

    private void loadStories(final Event event, final PagerFlipperBar flipper) {
        // Captured now, so the reply fills the views tagged with this event's ID even if the card
        // is rebound before the reply arrives.
        final RecyclerViewPager storyPager = vpListView;
        final LayoutAdapter storyAdapter = vpAdapter;
        EventProxy.getInstance().command(event.getId(), ":@" + event.getAccountId(), null, null, true, new CommandCallback() {
            @Override
            public void callback() {
                // Only ret 1 builds the list; any other result leaves the adapter empty.
                if (this.ret == 1) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            List<Chat> stories = new ArrayList<>();

                            // Entry 0 is the cover built from the event's cover URL, names and
                            // following ID; no location entry follows it.
                            Chat chat = new Chat();
                            chat.Type = 2;
                            chat.AccountID = event.getAccountId();
                            chat.ID = event.getId();
                            chat.PageUrl = event.CoverUrl;
                            chat.FollowingID = event.getFollowingId();
                            chat.m_FirstName = event.FirstName;
                            chat.m_LastName = event.LastName;
                            stories.add(chat);

                            // Only chats of type TYPE_CUPID_STORY are appended, in order. Example:
                            // five chats, two of them stories, give three entries.
                            if (chats.size() > 0) {
                                for (int position = 0; position < chats.size(); position++) {
                                    if (chats.get(position).Type == Chat.TYPE_CUPID_STORY) {
                                        stories.add(chats.get(position));
                                    }
                                }
                            }

                            // Ties the indicator to the pager, so each page change moves the bar
                            // to the new position.
                            storyPager.addOnPageChangedListener(new RecyclerViewPager.OnPageChangedListener() {
                                @Override
                                public void OnPageChanged(int oldPosition, int newPosition) {
                                    flipper.setIndex(newPosition);
                                }
                            });
                            storyAdapter.setData(stories);
                            // The bar is reset only when there is more than the cover; with no
                            // stories it stays empty. Example: the cover plus two stories resets
                            // it with size 3 and index 0.
                            flipper.removeAllViews();
                            if (stories.size() > 1) {
                                flipper.reset(stories.size(), 0);
                            }
                            storyAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }

    /**
     * Returns the pooled pager whose tag parses to idFlag and takes it out of the pool; null tags
     * and tags Util.isLong rejects are skipped. With no match, a new vertical pager with a
     * LayoutAdapter built from the activity alone is tagged with idFlag and pooled.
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
        LayoutAdapter adapter = new LayoutAdapter(activity);
        itemListView.setAdapter(adapter);
        itemListView.setTag(idFlag);
        mItemListViews.add(itemListView);
        return itemListView;
    }

    /**
     * Same lookup for indicator bars. A new bar takes its two sizes from dimension resources, is
     * laid out vertically, and is tagged and pooled.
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
