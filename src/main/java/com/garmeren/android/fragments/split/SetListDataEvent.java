/*
 * Carries a list of entries as an event payload, optionally tagged with a related channel id that
 * the one-argument constructor leaves null.
 */
package com.garmeren.android.fragments.split;

import com.garmeren.android.model.Entry;

import java.util.List;

public class SetListDataEvent {
    public List<Entry> datas;
    public Long relativeChannelId;

    public SetListDataEvent(List<Entry> list){
        this.datas = list;
    }
    public SetListDataEvent(Long channelId,List<Entry> list){
        this.relativeChannelId = channelId;
        this.datas = list;
    }
}
