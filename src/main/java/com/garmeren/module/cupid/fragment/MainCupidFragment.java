/*
 * Hosts a three-tab pager whose channels come either from the app configuration (home, discover,
 * action) or from a selected team event, and swaps between them in response to bus events.
 * onViewCreated starts with the default channels, and drawer selections and leave-team events call
 * switchTeam or switchDefault, which both feed loadChannels. loadChannels fetches the three events
 * asynchronously. Only when all three arrive for the newest request does it copy titles and events
 * into mTabTitles and events and call switchUI, which builds a new adapter and top bar helper. The
 * tab strip and the non-swipeable pager drive each other, every tab switch rebuilds the
 * TopActionBarHelper from the event at that position, and bus registration spans onCreate to
 * onDestroy.
 */
package com.garmeren.module.cupid.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.events.DrawerMenuItemSelectedEvent;
import com.garmeren.android.events.ResetDrawerMenuEvent;
import com.garmeren.android.fragments.EventFragment;
import com.garmeren.android.fragments.helper.PageItemFragmentHelper;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.widget.TabPager;
import com.garmeren.module.cupid.helper.TopActionBarHelper;
import com.garmeren.module.team.LeaveTeamEvent;
import com.flyco.tablayout.SegmentTabLayout;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.squareup.otto.Subscribe;

import java.util.concurrent.atomic.AtomicInteger;

public class MainCupidFragment extends Fragment implements EventFragment {

    private static final String TAG = "MainTeamFragment";

    private Event mTeam;
    private SegmentTabLayout tabLayout;
    private View contentView;
    private TopActionBarHelper actionBarHelper;
    private HomeViewPagerAdapter homeViewPagerAdapter;
    /**
     * Filled only by loadChannels through arraycopy; getPageTitle reads it by position, and
     * setTabData receives this same array.
     */
    private String[] mTabTitles = new String[3];
    private TabPager noScrollPager;
    /**
     * Never reassigned, so its length is always 3; entries stay null until the first complete
     * load, and getCurrentEvent and the top bar read them by pager position.
     */
    private Event[] events = new Event[3];
    /**
     * Incremented by each loadChannels call; a finished batch is applied only if no newer call has
     * started since.
     */
    private int mLoadGeneration;
    private Fragment profileFragment;

    public static MainCupidFragment newInstance() {
        MainCupidFragment fragment = new MainCupidFragment();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here rather than with the view, so drawer and leave-team events reach the
        // fragment for its whole lifetime; onDestroy unregisters.
        EventBus.getBus().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_main_style_301, container, false);

        tabLayout = (SegmentTabLayout) contentView.findViewById(R.id.tabs);

