/*
 * Shows a ViewPager of cards for one event. A plain instance uses WeproPageAdapter; the fund
 * instance, from getFundInstance, uses EntryPageAdapter instead. Both modes share a
 * shadow-and-scale page transformer. After the view is created it fetches the event, reads its
 * "iCMD" transfer value (":" if empty), runs that command, and appends the events it returns to
 * the active adapter on the UI thread. onPause passes the pause on to the fund adapter.
 */
package com.garmeren.module.wepro.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.R;
import com.garmeren.android.fragments.helper.EntryPageAdapter;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.widget.ShadowTransformer;
import com.garmeren.module.wepro.WeproPageAdapter;

import java.util.ArrayList;

public class WeproFragment extends Fragment {
    private final static String TAG = "FundFragment";
    private ViewPager mPageView;
    private WeproPageAdapter mPageAdapter;
    /** The fund home tab's cards (getFundInstance); null on a WePro tab. */
    private EntryPageAdapter mFundAdapter;
    private boolean fund;
    /**
     * Set directly by getInstance and again from the arguments in onCreate; the arguments copy is
     * the one that survives re-creation.
     */
    private Long eventId;
    /**
     * eventId is kept in the arguments as well, so it is restored after the system re-creates
     * the fragment.
     */
    public static WeproFragment getInstance(Long eventId){
        WeproFragment fragment = new WeproFragment();
        fragment.eventId = eventId;
        Bundle args = new Bundle();
        args.putSerializable("eventId", eventId);
        fragment.setArguments(args);
        return fragment;
    }
    /** The fund home tab: the section's events on the same pager, as fund and event cards. */
    public static WeproFragment getFundInstance(Long eventId) {
        WeproFragment fragment = getInstance(eventId);
        fragment.fund = true;
        // getInstance has already attached an arguments bundle, so it is non-null here, and the
        // flag is stored alongside eventId.
        fragment.getArguments().putBoolean("fund", true);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedBundle) {
        super.onCreate(savedBundle);
        if (getArguments() != null) {
            eventId = (Long) getArguments().getSerializable("eventId");
            fund = getArguments().getBoolean("fund");
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_wepro,
                container, false);

        mPageView = (ViewPager) contentView.findViewById(R.id.pager_view);
        // WeproPageAdapter is created in both modes, but in fund mode it is never attached to the
        // pager.
        mPageAdapter = new WeproPageAdapter(getActivity(), eventId);
        if (fund) {
            mFundAdapter = new EntryPageAdapter(getActivity(), eventId);
            mFundAdapter.setPagerRef(mPageView);
        }
        // The transformer must be given the same adapter that the pager shows, so both use the one
        // that fund selects.
        ShadowTransformer mCardShadowTransformer = new ShadowTransformer(mPageView, fund ? mFundAdapter : mPageAdapter);
        mPageView.setAdapter(fund ? mFundAdapter : mPageAdapter);
        mPageView.setPageTransformer(false, mCardShadowTransformer);
        // Keeps up to three pages on each side of the current one alive, so cards next to it can
        // be drawn with scaling as they slide in.
        mPageView.setOffscreenPageLimit(3);
        mCardShadowTransformer.enableScaling(true);
        return contentView;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        EventProxy.getInstance().getEvent(eventId, new EventCallback() {
            @Override
            public void callback(final Event event) {
                if (ret == 1&&event!=null) {
                    String command = event.getTransferInfo("iCMD");
                    if(TextUtils.isEmpty(command)){
                        // With no "iCMD" value, ":" is sent as the command.
                        command = ":";
                    }
                    EventProxy.getInstance().command(eventId, command, null, null, true, new CommandCallback() {
                        @Override
                        public void callback() {
                            // An empty result, a failure, or a detached fragment leaves both
                            // adapters as they were.
                            if (ret == 1 && events.size() > 0 && getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (fund) {
                                            // The fund adapter gets a new ArrayList<Entry> copied
                                            // from the results, while the plain adapter gets the
                                            // list itself.
                                            mFundAdapter.appendData(new ArrayList<Entry>(events));
                                        } else {
                                            mPageAdapter.appendData(events);
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }
    @Override
    public void onPause() {
        super.onPause();
        // mFundAdapter only exists in fund mode, so the null check covers plain instances.
        if (mFundAdapter != null) {
            mFundAdapter.pause();
        }
    }
}
