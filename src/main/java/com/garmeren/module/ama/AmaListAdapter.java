/*
 * Feeds a staggered grid with a mixed list of Entry objects, choosing a tile class for each
 * position: Event entries become header tiles and all other entries become AmaContentTile. Each
 * bind applies the stored tile width first and then the entry. The three header tile kinds are
 * stretched across all columns when they are attached. The most recently created header tiles are
 * kept in public fields, and two helpers derive paging values from the loaded list.
 */
package com.garmeren.module.ama;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.widget.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

public class AmaListAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    private static final int AMA_TILE_PROFILE = 0;
    private static final int AMA_TILE_SET = 1;
    private static final int AMA_TILE_ASK = 2;
    private static final int AMA_TILE_ENTRY = 3;
    /**
     * Each points at the most recently created holder of its header kind and stays null until that
     * kind has been created.
     */
    public AmaProfileTile profileTile;
    public AmaSetTile setTile;
    public AmaAskTile askTile;

    private List<Entry> dataList = new ArrayList<>();
    private Activity mActivity;
    private int tileWidth;

    public AmaListAdapter(Activity act) {
        mActivity = act;
    }

    public void setTileWidth(int tileWidth) {
        this.tileWidth = tileWidth;
    }

    /**
     * Copies the given entries into the adapter's own list, so later changes to el do not affect
     * it, and then redraws everything.
     */
    public void setDataList(List<Entry> el) {
        this.dataList.clear();
        this.dataList.addAll(el);
        notifyDataSetChanged();
    }

    public void appendDataList(List<Entry> el) {
        this.dataList.addAll(el);
        notifyDataSetChanged();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder holder = null;
        switch (viewType) {
            case AMA_TILE_PROFILE:
                profileTile = new AmaProfileTile(LayoutInflater.from(mActivity).inflate(R.layout.ama_profile, parent, false));
                profileTile.setActivity(mActivity);
                holder = profileTile;
                break;
            case AMA_TILE_SET:
                setTile = new AmaSetTile(LayoutInflater.from(mActivity).inflate(R.layout.ama_set_point, parent, false));
                setTile.setActivity(mActivity);
                holder = setTile;
                break;
            case AMA_TILE_ASK:
                askTile = new AmaAskTile(LayoutInflater.from(mActivity).inflate(R.layout.ama_ask, parent, false));
                askTile.setActivity(mActivity);
                holder = askTile;
                break;
            case AMA_TILE_ENTRY:
                AmaContentTile tile = new AmaContentTile(LayoutInflater.from(mActivity).inflate(R.layout.ama_tile, parent, false));
                holder = tile;
                holder.setActivity(mActivity);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // The width is set before bindData so layout sizes are in place when views are filled; a
        // change through setTileWidth takes effect only at the next bind.
        holder.setTileWidth(tileWidth);
        holder.bindData(dataList.get(position));
    }

    @Override
    public int getItemViewType(int position) {
        // Only Event entries are headers: the one at position 0 is the profile, and later ones
        // become the set tile when their account matches the signed-in one and the ask tile
        // otherwise.
        int type = AMA_TILE_ENTRY;
        Entry entry = dataList.get(position);
        if (entry instanceof Event) {
            if (position == 0) {
                type = AMA_TILE_PROFILE;
            } else {
                if (Math.abs(entry.getAccountId()) == AppConfiguration.get().ACCOUNT_ID) {
                    type = AMA_TILE_SET;
                } else {
                    type = AMA_TILE_ASK;
                }
            }
        }
        return type;
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    @Override
    public void onViewAttachedToWindow(BaseViewHolder holder) {
        if (holder instanceof AmaProfileTile
                || holder instanceof AmaAskTile
                || holder instanceof AmaSetTile
                ) {
            // Assumes the list uses StaggeredGridLayoutManager; header tiles span every column.
            StaggeredGridLayoutManager.LayoutParams params = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
            params.setFullSpan(true);
        }
    }

    public Long getLastItemTime() {
        // Scans from the end for the last-positioned entry with a positive time; for example,
        // times 300, 500, null give 500, and a list with none gives 0.
        Long time = 0L;
        for (int i = 1; i <= dataList.size(); i++) {
            Entry entry = dataList.get(dataList.size() - i);
            if (entry.getTime() != null && entry.getTime() > 0) {
                time = entry.getTime();
                break;
            }
        }
        return time;
    }

    public int getNextDataPage() {
        // Counts Chat entries and adds one when any exist: three chats give 4, and none give 0.
        int nt = 0;
        for(Entry entry : dataList) {
            if (entry instanceof Chat) {
                nt ++;
            }
        }
        if(nt > 0) {
            nt ++;
        }
        return nt;
    }
}
