/*
 * Keeps an ordered list of entries for a RecyclerView, with one shared footer object always moved
 * to the end whenever entries are appended. Each row's view type comes from the runtime class of
 * its entry, and that type picks which holder and layout are created. Every new holder receives
 * the current fund, this adapter and the activity. The fund's head holder is kept for later lookup
 * through getHeader. getLastItemTime scans back from the end for the newest usable timestamp.
 */
package com.garmeren.module.fund.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.garmeren.android.R;
import com.garmeren.android.fragments.helper.FootObject;
import com.garmeren.android.fragments.helper.JustViewHolder;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.view.timeline.FootView;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.fund.holder.FundHeadViewHolder;
import com.garmeren.module.fund.holder.FundItemChatViewHolder;
import com.garmeren.module.fund.holder.FundItemCommentViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Entries are stored as given: appending the same entry twice shows it twice.
 */
public class ContentListAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    private Activity mActivity;

    private List<Entry> mDatas;
    private FootView footView;
    private Event fund;

    private final int TYPE_HEAD = 0;
    private final int TYPE_COMMENT = 1;
    private final int TYPE_CHAT = 2;
    private final int TYPE_FOOT = 3;

    private ViewGroup mContainer;
    /**
     * A single footer instance is reused, so remove can find and move it on every append.
     */
    private FootObject footObject = new FootObject();
    private FundHeadViewHolder headerHolder;
    private int width;

    public ContentListAdapter(Activity act, ViewGroup container, int w) {
        mDatas = new ArrayList<>();
        mActivity = act;
        mContainer = container;
        width = w;
    }

    public void setFund(Event f) {
        fund = f;
    }

    /**
     * The footer is removed first and re-added after the new entry, so it stays last. For example,
     * [A, foot] plus B becomes [A, B, foot]. An empty list gains [B, foot].
     */
    public void appendData(Entry en) {
        if (mDatas.contains(footObject)) {
            mDatas.remove(footObject);
        }
        mDatas.add(en);
        mDatas.add(footObject);
        notifyDataSetChanged();
    }

    /**
     * Same footer handling as appendData. An empty list still adds the footer, leaving it as the
     * only row.
     */
    public void appendDatas(List<Entry> ds) {
        if (mDatas.contains(footObject)) {
            mDatas.remove(footObject);
        }
        mDatas.addAll(ds);
        mDatas.add(footObject);
        notifyDataSetChanged();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder holder = null;
        if (viewType == TYPE_HEAD) {
            // Each head holder created replaces the stored one, so getHeader returns the most
            // recent. It is null until a head row is created.
            headerHolder = new FundHeadViewHolder(LayoutInflater.from(mActivity)
                    .inflate(R.layout.fund_item_head, mContainer, false));
            holder = headerHolder;
        } else if (viewType == TYPE_COMMENT) {
            holder = new FundItemCommentViewHolder(LayoutInflater.from(mActivity)
                    .inflate(R.layout.fund_item_comment, mContainer, false));
        } else if (viewType == TYPE_CHAT) {
            holder = new FundItemChatViewHolder(LayoutInflater.from(mActivity)
                    .inflate(R.layout.fund_item_chat, mContainer, false));
        } else {
            footView = new FootView(mActivity);
            holder = new JustViewHolder(footView.getContentView());
        }
        // The fund is read when the holder is created, so setFund must come first for the value to
        // reach the holders.
        holder.setChannel(fund);
        holder.setAdapter(this);
        holder.setActivity(mActivity);

        return holder;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        holder.setTileWidth(width);
        holder.bindData(mDatas.get(position));
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    @Override
    public int getItemViewType(int position) {
        Entry entry = mDatas.get(position);
        // Checks run in this order and the first match wins. Entries that are not an Event,
        // Comment or Chat, including the footer, become footer rows.
        return entry instanceof Event ? TYPE_HEAD :
                (entry instanceof Comment ? TYPE_COMMENT :
                        (entry instanceof Chat ? TYPE_CHAT : TYPE_FOOT));
    }

    public FundHeadViewHolder getHeader() {
        return headerHolder;
    }

    public Long getLastItemTime() {
        // Entries with a null or non-positive time are skipped. With times 100, 200, 0 it returns
        // 200. If no entry qualifies it returns null.
        for (int i = mDatas.size() - 1; i >= 0; i--) {
            Entry en = mDatas.get(i);
            if (en.getTime() != null && en.getTime() > 0) {
                return en.getTime();
            }
        }
        return null;
    }
}