        noScrollPager = (TabPager) contentView.findViewById(R.id.fragment_timeline_container);
        // Swiping is disabled, so pages change only through the tab strip or setCurrentItem.
        noScrollPager.setCanScroll(false);
        // With three pages, a limit of 3 keeps every page attached, so switching tabs does not
        // recreate page fragments.
        noScrollPager.setOffscreenPageLimit(3);
        tabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                noScrollPager.setCurrentItem(position);
                // A new helper is built per tab switch; the previous one is destroyed first, so
                // its bus registration is released.
                if (actionBarHelper != null) {
                    actionBarHelper.onDestroy();
                }
                actionBarHelper = new TopActionBarHelper(getActivity(), events[position]);
                actionBarHelper.loadView(contentView);
                // events always has length 3, so this passes true and the title view is hidden.
                actionBarHelper.configTopPanelUI(events.length > 1);
                // Must follow configTopPanelUI, which sets the right button from the event;
                // setSecondTop then reapplies it and makes the event the click target only when it
                // carries rtAct.
                actionBarHelper.setSecondTop(events[position]);

            }

            @Override
            public void onTabReselect(int position) {

            }
        });

        noScrollPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the segment tab strip in step when the page changes through
                // setCurrentItem.
                tabLayout.setCurrentTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        return contentView;
    }

    /**
     * Loads the team's own event as tab 0 and its bot and chat channels as tabs 1 and 2, falling
     * back to the configured discover and action ids when the team lacks TeamBotId or TeamChatId.
     */
    private void switchTeam(Event event){
        mTeam = event;
        Long homeId = event.ID;
        // Long.parseLong throws NumberFormatException for a non-numeric TeamBotId; the same holds
        // for TeamChatId below.
        Long botId = event.hasTransferInfo("TeamBotId") ? Long.parseLong(event.getTransferInfo("TeamBotId")) : AppConfiguration.get().discoverId;
        Long chatId = event.hasTransferInfo("TeamChatId") ? Long.parseLong(event.getTransferInfo("TeamChatId")) : AppConfiguration.get().actionId;
        Long[] channelIds = {homeId, botId, chatId};
        loadChannels(channelIds);
        // Remembers the selected team; switchDefault stores 0 in the same slot for no team.
        CacheMap.setPreTeamId(getContext(), event.ID);
        // Sent right away, independent of whether the channel loads succeed.
        EventProxy.getInstance().command(event.ID, ":!", null, null, new CommandCallback());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, so tabLayout and noScrollPager exist before any load result
        // reaches switchUI.
        switchDefault();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Clears the current team and reloads the three channel ids configured in AppConfiguration.
     */
    private void switchDefault(){
        mTeam = null;
        Long[] channelIds = {AppConfiguration.get().homeId, AppConfiguration.get().discoverId, AppConfiguration.get().actionId};
        loadChannels(channelIds);
        CacheMap.setPreTeamId(getContext(), 0L);
    }

    /**
     * Each call gets its own titles, loaded and count, so results of an earlier call never write
     * into those of a later one; shared fields change only when the last result of the batch
     * arrives. Example: choosing team A (generation 4) and then team B (generation 5) before A
     * finishes leaves A's completed batch with 4 != 5, so it is dropped.
     */
    private void loadChannels(final Long[] ids) {
        final AtomicInteger count = new AtomicInteger(0);
        final int generation = ++mLoadGeneration;
        final String[] titles = new String[ids.length];
        final Event[] loaded = new Event[ids.length];
        for (int i = 0; i < ids.length; i++) {
            final int index = i;
            EventProxy.getInstance().getEvent(ids[index], new EventCallback() {
                @Override
                public synchronized void callback(final Event event) {
                    // If the fragment is detached, the result is dropped and the batch never
                    // reaches its count.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only a result with ret 1 and a non-null event is counted, so one
                                // failed fetch leaves the current tabs unchanged.
                                if (ret == 1 && event != null) {
                                    titles[index] = event.DeviceName;
                                    loaded[index] = event;

                                    count.set(count.get() + 1);
                                    // Completion needs all ids.length results; slots are written
                                    // by index, so the order of the callbacks does not matter.
                                    if (count.get() == ids.length && generation == mLoadGeneration) {
                                        System.arraycopy(titles, 0, mTabTitles, 0, ids.length);
                                        System.arraycopy(loaded, 0, events, 0, ids.length);
                                        switchUI(ids);
                                    }
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    private void switchUI(Long[] ids) {
        // setTabData reads mTabTitles, which loadChannels has already filled.
        tabLayout.setTabData(mTabTitles);
        // A fresh adapter each time; setData attaches it to the pager and rebuilds the top bar
        // from events[0].
        homeViewPagerAdapter = new HomeViewPagerAdapter(getChildFragmentManager());
        homeViewPagerAdapter.setData(ids);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request codes 30 and 4 are forwarded.
        if (resultCode == Activity.RESULT_OK
                && (requestCode == 30
                || requestCode == 4)
                && profileFragment != null) {
            profileFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public Event getCurrentEvent() {
        // The adapter is null until the first batch completes, so this returns null until then.
        if(null != homeViewPagerAdapter
                && events != null && events.length > 0) {
            return events[noScrollPager.getCurrentItem()];
        } else {
            return null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (actionBarHelper != null) {
            actionBarHelper.onResume();
        }
    }

    @Override
    public void onDestroy() {
        // Unregistered first, so no further drawer or leave-team event starts a load in a fragment
        // that is going away.
        EventBus.getBus().unregister(this);

        if (actionBarHelper != null) {
            actionBarHelper.onDestroy();
        }

        super.onDestroy();
    }

    @Subscribe
    public void whenLeaveTeam(LeaveTeamEvent ev) {
        // Resets the drawer before reloading the default channels.
        EventBus.getBus().post(new ResetDrawerMenuEvent());
        switchDefault();
    }

    @Subscribe
    public void whenDrawerMenuItemSelected(DrawerMenuItemSelectedEvent ev) {
        // A selection without an event means the default channels.
        if (ev.event != null) {
            switchTeam(ev.event);
        } else {
            switchDefault();
        }
    }

    private class HomeViewPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Channel ids of the current batch; getCount and getItem read it, so it must be set before
         * the adapter is attached.
         */
        private Long[] ids;

        HomeViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void setData(Long[] ids) {
            // Assigned before setAdapter, which calls getCount and would otherwise find ids null.
            this.ids = ids;
            noScrollPager.setAdapter(homeViewPagerAdapter);
            // Each new batch starts on the first tab, and the top bar is rebuilt from events[0] to
            // match.
            tabLayout.setCurrentTab(0);
            if (actionBarHelper != null) {
                actionBarHelper.onDestroy();
            }
            actionBarHelper = new TopActionBarHelper(getActivity(), events[0]);
            actionBarHelper.loadView(contentView);
            actionBarHelper.configTopPanelUI(events.length > 1);
            actionBarHelper.setSecondTop(events[0]);
        }

        @Override
        public int getCount() {
            return ids.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTabTitles[position];
        }

        @Override
        public Fragment getItem(int position) {
            PageItemFragmentHelper pageItemHelper =
                    new PageItemFragmentHelper(events[position], position, "", events[position],
                            MainCupidFragment.this);

            // The first tab shows the college page unless it is the configured home channel
            if(position == 0) {
                // Example: in the default set ids[0] is homeId, so the generic page item fragment
                // is used; after switching to a team with ID 500, ids[0] is 500 and the college
                // page for 500 is shown unless 500 equals homeId. The comparison uses intValue of
                // both Longs.
                return AppConfiguration.get().homeId.intValue() == ids[position].intValue() ?
                        pageItemHelper.getPagerItemFragmentHelper() : HomeCollegeFragment.newInstance(ids[position]);
            } else {
                return pageItemHelper.getPagerItemFragmentHelper();
            }
        }
    }
}
