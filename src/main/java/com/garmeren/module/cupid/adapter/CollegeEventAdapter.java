/*
 * Feeds a RecyclerView with one card per Event from a list owned by the caller. A single landscape
 * flag picks one of two card layouts for every row. Every holder it creates is remembered, so
 * popItem can drop the head of the list, find the holder showing that event, report the removal
 * through a callback and give that holder the swipe direction. A second, page-level list is only
 * read, to get the time of its latest timed event and a next page number. The view pager and
 * flipper lists are created once here, and the same instances go to every holder.
 */
package com.garmeren.module.cupid.adapter;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.R;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.widget.PagerFlipperBar;
import com.garmeren.module.cupid.holder.CollegeInfoViewHolder;
import com.garmeren.module.cupid.view.RecyclerViewPager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CollegeEventAdapter extends RecyclerView.Adapter<CollegeInfoViewHolder> {

    interface PopItemRemoveCallBack {
        void popItemRemoved(Event e, boolean clearAll);
    }

    private static final String TAG = "ProfileEventAdapter";
    /**
     * The caller's list, held by reference with no copy, so removals in popItem are visible to the
     * caller.
     */
    private final List<Event> mData;
    private final List<Event> pageData;
    private final FragmentActivity mActivity;
    private PopItemRemoveCallBack popRemoveListener;

    /**
     * Created once per adapter and passed to each holder's constructor, so all holders fill and
     * read the same two lists.
     */
    private List<RecyclerViewPager> mItemListViews = new ArrayList<RecyclerViewPager>();
    private List<PagerFlipperBar> mFlipperPoint = new ArrayList<PagerFlipperBar>();

    /**
     * Gets every holder built in onCreateViewHolder and nothing removes them, so popItem also
     * checks holders that are recycled or off screen.
     */
    private Set<CollegeInfoViewHolder> holderSet = new HashSet<CollegeInfoViewHolder>();

    private static final int ITEM_TYPE_NORMAL = 1;
    private static final int ITEM_TYPE_LANDSCAPE = 2;

    /**
     * Read both by getItemViewType and by the holder constructor; setType makes no notify call, so
     * rows already shown keep their layout until they are rebound.
     */
    private boolean landscape = false;

    private final Bundle savedInstanceState;

    public CollegeEventAdapter(List<Event> data, List<Event> page, FragmentActivity activity, Bundle bundle) {
        mData = data;
        pageData = page;
        mActivity = activity;
        this.savedInstanceState = bundle;
    }

    /**
     * create viewholder by item type.
     */
    @Override
    public CollegeInfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        switch (viewType) {
            case ITEM_TYPE_NORMAL:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.college_viewpager_item_normal, parent, false);
                break;
            case ITEM_TYPE_LANDSCAPE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.college_viewpager_item, parent, false);

                break;
        }
        // The bundle given at construction is passed unchanged to each holder, along with the
        // current landscape value.
        CollegeInfoViewHolder holder = new CollegeInfoViewHolder(view, mActivity, mItemListViews, mFlipperPoint, landscape, savedInstanceState);
        holderSet.add(holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(CollegeInfoViewHolder holder, int position) {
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
        // Walks pageData from the last element backwards and returns the first time that is
        // non-null and above zero: times [7, 9, null] give 9, [7, 0] give 7, and an empty list or
        // no positive time gives 0.
        for (int i = 1; i <= pageData.size(); i++) {
            Event event = pageData.get(pageData.size() - i);
            if (event.getTime() != null && event.getTime() > 0) {
                return event.getTime();
            }
        }
        return 0L;
    }

    public int getNextDataPage() {
        // Counts pageData and adds one when it is not empty: 20 events give 21, and no events give
        // 0.
        int nt = 0;
        for (Event temp : pageData) {
            nt++;
        }
        if (nt > 0)
            nt++;
        return nt;
    }

    public void popItem(int swipeOutDirect, PopItemRemoveCallBack listener) {

        // The listener is stored before the empty check, so it replaces the previous one even when
        // nothing is removed.
        popItemRemoveListener(listener);

        if (mData != null && mData.size() > 0) {
            Event profile = mData.remove(0);

            for (CollegeInfoViewHolder holder : holderSet) {
                // Compares unboxed IDs, so two distinct Long objects with the same value still
                // match; the callback runs once per matching holder, with clearAll true when the
                // list is now empty.
                if (holder.profile.ID.longValue() == profile.ID.longValue()) {
                    if (popRemoveListener != null) {
                        popRemoveListener.popItemRemoved(profile, mData.size() < 1);
                    }
                    holder.swipeOutDirect = swipeOutDirect;
                }
            }
            // The removal is reported at position 0 and that position is then marked changed, so
            // the new first event is rebound.
            notifyItemRemoved(0);
            notifyItemRangeChanged(0, 1);
        }
    }

    public List<Event> getData() {
        return mData;
    }

    public void setType(boolean landscape) {
        this.landscape = landscape;
    }

    private void popItemRemoveListener(PopItemRemoveCallBack mListener) {
        this.popRemoveListener = mListener;
    }
}
