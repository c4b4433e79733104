/*
 * Feeds a RecyclerView with profile cards, one per Event in a list the caller owns. All rows use
 * one of two layouts, picked by a landscape flag. Holders are all kept in a set, so popItem can
 * remove the first event, find the holder that shows it, fire a removal callback and pass the
 * swipe direction on. A separate page list is only read for a last timestamp and a next page
 * count, or emptied by clearData. The same pager and flipper lists are handed to every holder.
 */
package com.garmeren.module.cupid.adapter;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.R;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.widget.PagerFlipperBar;
import com.garmeren.module.cupid.holder.ProfileViewHolder;
import com.garmeren.module.cupid.view.RecyclerViewPager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ProfileEventAdapter extends RecyclerView.Adapter<ProfileViewHolder> {

    public interface PopItemRemoveCallBack {
        void popItemRemoved(Event e, boolean clearAll);
    }

    private static final String TAG = "ProfileEventAdapter";
    /**
     * Held by reference, so popItem and clearData change the caller's own list.
     */
    private final List<Event> mData;
    private final List<Event> pageData;
    private final FragmentActivity mActivity;
    private PopItemRemoveCallBack popRemoveListener;

    private List<RecyclerViewPager> mItemListViews = new ArrayList<RecyclerViewPager>();
    private List<PagerFlipperBar> mFlipperPoint = new ArrayList<PagerFlipperBar>();

    /**
     * Gets every holder made in onCreateViewHolder and is never pruned, so popItem searches
     * holders that are recycled too.
     */
    private Set<ProfileViewHolder> holderSet = new HashSet<ProfileViewHolder>();

    private static final int ITEM_TYPE_NORMAL = 1;
    private static final int ITEM_TYPE_LANDSCAPE = 2;

    /**
     * Used by getItemViewType and by the holder constructor; setType sends no notify, so shown
     * rows change layout only when rebound.
     */
    private boolean landscape = false;

    public ProfileEventAdapter(List<Event> data, List<Event> page, FragmentActivity activity) {
        mData = data;
        pageData = page;
        mActivity = activity;
    }

    /**
     * create viewholder by item type.
     */
    @Override
    public ProfileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        switch (viewType) {
            case ITEM_TYPE_NORMAL:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cupid_viewpager_item_normal, parent, false);
                break;
            case ITEM_TYPE_LANDSCAPE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cupid_viewpager_item, parent, false);

                break;
        }
        // Every holder gets the same mItemListViews and mFlipperPoint instances and the landscape
        // value current at creation.
        ProfileViewHolder holder = new ProfileViewHolder(view, mActivity, mItemListViews, mFlipperPoint, landscape);
        holderSet.add(holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(ProfileViewHolder holder, int position) {
        CLog.i(TAG, "holderHashCode : " + holder.hashCode());
        holder.itemView.setVisibility(View.VISIBLE);
        Event p = mData.get(position);

        holder.bindData(p);
    }

    @Override
    public int getItemViewType(int position) {
        return landscape ? ITEM_TYPE_LANDSCAPE : ITEM_TYPE_NORMAL;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public Long getLastItemTime() {
        // Scans pageData from the end and returns the first time that is non-null and positive:
        // [3, 8, 0] gives 8, and an empty list or all null or zero times give 0.
        for (int i = 1; i <= pageData.size(); i++) {
            Event event = pageData.get(pageData.size() - i);
            if (event.getTime() != null && event.getTime() > 0) {
                return event.getTime();
            }
        }
        return 0L;
    }

    public int getNextDataPage() {
        // Gives the size of pageData plus one, or 0 when it is empty: 15 events give 16.
        int nt = 0;
        for (Event temp : pageData) {
            nt++;
        }
        if (nt > 0) 
            nt++;
        return nt;
    }

    public void popItem(int swipeOutDirect, PopItemRemoveCallBack listener) {

        // The listener is stored before the empty check, so it is replaced even when the list is
        // empty.
        popItemRemoveListener(listener);

        if (mData != null && mData.size() > 0) {
            Event profile = mData.remove(0);

            for (ProfileViewHolder holder : holderSet) {
                // The callback fires once per holder whose profile ID equals the removed event's
                // ID; clearAll is true when that removal emptied mData.
                if (holder.profile.ID.longValue() == profile.ID.longValue()) {
                    if (popRemoveListener != null) {
                        popRemoveListener.popItemRemoved(profile, mData.size() < 1);
                    }
                    holder.swipeOutDirect = swipeOutDirect;
                }
            }
            // The removal at 0 is reported, and then position 0 is marked changed, so the next
            // event moves up and is rebound.
            notifyItemRemoved(0);
            notifyItemRangeChanged(0, 1);
        }
    }

    public List<Event> getData() {
        return mData;
    }

    public void clearData() {
        // Both of the caller's lists are emptied, but no notify call is made here, so whoever
        // calls this must refresh the view.
        mData.clear();
        pageData.clear();
    }

    public void setType(boolean landscape) {
        this.landscape = landscape;
    }

    private void popItemRemoveListener(PopItemRemoveCallBack mListener) {
        this.popRemoveListener = mListener;
    }
}
