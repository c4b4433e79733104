/*
 * Lists SAT subjects for one channel in a RecyclerView. Once the view exists it fetches the
 * channel's Event, and on success loadData either reuses today's cached list or asks
 * CommonProxy.searchSat for the last seven days. SatHttpCallback parses the response, stores it
 * through the SatListProxy cache and passes the list on. The adapter is updated only through
 * setAdapterData, which posts to the UI thread. The channel id is kept in the arguments so it
 * survives recreation.
 */
package com.garmeren.module.sat;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.CommonProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.DateUtil;
import com.google.gson.Gson;
import com.stormagain.easycache.EasyCacheManager;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SatFragment extends Fragment {
    private final static String TAG = "SatFragment";

    private Event mChannel;
    private RecyclerView listView;
    private SubjectListAdapter listAdapter;
    private Long mChannelId;
    private SatListProxy listProxy;

    public static SatFragment newInstance(Long channelId){
        SatFragment fragment = new SatFragment();
        // The id is set on the field and also in the arguments; onCreate reads it back from the
        // arguments, which survive recreation.
        fragment.mChannelId = channelId;
        Bundle args = new Bundle();
        args.putSerializable("channelId", channelId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mChannelId = (Long) getArguments().getSerializable("channelId");
        }
        // The proxy is generated from the SatListProxy annotations and backs loadData's cache
        // reads and writes.
        listProxy = EasyCacheManager.getInstance().getCacheProxy().create(SatListProxy.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_entry_list, container, false);
        listView = (RecyclerView) rootView.findViewById(R.id.list_view);
        listView.setBackgroundColor(this.getResources().getColor(R.color.backLight));
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Rows come from setAdapterData once a list has been loaded.
        listAdapter = new SubjectListAdapter(mChannelId);
        listView.setAdapter(listAdapter);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EventProxy.getInstance().getEvent(mChannelId, new EventCallback(){
            @Override
            public void callback(Event event) {
                // Data loads only when ret is 1, an event came back and the fragment is still
                // attached; otherwise nothing is loaded.
                if (ret == 1 && event != null && getActivity() != null) {
                    mChannel = event;
                    loadData();
                }
            }
        });
    }

    public void refreshData() {
        loadData();
    }
    // The cached list is reused for the current day; otherwise the last seven days are fetched again.
    private void loadData() {
        SatListCache listCache = listProxy.loadSatList();
        String endDate = DateUtil.formatTime(System.currentTimeMillis(),"yyyy-MM-dd");
        String startDate = DateUtil.formatTime(System.currentTimeMillis() - Constant.TIME_ONE_DAY * 7,"yyyy-MM-dd");
        // endDate doubles as the cache key: the cached list is used only when its date string
        // equals today's yyyy-MM-dd string, so it goes stale once the day changes.
        if(listCache != null && endDate.equals(listCache.date)){
            setAdapterData(listCache.list);
        } else {
            // The date is set before the request, but the cache is written only in
            // SatHttpCallback, so a failed request leaves the stored copy as it was; clearing the
            // list stops a stale cache object from being refilled with duplicates.
            if(listCache == null){
                listCache = new SatListCache();
            } else {
                listCache.list.clear();
            }
            listCache.date = endDate;
            // Each callback instance fills the cache object it was given.
            CommonProxy.getInstance().searchSat(startDate,endDate,new SatHttpCallback(listCache));
        }
    }

    private class SatHttpCallback extends CommonProxy.OKCallback {
        private SatListCache mCache;

        public SatHttpCallback(SatListCache cache){
            mCache = cache;
        }

        @Override
        public void callback(int ret, String response) {
            // Any ret other than 1 is dropped without touching the cache or the list.
            if (ret != 1)
                return;
            try {
                JSONArray array = new JSONArray(response);
                Gson gson = new Gson();
                for (int i = 0; i < array.length(); i++) {
                    String text = array.getString(i);
                    SatSubject subject = gson.fromJson(text, SatSubject.class);
                    // Null elements from Gson are skipped, so the cached list holds only real
                    // subjects.
                    if(subject != null){
                        mCache.list.add(subject);
                    }
                }
                // The list is cached before it is shown, so a later loadData on the same day reads
                // this list instead of searching again.
                listProxy.cacheSatList(mCache);
                setAdapterData(mCache.list);
            } catch (JSONException jsone) {
                jsone.printStackTrace();
            }
        }
    }

    /**
     * Returns without updating if the fragment is detached; otherwise it posts the change to the
     * main thread, where RecyclerView adapters must be updated.
     */
    private void setAdapterData(List<SatSubject> list){
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listAdapter.setData(list);
            }
        });
    }
}
