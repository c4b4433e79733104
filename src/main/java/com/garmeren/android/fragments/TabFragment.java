/*
 * Shows one event's pages as swipeable tabs. After the view exists, it reads the tab event id and
 * an optional command from the arguments and loads that event through EventProxy. It then reads
 * the event's "jMenu" transfer info: a numeric id of a briefcase event is run as a command, and
 * the returned events become the pages; any other case makes the tab event the single page.
 * SectionsPagerAdapter holds the page events and the fragments it created by position. Page
 * selection, scroll-top refresh, chat ids and activity results are routed to the fragment at the
 * current pager position.
 */
package com.garmeren.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.EventTimelineActivity;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.fragments.helper.EventActionBarHelper;
import com.garmeren.android.fragments.helper.PageItemFragmentHelper;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.TabPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TabFragment extends Fragment implements EventFragment,ChatIdsFragment
{
    private static final String TAG = "TabFragment";

    private TabLayout tabLayout;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private TabPager mViewPager;

    /**
     * Read from the arguments in onViewCreated, so it is null before that.
     */
    private Long tabEventId;

    /**
     * Null when a factory without a command was used; it is handed to every page helper in
     * getItem.
     */
    private String command;

    private Event jMenuEvent;

    private View errorLayout;
    private View errorBtn;

    private View topPanel;

    private View contentView;

    /**
     * Set only when the tab event loads with ret 1; it stays null before that and after a failed
     * load.
     */
    private Event tabEvent;

    /**
     * Created anew on each successful load and null before the first one, which is why onResume
     * and onDestroy check it.
     */
    private EventActionBarHelper actionBarHelper;

    /**
     * Kept only in this field and not in the arguments, so a copy the system recreates through the
     * empty constructor has no listener; every use checks for null.
     */
    private OnTabEventLoaded onTabEventLoadedListener;

    /**
     * onLoaded fires once per successful tab-event load; onSelected fires when a page becomes
     * current or when the page list is first filled.
     */
    public interface OnTabEventLoaded{
        void onLoaded(Event event);

        void onSelected(Event event);
    }

    /**
     * The id goes into the arguments so it survives recreation; putLong unboxes it, so a null id
     * throws here.
     */
    public static TabFragment getInstance(Long tabEventId) {
        TabFragment fragment = new TabFragment();
        Bundle args = new Bundle();
        args.putLong("TAB_EVENT_ID", tabEventId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only the command is stored in the arguments; the listener lives in the field alone.
     */
    public static TabFragment getInstance(Long tabEventId,String command,OnTabEventLoaded onTabEventLoadedListener){
        TabFragment fragment = new TabFragment();
        Bundle args = new Bundle();
        args.putLong("TAB_EVENT_ID", tabEventId);
        args.putString("COMMAND",command);
        fragment.setArguments(args);
        fragment.onTabEventLoadedListener = onTabEventLoadedListener;
        return fragment;
    }

    public static TabFragment getInstance(Long tabEventId, OnTabEventLoaded onTabEventLoaded) {
        TabFragment fragment = new TabFragment();
        Bundle args = new Bundle();
        args.putLong("TAB_EVENT_ID", tabEventId);
        fragment.setArguments(args);
        fragment.onTabEventLoadedListener = onTabEventLoaded;
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_tab, container, false);
        errorLayout = contentView.findViewById(R.id.error_layout);
        errorBtn = contentView.findViewById(R.id.error_btn);
        // Logs out locally and, unless the host is MainActivity, closes the host activity.
        errorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityHelper.logoutLocal(getActivity());
                if(!(getActivity() instanceof MainActivity)){
                    getActivity().finish();
                }
            }
        });

        topPanel = contentView.findViewById(R.id.appbar);

        // Create the adapter that will return a fragment for each section.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (TabPager) contentView.findViewById(R.id.container);
        // Keeps up to five pages on each side of the current one attached.
        mViewPager.setOffscreenPageLimit(5);

        tabLayout = (TabLayout) contentView.findViewById(R.id.tabs);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        // Unselected tabs use barForeLight and the selected tab uses barFore.
        tabLayout.setTabTextColors(getResources().getColor(R.color.barForeLight),getResources().getColor(R.color.barFore));
        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.barFore));

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Swiping is locked while the selected page's event carries "iRadius" and unlocked
                // otherwise; then the listener, the action bar and each SplitChannelFragment page
                // are told which event is now shown.
                final Event event = mSectionsPagerAdapter.sectionEvents.get(position);
                if(event.hasTransferInfo("iRadius")){
                    mViewPager.setCanScroll(false);
                }else{
                    mViewPager.setCanScroll(true);
                }
                if(null!=onTabEventLoadedListener){
                    onTabEventLoadedListener.onSelected(event);
                }
                actionBarHelper.setSecondTop(event);
                for(Fragment fragment: mSectionsPagerAdapter.fragments.values()){
                    if(fragment instanceof SplitChannelFragment){
                        ((SplitChannelFragment)fragment).checkIsShown(event);
                    }
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // No data has been set yet, so the fragments map is empty, getFragment(0) returns null and
        // this call does nothing.
        scrollTopRefresh();
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Read here rather than in onCreateView because refreshView's callbacks touch the views
        // inflated there.
        tabEventId = getArguments().getLong("TAB_EVENT_ID");
        command = getArguments().getString("COMMAND");
        refreshView();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(null != actionBarHelper){
            actionBarHelper.onResume();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(null != actionBarHelper){
            actionBarHelper.onDestroy();
        }
    }

    public Event getTabEvent() {
        return tabEvent;
    }

    public void refreshView() {
        // The result arrives in a callback that provides ret and error. Success builds the action
        // bar and pages; failure with error "99" shows the error layout.
        EventProxy.getInstance().getEvent(tabEventId, new EventCallback() {
            @Override
            public void callback(Event event) {
                if (ret == 1) {
                    tabEvent = event;
                    actionBarHelper = new EventActionBarHelper(getActivity(),tabEvent);
                    actionBarHelper.loadView(contentView);
                    // Captured so the nested command callback keeps using the helper from this
                    // load, even if a later refresh replaces actionBarHelper.
                    final EventActionBarHelper tabActionBarHelper = actionBarHelper;
                    if(null!=getActivity()){
                        actionBarHelper.setBackgroundColor(getActivity().getResources().getColor(R.color.barTint));
                    }
                    if(null !=getActivity() && getActivity() instanceof EventTimelineActivity){
                        ((EventTimelineActivity)getActivity()).eventLoaded(event);
                    }
                    if(null!=onTabEventLoadedListener){
                        onTabEventLoadedListener.onLoaded(tabEvent);
                    }
                    final String jMenu = event.getTransferInfo("jMenu");
                    // The top panel is hidden only when the host is MainActivity and either
                    // homeStyle is 202 or the app is "livecupid".
                    if((AppConfiguration.get().homeStyle == 202 || AppConfiguration.get().APP.equals("livecupid")) &&  getActivity()instanceof MainActivity){
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                topPanel.setVisibility(View.GONE);
                            }
                        });
                    }
                    // Util.isLong guards both Long.parseLong calls below; a missing or non-numeric
                    // jMenu leads straight to the single-page case.
                    if(null!=jMenu && Util.isLong(jMenu)){
                        EventProxy.getInstance().getEvent(Long.parseLong(jMenu), new EventCallback() {
                            @Override
                            public void callback(final Event jMenuEvent) {
                                // A jMenu that fails to load or is not a briefcase shows the
                                // tab event alone.
                                if(ret != 1 || !jMenuEvent.isBriefcase()){
                                    noJmenuCase();
                                    return;
                                }
                                String iCmd = jMenuEvent.getTransferInfo("iCMD");
                                // A missing or empty iCMD falls back to ":".
                                if(null == iCmd || iCmd.length() == 0){
                                    iCmd = ":";
                                }
                                EventProxy.getInstance().command(Long.parseLong(jMenu), iCmd, null, null, new CommandCallback() {
                                    @Override
                                    public void callback() {
                                        // When the command fails or returns a null list, nothing
                                        // is posted and the pager is left as it was.
                                        if (ret == 1 && null != events && null!=getActivity()) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The top panel is set up for tabs only with more
                                                    // than one event; with exactly one event, its
                                                    // DeviceName becomes the title.
                                                    tabActionBarHelper.configTopPanelUI(events != null && events.size() > 1);
                                                    if(events!=null && events.size()==1){
                                                        tabActionBarHelper.setTitle(events.get(0).DeviceName);
                                                    }
                                                    // Swiping is allowed only with two or more events
                                                    // and no "iRadius" on the first one; for example,
                                                    // three plain events give true, and one event gives
                                                    // false.
                                                    mViewPager.setCanScroll(events == null || events.size() <=1 || events.get(0).hasTransferInfo("iRadius")?false:true);
                                                    // A successful command with an empty list falls back
                                                    // to the single tab event page.
                                                    if(events.size()>0){
                                                        if(null!=onTabEventLoadedListener){
                                                            onTabEventLoadedListener.onSelected(events.get(0));
                                                        }
                                                        tabActionBarHelper.setSecondTop(events.get(0));
                                                    }else{
                                                        noJmenuCase();
                                                        return;
                                                    }
                                                    mSectionsPagerAdapter.setData(events);
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        });

                    }else{
                        noJmenuCase();
                    }

                } else {
                    // Only error "99" changes the screen, hiding the top panel and pager behind
                    // the error layout; other errors leave the view untouched.
                    if("99".equals(error) && null !=getActivity()){
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                errorLayout.setVisibility(View.VISIBLE);
                                topPanel.setVisibility(View.GONE);
                                mViewPager.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            }
        });

    }


    /**
     * Makes the tab event the only page. The list always has one item, so the top panel is
     * configured without tabs and swiping is turned off. Nothing happens if the fragment is no
     * longer attached.
     */
    private void noJmenuCase(){
        final List<Event> events = new ArrayList<>();
        events.add(tabEvent);
        if(null!=getActivity()){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    actionBarHelper.configTopPanelUI((events != null && events.size() > 1));
                    mViewPager.setCanScroll(false);
                    if(null!=onTabEventLoadedListener){
                        onTabEventLoadedListener.onSelected(tabEvent);
                    }
                    mSectionsPagerAdapter.setData(events);
                }
            });
        }
    }





    /**
     * Returns null until a page list has been set, and otherwise the event at the pager's current
     * position.
     */
    @Override
    public Event getCurrentEvent() {
        if(mSectionsPagerAdapter==null||mSectionsPagerAdapter.sectionEvents==null||mSectionsPagerAdapter.sectionEvents.size()<=0){
            return null;
        }
        return mSectionsPagerAdapter.sectionEvents.get(mViewPager.getCurrentItem());
    }

    /**
     * Forwards the refresh only when the current page is a SectionFragment that getItem has
     * already created.
     */
    public void scrollTopRefresh() {
        Fragment currentFragment = mSectionsPagerAdapter.getFragment(mViewPager.getCurrentItem());
        if (currentFragment instanceof SectionFragment) {
            ((SectionFragment) currentFragment).scrollTopRefresh();
        }
    }

    /**
     * sectionEvents is the page list in tab order; fragments maps a position to the fragment
     * getItem created for it and is filled lazily.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        List<Event> sectionEvents = new ArrayList<>();
        Map<Integer, Fragment> fragments = new HashMap<>();

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * The order matters. Both lists are cleared, the adapter is detached, the old child
         * fragments are removed and then the adapter is reattached. Without the removal,
         * FragmentPagerAdapter would find the old fragments by position and reuse them instead of
         * calling getItem for the new events. setupWithViewPager then rebuilds the tabs from
         * getPageTitle.
         */
        public void setData(List<Event> events) {
            this.sectionEvents.clear();
            this.fragments.clear();
            this.sectionEvents.addAll(events);
            mViewPager.setAdapter(null);
            removeOldPages();
            mViewPager.setAdapter(mSectionsPagerAdapter);
            tabLayout.setupWithViewPager(mViewPager);
        }

        @Override
        public Fragment getItem(int position) {
            // PageItemFragmentHelper picks the page fragment from the section event, its position,
            // the command and the tab event. Recording it lets getFragment find the page later.
            Event sectionEvent = sectionEvents.get(position);
            PageItemFragmentHelper pageItemHelper = new PageItemFragmentHelper(sectionEvent,position,command,tabEvent,TabFragment.this);
            Fragment itemFragment = pageItemHelper.getPagerItemFragmentHelper();
            fragments.put(position, itemFragment);
            return itemFragment;
        }

        private Fragment getFragment(int position) {
            return fragments.get(position);
        }

        private void removeOldPages() {
            FragmentManager fm = getChildFragmentManager();
            // The support FragmentManager can list null slots, which are skipped below.
            List<Fragment> oldPages = fm.getFragments();
            if (oldPages == null || oldPages.isEmpty()) {
                return;
            }
            FragmentTransaction ft = fm.beginTransaction();
            for (Fragment page : oldPages) {
                if (page != null) {
                    ft.remove(page);
                }
            }
            // commitAllowingStateLoss avoids an exception if state was already saved, and
            // executePendingTransactions makes the removals finish before setData reattaches the
            // adapter.
            ft.commitAllowingStateLoss();
            fm.executePendingTransactions();
        }

        @Override
        public int getCount() {
            return sectionEvents.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Tab titles are the events' DeviceName values.
            return sectionEvents.get(position).DeviceName;
        }
    }

    /**
     * Returns null when the current page has not been created yet or is not a ChatIdsFragment.
     */
    @Override
    public long[] getChatDataIds() {
        Fragment currentFragment = mSectionsPagerAdapter.getFragment(mViewPager.getCurrentItem());
        if (null != currentFragment && currentFragment instanceof ChatIdsFragment) {
            return ((ChatIdsFragment) currentFragment).getChatDataIds();
        }
        return null;
    }
    @Override
    public void  onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are passed on to the current page as well, so a page can handle requests it
        // started.
        Fragment currentFragment = mSectionsPagerAdapter.getFragment(mViewPager.getCurrentItem());
        if (null != currentFragment) {
            currentFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
