/*
 * Builds a three-page ViewPager: a TabFragment for the home id on the left, a MiddleZorroFragment
 * in the middle and a TabFragment for the account id on the right. It opens on the middle page.
 * init() fills the page list, attaches an adapter that reads that list, then selects the page, and
 * this order must be kept. The fragment registers with the shared event bus when its view is
 * created and unregisters in onDestroy. While registered, a ChatInfoEnterEvent jumps to the left
 * page and a DiscoverPagerEvent jumps to the right one; the middle page posts both events from its
 * buttons.
 */
package com.garmeren.android.fragments.style.stylethree;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ChatInfoEnterEvent;
import com.garmeren.android.activities.DiscoverPagerEvent;
import com.garmeren.android.fragments.TabFragment;
import com.garmeren.android.model.Event;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class MainFragmentZorro3 extends Fragment{

    private View view;
    private FrameLayout frameLayout;
    private ViewPager vpContent;//底部Pager
    /**
     * The order of this list sets the page indices: 0 is the home tab, 1 the middle page, 2 the
     * account tab. initPagerSelect and both event subscribers rely on these indices.
     */
    private List<Fragment> dataPagers;//Fragment数据集合
    private Fragment leftFragment, rightFragment;
    private MiddleZorroFragment middleZorroFragment;

    /**
     * The fragment gets an empty arguments Bundle, so it reads nothing from its arguments.
     */
    public static MainFragmentZorro3 newInstance() {
        MainFragmentZorro3 fragment = new MainFragmentZorro3();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.mainfragmentzorro3_layout, container, false);
        frameLayout = (FrameLayout) view.findViewById(R.id.fragment_zorro_container);
        vpContent = (ViewPager) view.findViewById(R.id.vp_zorro);
        // Registration lets the @Subscribe methods below receive posted events. It is undone in
        // onDestroy, so the two calls must stay paired.
        EventBus.getBus().register(this);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init() runs here because it needs vpContent, which only exists once onCreateView has
        // returned the inflated layout.
        init();
    }

    /**
     * 初始化
     */
    private void init() {
        // The adapter's getCount and getItem read dataPagers, so the list must be filled before
        // initAdapter. Selecting a page needs the adapter to be set first.
        initPagerData();
        initAdapter();
        initPagerSelect();
    }
    private void initPagerSelect() {
        // Index 1 is the middle fragment, so the pager starts between the two tabs, with a smooth
        // scroll.
        vpContent.setCurrentItem(1, true);
    }

    /**
     * Fragment数据集合
     */
    private void initPagerData() {
        dataPagers = new ArrayList<Fragment>();
        // Both tab callbacks are empty, so loaded or selected events from these tabs do nothing
        // here.
        leftFragment = TabFragment.getInstance(AppConfiguration.get().homeId, new TabFragment.OnTabEventLoaded() {
            @Override
            public void onLoaded(Event event) {

            }

            @Override
            public void onSelected(Event event) {

            }
        });
        rightFragment = TabFragment.getInstance(AppConfiguration.get().ACCOUNT_ID, new TabFragment.OnTabEventLoaded() {
            @Override
            public void onLoaded(Event event) {

            }

            @Override
            public void onSelected(Event event) {

            }
        });
        middleZorroFragment = new MiddleZorroFragment();
        dataPagers.add(leftFragment);
        dataPagers.add(middleZorroFragment);
        dataPagers.add(rightFragment);
    }

    private void initAdapter() {
        // The child fragment manager is used because the pages are nested inside this fragment
        // rather than in the activity.
        ChoosePagerAdapter adapter = new ChoosePagerAdapter(getChildFragmentManager());
        vpContent.setAdapter(adapter);
    }

    @Subscribe
    public void ChatPagerChanged(ChatInfoEnterEvent chatInfoEnterEvent) {
        // Index 0 is the home tab. Passing false switches there at once, without the scroll
        // animation.
        vpContent.setCurrentItem(0, false );
    }

    @Subscribe
    public void DiscoverPagerChanged(DiscoverPagerEvent DiscoverPagerEvent) {
        // Index 2 is the account tab, also reached without animation.
        vpContent.setCurrentItem(2,false );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getBus().unregister(this);
    }


    /**
     * Fragment适配器
     */
    class ChoosePagerAdapter extends FragmentPagerAdapter {

        public ChoosePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * FragmentPagerAdapter calls this only when no fragment is already held for the position.
         * The position is used straight as an index into the list, so it must be 0 to 2.
         */
        @Override
        public Fragment getItem(int position) {
            return dataPagers.get(position);
        }

        @Override
        public int getCount() {
            // Always 3 here, because initPagerData adds exactly three fragments.
            return dataPagers.size();
        }
    }
}
