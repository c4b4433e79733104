/*
 * Shows one channel's entries in a grid. The number of columns is column plus orientWeight, so
 * landscape adds one column. The channel's transfer info sets the style, the column count and an
 * optional autoplay header. Entries come through setDatas or a bus SetListDataEvent for this
 * channel. The autoplay header and the footer span a full row, and every other entry takes one
 * cell.
 */
package com.garmeren.android.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.AutoPlayActivity;
import com.garmeren.android.fragments.helper.FootObject;
import com.garmeren.android.fragments.helper.MainListAdapter;
import com.garmeren.android.fragments.split.SetListDataEvent;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.view.timeline.AutoplayView;
import com.squareup.otto.Subscribe;

import java.util.List;

public class EntryListFragment extends Fragment implements ShowEntryListFragment {

    private RecyclerView mListView;
    private GridLayoutManager mLayoutManager;
    private MainListAdapter mListAdapter;
    private Event mChannel;
    /**
     * Set from the channel's "Column" info, otherwise 1.
     */
    private int column = 1;
    /**
     * 1 in landscape and 0 otherwise. It is only updated in onConfigurationChanged, so it starts
     * at 0.
     */
    private int orientWeight = 0;

    public static EntryListFragment newInstance(Event channel) {
        EntryListFragment entryListFragment = new EntryListFragment();
        entryListFragment.mChannel = channel;
        return entryListFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays registered until onDestroy, so list data can arrive before the view exists.
        EventBus.getBus().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_entry_list, container, false);
        mListView = (RecyclerView) rootView.findViewById(R.id.list_view);
        mListAdapter = new MainListAdapter(getActivity());
        // Starts with one span; bindEvent sets the real count.
        mLayoutManager = new GridLayoutManager(getContext(), 1);

        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                Entry entry = mListAdapter.getItem(position);
                // With column 2 in landscape the grid has 3 spans, so autoplay and footer rows
                // take 3 and each other entry takes 1, giving three tiles per row.
                return entry instanceof MainListAdapter.AutoplayObject || entry instanceof FootObject ? column + orientWeight : 1;
            }
        });

        mListView.setLayoutManager(mLayoutManager);
        // With no channel, style, column and autoplay stay at their defaults.
        if (mChannel != null) {
            bindEvent();
        }
        mListView.setAdapter(mListAdapter);
        return rootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientWeight = 1;
        } else {
            orientWeight = 0;
        }
        mLayoutManager.setSpanCount(column + orientWeight);
        // Tile width is the screen width divided by the span count, using integer division: 1080
        // pixels across 3 spans gives 360.
        mListAdapter.setTileWidth(SystemUtil.getScreenWidth(getActivity()) / (column + orientWeight));
        mListAdapter.notifyDataSetChanged();
    }

    private void bindEvent() {
        mListAdapter.setMainEvent(mChannel);

        int style = 1;
        if(mChannel.hasTransferInfo("Style")){
            // A value that is not an integer throws NumberFormatException.
            style = Integer.parseInt(mChannel.getTransferInfo("Style"));
        }

        if(mChannel.hasTransferInfo("Column")){
            column = Integer.parseInt(mChannel.getTransferInfo("Column"));
        }

        mListAdapter.setStyle(style);
        mLayoutManager.setSpanCount(column + orientWeight);
        mListAdapter.setTileWidth(SystemUtil.getScreenWidth(getActivity()) / (column + orientWeight));
        // Runs after the adapter and the span count are set, since it installs the header into the
        // same adapter.
        configAutoplay();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getBus().unregister(this);
    }

    @Subscribe
    public void whenSetListData(SetListDataEvent ev) {
        // As in the pager, a list for another channel is not this grid's.
        if (mChannel != null && mChannel.ID.equals(ev.relativeChannelId)) {
            setDatas(ev.datas);
        }
    }

    @Override
    public void setDatas(List<Entry> datas) {
        // Replaces the adapter's data.
        mListAdapter.setData(datas);
    }

    private void configAutoplay() {
        // The autoplay header is built only when the channel has "iPlay" info.
        if (mChannel.hasTransferInfo("iPlay")) {
            mListAdapter.autoplayobject = new MainListAdapter.AutoplayObject();
            AutoplayView autoplay = new AutoplayView(getActivity());
            autoplay.getContentView();
            autoplay.setData(mChannel);
            mListAdapter.autoplayobject.contentView = autoplay.getContentView();
            autoplay.getAutoplayButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The data IDs are read at click time, so they match the data loaded last.
                    AutoPlayActivity.goPlay(getActivity(), mListAdapter.getDataIds());
                }
            });
        }
    }


}
