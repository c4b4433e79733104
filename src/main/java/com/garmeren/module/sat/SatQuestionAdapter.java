/*
 * Adapter for a list of Event items, each shown as an inflated sat_item_tile row.
 */
package com.garmeren.module.sat;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.R;
import com.garmeren.android.model.Event;

import java.util.ArrayList;
import java.util.List;

public class SatQuestionAdapter extends RecyclerView.Adapter<QuestionItemHolder> {
    private List<Event> datas = new ArrayList<>();
    private Long mChannelId;

    public SatQuestionAdapter(Long mChannelId) {
        this.mChannelId = mChannelId;
    }

    /**
     * Replaces the whole list with a copy of the given one and redraws every row; a null list
     * throws NullPointerException.
     */
    public void setData(List<Event> events) {
        this.datas.clear();
        this.datas.addAll(events);
        notifyDataSetChanged();
    }

    @Override
    public QuestionItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.sat_item_tile, parent,false);
        return new QuestionItemHolder(itemView);
    }

    @Override
    public void onBindViewHolder(QuestionItemHolder holder, int position) {

    }

    @Override
    public int getItemCount() {
        // The row count always follows the last list passed to setData, and is zero before the
        // first call.
        return datas.size();
    }
}
