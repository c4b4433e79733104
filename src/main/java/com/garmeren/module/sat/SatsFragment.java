/*
 * Lists SAT subjects for a channel in a RecyclerView, backed by a cache that holds one day's
 * results. Loading starts only through refreshData. A cache dated today is shown as it is;
 * otherwise the cache is reset, stamped with today's date, and filled by a search covering the
 * last seven days. SatHttpCallback parses the response, stores the cache and sends the list to the
 * adapter on the UI thread. onViewCreated also fetches the channel's events into eventList.
 */
package com.garmeren.module.sat;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.CommonProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.DateUtil;
import com.google.gson.Gson;
import com.stormagain.easycache.EasyCacheManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SatsFragment extends Fragment {
    private static final String TAG = "SatFragment";

    private SubjectListAdapter listAdapter;
    private RecyclerView listView;
    private Event mChannel;
    private List<Event> eventList = new ArrayList<>();
    /**
     * Built by EasyCacheManager from the SatListProxy interface, it loads and stores the
     * SatListCache. It exists only after onCreate, so refreshData needs onCreate and onCreateView
     * to have run.
     */
    private SatListProxy listProxy;

    private Long mChannelId;

    private static final String ARG_CHANNEL_ID = "channel_id";

    public static SatsFragment newInstance(Long mChannelId) {
        SatsFragment satsFragment = new SatsFragment();
        satsFragment.mChannelId = mChannelId;
        Bundle args = new Bundle();
        args.putSerializable(ARG_CHANNEL_ID, mChannelId);
        satsFragment.setArguments(args);
        return satsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mChannelId = (Long) getArguments().getSerializable(ARG_CHANNEL_ID);
        }
        // The cache proxy is created here, which is why refreshData cannot run before onCreate.
        listProxy = EasyCacheManager.getInstance().getCacheProxy()
                .create(SatListProxy.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_entry_list, container, false);
        listView = (RecyclerView) rootView.findViewById(R.id.list_view);
        listView.setBackgroundColor(getResources().getColor(R.color.backLight));
        listView.setLayoutManager(new LinearLayoutManager(getContext()));

        // The adapter keeps the channel id and hands it to every item it binds.
        listAdapter = new SubjectListAdapter(mChannelId);
        listView.setAdapter(listAdapter);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Sends the ":" command for the channel; a ret of 1 replaces eventList with the returned
        // events.
        EventProxy.getInstance().command(mChannelId, ":", null, null, new CommandCallback() {
            @Override
            public void callback() {
                if (ret == 1) {
                    eventList = events;
                }
            }
        });
    }

    /**
     * Fills the cache it was given, which loadData has already dated today and emptied.
     */
    private class SatHttpCallback extends CommonProxy.OKCallback{
        private SatListCache mCache;
        public SatHttpCallback(SatListCache cache) {
            mCache = cache;
        }

        @Override
        public void callback(int ret, String response) {
            if (ret == 1) {
                try {
                    JSONArray array = new JSONArray(response);
                    Gson gson = new Gson();
                    for (int i = 0; i < array.length(); i++) {
                        String s = array.getString(i);
                        SatSubject satSubject = gson.fromJson(s, SatSubject.class);
                        // A JSON null element comes back from Gson as null and is skipped, so the
                        // cache holds no nulls.
                        if(satSubject!= null){
                            mCache.list.add(satSubject);
                        }
                    }

                    //cache data
                    listProxy.cacheSatList(mCache);
                    setAdapterData(mCache.list);
                } catch (JSONException jsone) {
                    jsone.printStackTrace();
                }
            }
        }
    }

    public void refreshData(){
        loadData();
    }

    private void loadData() {
        SatListCache cacheSatList = listProxy.loadSatList();
        long now = System.currentTimeMillis();
        String endDate = DateUtil.formatTime(now, "yyyy-MM-dd");
        // 7L keeps the multiplication in long arithmetic; the search covers the seven days from
        // startDate to endDate.
        String startDate = DateUtil.formatTime(now - 7L*Constant.TIME_ONE_DAY, "yyyy-MM-dd");
        // Reuse depends only on the date text: a cache stamped with today's "yyyy-MM-dd" is shown
        // with no network call, and the first load on a new day searches again.
        if(cacheSatList != null && endDate.equals(cacheSatList.date)){
            setAdapterData(cacheSatList.list);
        }else {
            if(cacheSatList == null){
                cacheSatList = new SatListCache();
            }else{
                // The existing cache object is reused, and clearing it stops new results from
                // piling on top of the previous day's.
                cacheSatList.list.clear();
            }
            cacheSatList.date = endDate;

            //search, return last 7 days
            CommonProxy.getInstance().searchSat(startDate, endDate, new SatHttpCallback(cacheSatList));
        }
    }

    /**
     * Returning early when detached also keeps runOnUiThread from being called on a null activity.
     */
    private void setAdapterData(final List<SatSubject> list){
        // the network callback may arrive after the fragment is detached
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listAdapter.setData(list);
            }
        });
    }
}
