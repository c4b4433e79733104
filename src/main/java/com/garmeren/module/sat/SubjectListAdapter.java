/*
 * Binds a list of SAT subjects to SubjectItemHolder rows inflated from sat_item_tile, passing the
 * adapter's channel id into each bind. setData copies the given list into the adapter's own list
 * and redraws every row.
 */
package com.garmeren.module.sat;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.R;

import java.util.ArrayList;
import java.util.List;

public class SubjectListAdapter extends RecyclerView.Adapter<SubjectItemHolder> {

    private Long mChannelId;

    private List<SatSubject> datas = new ArrayList<>();

    public SubjectListAdapter(Long channelId) {
        mChannelId = channelId;
    }

    /**
     * Replaces the whole contents with a copy of ds, so later changes to the caller's list do not
     * reach the adapter; a null ds throws.
     */
    public void setData(List<SatSubject> ds) {
        datas.clear();
        datas.addAll(ds);
        notifyDataSetChanged();
    }

    @Override
    public SubjectItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sat_item_tile,parent,false);
        return new SubjectItemHolder(view);
    }

    @Override
    public void onBindViewHolder(SubjectItemHolder holder, int position) {
        // Each row gets the shared channel id with its own subject.
        holder.bind(mChannelId, datas.get(position));
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }
}
