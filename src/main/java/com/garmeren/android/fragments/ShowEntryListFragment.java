package com.garmeren.android.fragments;

import com.garmeren.android.model.Entry;

import java.util.List;

/**
 * A fragment that lists the entries a split channel hands it.
 */
public interface ShowEntryListFragment {
    void setDatas(List<Entry> datas);
}
