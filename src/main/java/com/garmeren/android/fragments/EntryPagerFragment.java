/*
 * Shows the entries of one channel in a ViewPager and drives the adapter's start and pause calls
 * from page selection, the fragment lifecycle and a visibility flag set by the parent. The entry
 * list arrives over the event bus as a SetListDataEvent. Only events whose channel id matches this
 * fragment's are applied, and a non-empty list schedules page 0 to start one second later. The bus
 * registration spans onCreate to onDestroy, while the adapter exists only from onCreateView on.
 */
package com.garmeren.android.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.fragments.helper.EntryPageAdapter;
import com.garmeren.android.fragments.split.SetListDataEvent;
import com.garmeren.android.model.Entry;
import com.squareup.otto.Subscribe;

import java.util.List;

public class EntryPagerFragment extends Fragment implements ShowEntryListFragment {
    private static final String TAG = "EntryPagerFragment";
    private Long mChannelId;
    private ViewPager mPagerView;
    private EntryPageAdapter mPageAdapter;
    /**
     * Set only through setShowOnScreen; onResume and the delayed start both require it, so a
     * hidden fragment never starts a page on its own.
     */
    private boolean isShowOnScreen = false;

    public static EntryPagerFragment newInstance(Long channelId) {
        EntryPagerFragment pagerFragment = new EntryPagerFragment();
        pagerFragment.mChannelId = channelId;
        return pagerFragment;
    }

    /**
     * Before onCreateView the adapter is null, so only the flag is stored and onResume applies it
     * later.
     */
    public void setShowOnScreen(boolean showFlag) {
        isShowOnScreen = showFlag;
        if ( mPageAdapter != null ) {
            if (isShowOnScreen) {
                mPageAdapter.start(mPagerView.getCurrentItem());
            } else {
                mPageAdapter.pause();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getBus().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_fund, container, false);
        mPagerView = (ViewPager) rootView.findViewById(R.id.pager_view);
        mPagerView.setPaddingRelative(0, 0, 0, 0);
        mPageAdapter = new EntryPageAdapter(getActivity(), mChannelId);
        mPageAdapter.setPagerRef(mPagerView);
        mPagerView.setAdapter(mPageAdapter);
        // Keeps up to three pages on each side of the current one alive, so nearby pages are not
        // rebuilt on every swipe.
        mPagerView.setOffscreenPageLimit(3);
        mPagerView.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Each selection starts the newly shown page; what happens to the other pages is
                // left to the adapter.
                mPageAdapter.start(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if ( mPageAdapter != null && isShowOnScreen ) {
            mPageAdapter.start(mPagerView.getCurrentItem());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if ( mPageAdapter != null ) {
            mPageAdapter.pause();
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    /**
     * Waits one second before starting page 0; the flags are checked again inside run because the
     * fragment may have been hidden, paused or lost its view in the meantime.
     */
    private void startFirst() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mPageAdapter != null && isShowOnScreen && isResumed()) {
                    mPageAdapter.start(0);
                }
            }
        }, 1000);
    }

    @Subscribe
    public void whenSetListData(SetListDataEvent ev) {
        // Compares primitive values, because two boxed Longs that each hold, say, 1000 can be
        // separate objects, and == on them would then be false.
        if (ev.relativeChannelId.longValue() == mChannelId.longValue() ) {
            mPageAdapter.setData(ev.datas);
            // An empty or null list still replaces the adapter data but schedules no start.
            if (ev.datas != null && ev.datas.size() > 0) {
                startFirst();
            }
        }
    }

    @Override
    public void setDatas(List<Entry> datas) {

    }
}
