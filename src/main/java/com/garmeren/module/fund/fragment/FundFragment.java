package com.garmeren.module.fund.fragment;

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

import java.util.ArrayList;

/**
 * The fund home tab: the section's fund events as pager cards, fetched with the command stored in
 * the section's "iCMD" transfer info.
 */
public class FundFragment extends Fragment {
    private final static String TAG = "FundFragment";
    private ViewPager mPageView;
    private EntryPageAdapter mPageAdapter;
    private Long eventId;

    public static FundFragment getInstance(Long eventId) {
        FundFragment fragment = new FundFragment();
        fragment.eventId = eventId;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_fund, container, false);
        mPageView = (ViewPager) contentView.findViewById(R.id.pager_view);
        mPageAdapter = new EntryPageAdapter(getActivity(), eventId);
        mPageAdapter.setPagerRef(mPageView);
        ShadowTransformer mCardShadowTransformer = new ShadowTransformer(mPageView, mPageAdapter);
        mPageView.setAdapter(mPageAdapter);
        mPageView.setPageTransformer(false, mCardShadowTransformer);
        mPageView.setOffscreenPageLimit(3);
        mCardShadowTransformer.enableScaling(true);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        EventProxy.getInstance().getEvent(eventId, new EventCallback() {
            @Override
            public void callback(final Event event) {
                if (ret == 1 && event != null) {
                    String command = event.getTransferInfo("iCMD");
                    if (TextUtils.isEmpty(command)) {
                        command = ":";
                    }
                    EventProxy.getInstance().command(eventId, command, null, null, true, new CommandCallback() {
                        @Override
                        public void callback() {
                            if (ret == 1 && events.size() > 0 && getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mPageAdapter.appendData(new ArrayList<Entry>(events));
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
        if (mPageAdapter != null) {
            mPageAdapter.pause();
        }
    }
}
