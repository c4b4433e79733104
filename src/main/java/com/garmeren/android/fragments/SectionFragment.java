/*
 * Shows one section's content as a RecyclerView list, with optional header views above the
 * entries. onCreate reads the section, tab, command and geocode arguments and registers with the
 * event bus. onCreateView builds the adapter and footer, then onViewCreated calls refreshView.
 * refreshView fetches the section event (after the tab event when only a tab id is known), picks
 * the layout manager and tile width, attaches headers to the adapter's holder fields, and finishes
 * with configContent, which fills the list. Scrolling near the end calls loadMore to append pages,
 * and bus events either reload at once or set needRefresh for the next onResume. Almost everything
 * after the first load reads the shared sectionEvent, column, orientWeight, command and categoryId
 * fields, so sectionEvent must be set by refreshView first.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.AutoPlayActivity;
import com.garmeren.android.activities.ContentListActivity;
import com.garmeren.android.activities.EventTimelineActivity;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.activities.SearchActivity;
import com.garmeren.android.activities.VerifyCenterActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.common.ads.AdsProxy;
import com.garmeren.android.events.ChangedRecommendEvent;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.events.DeleteRoomEvent;
import com.garmeren.android.events.NewRoomEvent;
import com.garmeren.android.events.RefreshChatItemListEvent;
import com.garmeren.android.events.UpdateRoomEvent;
import com.garmeren.android.events.broadcast.EntryChangedEvent;
import com.garmeren.android.fragments.helper.MainListAdapter;
import com.garmeren.android.fragments.helper.TimelineBottomBarHelper;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Geo;
import com.garmeren.android.model.Like;
import com.garmeren.android.model.Photo;
import com.garmeren.android.model.Quiz;
import com.garmeren.android.utils.CustomizeFactory;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.EventMenuPopup;
import com.garmeren.android.view.IndexSliderBar;
import com.garmeren.android.view.TopViewPager;
import com.garmeren.android.view.timeline.AutoplayView;
import com.garmeren.android.view.timeline.CategoryView;
import com.garmeren.android.view.timeline.ChannelDescriptionView;
import com.garmeren.android.view.timeline.FootView;
import com.garmeren.android.view.timeline.Form60View;
import com.garmeren.android.view.timeline.MapTopView;
import com.garmeren.android.view.timeline.SearchView;
import com.garmeren.android.widget.AdvancedWebView;
import com.garmeren.android.widget.KMenuView;
import com.garmeren.module.zorro.ZorroEvent;
import com.squareup.otto.Subscribe;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.widget.IjkVideoView;

/**
 * Acts as an EventFragment by returning the loaded section event, and as a ChatIdsFragment by
 * returning the adapter's data ids, which the autoplay button also hands to AutoPlayActivity.
 */
public class SectionFragment extends Fragment implements EventFragment, ChatIdsFragment {
    private static final String TAG = "SectionFragment";
    private TabFragment.OnTabEventLoaded onTabEventLoadedListener;
    public Long tabEventId;
    public Event tabEvent;
    /**
     * Read from the arguments with Bundle.getLong, so a fragment built without a tab holds 0,
     * which refreshView treats as having no tab; loadTab also resets it to 0 when the tab fetch
     * fails.
     */
    public Long tabId;
    /**
     * The id sent with every section fetch and content command; it is read back from the arguments
     * in onCreate, so the factory methods must always put it there.
     */
    public Long sectionId;
    public Event sectionEvent;
    /**
     * Passed unchanged as the geocode argument of the content, tag and paging commands.
     */
    public String geocode;
    public String topInfo;
    /**
     * Content command; null or ":" lets the section's iCMD transfer info take over, and loadTag
     * rewrites it so that later loadMore pages keep using the chosen tag.
     */
    public String command;
    /**
     * Id of the event whose entries fill the kMenu header; 0 when the argument is missing, and
     * overwritten by the kMenuChannel or kMenu transfer info, or the tab's kMenu, during
     * refreshView.
     */
    public Long categoryId;

    private MapTopView mapTopView;
    private AutoplayView autoplay;
    private Form60View form60View;
    private ChannelDescriptionView channelDescriptionView;
    /**
     * Created by configTopPanel only when there is a cover or topInfo; redrawn on configuration
     * changes.
     */
    private TopViewPager topViewPager;
    private View optionMenuBtn;
    private View errorLayout;
    private View errorBtn;
    private FootView footView;
    /**
     * Either a CategoryView or a class loaded by name for custom styles; redrawn on configuration
     * changes.
     */
    private KMenuView kMenuView;
    private RecyclerView listView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Letter bar for jumping in grid lists; each setIndexSlideBar call removes the previous bar
     * from the container before adding a new one.
     */
    private IndexSliderBar indexBar;

    /**
     * Set by configGridLayoutManager or configFlowLayoutManager; setLayoutColumn does nothing
     * while it is still null.
     */
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Created in onCreateView, before the first refreshView; header views reach the list through
     * its public object fields, such as topObject or kMenuObject.
     */
    private MainListAdapter listAdapter;
    private AdsProxy adsProxy;
    /**
     * Stream player driven only by ZorroEvent bus posts through playzorrolive.
     */
    private IjkVideoView mVideoView;

    private TimelineBottomBarHelper bottomBarHelper;

    private SearchView searchView;

    /**
     * Built once on the first grid setup and reused, so later setIndexSlideBar calls do not stack
     * further decorations.
     */
    private StickyRecyclerHeadersDecoration headersDecor;
    //列数
    int column = 1;
    //屏幕切换时候是否需要修这改变
    int orientWeight = 0;
    /**
     * -1 until the section's "Style" transfer info holds a whole number, which is then handed to
     * the adapter.
     */
    int style = -1;
    /**
     * Multiplier for the extra landscape columns: with offsetWeight 2 and no single-line mode,
     * landscape adds 2 spans. onCreate reads it, so the setter must run before onCreate for the
     * first layout.
     */
    int offsetWeight = 1;
    /**
     * Copied from the last ZorroEvent; onDestroy checks it to decide whether to unregister the
     * adapter's holder.
     */
    int flag = 0;
    /**
     * Pixel width of one tile: the screen width divided by the span count, e.g. 1080 / (2 + 1) =
     * 360, or the full width for grid sections.
     */
    int tileWidth;
    /**
     * Guard that stops the scroll listeners from starting a second loadMore while one is pending;
     * every callback branch of loadMore and loadTag sets it back to false.
     */
    private boolean isLoadMore = false;
    /**
     * Set by whenEntryChanged, read in onResume, and cleared at the end of each refreshView call
     * that reaches the section fetch.
     */
    private boolean needRefresh = false;
    /**
     * Package name from the application metadata; used as the prefix of the class name for kMenu
     * styles above 100.
     */
    private String customizeStylePackage;
    /**
     * When true, landscape adds no extra columns; a "timeline" section forces it on.
     */
    private boolean mSingleLine = false;
    /**
     * Builds a fragment whose arguments carry the section id, plus top info and category only when
     * given; sectionId must be non-null because putLong unboxes it, and the Integer categoryId is
     * widened to a long.
     */
    public static SectionFragment getInstance(Long sectionId, String topInfo, Integer categoryId) {
        SectionFragment f = new SectionFragment();
        Bundle args = new Bundle();
        args.putLong("SECTION_EVENT_ID", sectionId);
        if (topInfo != null) {
            args.putString("TOP_INFO", topInfo);
        }
        if (categoryId != null) {
            args.putLong("CATEGORY_EVENT_ID", categoryId);
        }
        f.setArguments(args);
        return f;
    }

    /**
     * Keeps the tab Event in a field and its ID in the arguments. If the system recreates the
     * fragment, only the arguments survive, so tabEvent is null and refreshView refetches the tab
     * through loadTab.
     */
    public static SectionFragment getInstance(Long sectionId, Event tabEvent) {
        SectionFragment f = new SectionFragment();
        f.tabEvent = tabEvent;
        Bundle args = new Bundle();
        args.putLong("SECTION_EVENT_ID", sectionId);
        if (tabEvent != null) {
            args.putLong("TAB_EVENT_ID", tabEvent.ID);
        }
        f.setArguments(args);
        return f;
    }

    /**
     * Same as the tab variant but also stores a starting command, which configContent sends
     * instead of the section's iCMD unless it is ":".
     */
    public static SectionFragment getInstance(Long sectionId, String command, Event tabEvent) {
        SectionFragment f = new SectionFragment();
        f.tabEvent = tabEvent;
        Bundle args = new Bundle();
        args.putLong("SECTION_EVENT_ID", sectionId);
        if (command != null) {
            args.putString("COMMAND", command);
        }
        if (tabEvent != null) {
            args.putLong("TAB_EVENT_ID", tabEvent.ID);
        }
        f.setArguments(args);
        return f;
    }

    /**
     * Variant with a geocode and a command and no tab, so tabId reads as 0 and refreshView goes
     * straight to the section fetch.
     */
    public static SectionFragment getInstance(Long sectionId, String geocode, String command) {
        SectionFragment f = new SectionFragment();
        Bundle args = new Bundle();
        args.putLong("SECTION_EVENT_ID", sectionId);
        if (geocode != null) {
            args.putString("GEOCODE", geocode);
        }
        if (command != null) {
            args.putString("COMMAND", command);
        }
        f.setArguments(args);
        return f;
    }

    /**
     * Returns null until the first successful section fetch in refreshView.
     */
    @Override
    public Event getCurrentEvent() {
        return sectionEvent;
    }

    /**
     * Takes effect in onCreate and onConfigurationChanged, the two places that compute
     * orientWeight.
     */
    public void setOffsetWeight(int offsetWeight) {
        this.offsetWeight = offsetWeight;
    }

    /**
     * Kept from onCreate so configMap can hand it to MapTopView when the map is first created.
     */
    private Bundle savedInstanceState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        customizeStylePackage = SystemUtil.getApplicationMetaData(getContext(), "customize_package");
        // Missing arguments fall back to Bundle defaults: 0 for the ids, null for the strings and
        // false for SINGLE_LINE.
        sectionId = getArguments().getLong("SECTION_EVENT_ID");
        tabId = getArguments().getLong("TAB_EVENT_ID");
        topInfo = getArguments().getString("TOP_INFO");
        categoryId = getArguments().getLong("CATEGORY_EVENT_ID");
        geocode = getArguments().getString("GEOCODE");
        command = getArguments().getString("COMMAND");
        mSingleLine = getArguments().getBoolean("SINGLE_LINE");
        // In landscape, orientWeight becomes offsetWeight unless the fragment is single-line; for
        // example column 2 with offsetWeight 1 gives three spans.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                && !(sectionId == Event.EVENT_CHAT || sectionId == Event.EVENT_CHAT)) {
            orientWeight = mSingleLine ? 0 : 1 * offsetWeight;
        } else {
            orientWeight = 0;
        }
        this.savedInstanceState = savedInstanceState;
        // Registration lets the @Subscribe handlers below receive bus posts; onDestroy removes it.
        EventBus.getBus().register(this);
    }

    @Override
    public void onDestroy() {
        // Unregistering first stops bus handlers from running against views that are being torn
        // down.
        EventBus.getBus().unregister(this);
        if (mapTopView != null) mapTopView.onDestroy();
        // The proxy is set to null after destroy so that a later configAds would build a new one.
        if (adsProxy != null) {
            adsProxy.destroy();
            adsProxy = null;
        }

        // The adapter's holder is unregistered only when the configured APP value passes the
        // endsWith check against "livezorro" and the last ZorroEvent set flag to 1.
        if ("livezorro".endsWith(AppConfiguration.get().APP)) {
            if (flag == 1) {
                listAdapter.getHolder().unregister();
            }
        }
        if (bottomBarHelper != null) {
            bottomBarHelper.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapTopView != null) mapTopView.onResume();
        if (autoplay != null) autoplay.onResume();
        // Changes that whenEntryChanged marked while the fragment was in the background are loaded
        // here, forcing a fresh fetch.
        if (needRefresh) refreshView(true);
        if (bottomBarHelper != null) {
            bottomBarHelper.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapTopView != null) mapTopView.onPause();
        if (bottomBarHelper != null) {
            bottomBarHelper.onPause();
        }
    }

    /**********重写对应的声明周期函数*******/
    @Override
    public void onLowMemory() {
        // The map view is only told about low memory when it exists, which is only for sections
        // with a location and radius.
        super.onLowMemory();
        if (mapTopView != null) mapTopView.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Lets the map view add its own state to the same bundle that onCreate later hands back
        // through savedInstanceState.
        super.onSaveInstanceState(outState);
        if (mapTopView != null) mapTopView.onSaveInstanceState(outState);
    }

    @Subscribe
    public void whenEntryChanged(EntryChangedEvent ev) {
        if (sectionEvent == null) return;
        if (ev.eventId.longValue() == sectionEvent.ID.longValue()) needRefresh = true;
        else if (sectionEvent.getId().longValue() == AppConfiguration.get().PROFILE_ID.longValue())
            needRefresh = true;
    }

    @Subscribe
    public void whenRoomUpdate(UpdateRoomEvent ev) {
        if (sectionEvent != null && sectionEvent.ID == Event.EVENT_CHAT) {
            refreshView(true);
        }
    }

    @Subscribe
    public void whenRoomDelete(DeleteRoomEvent ev) {
        if (sectionEvent != null && sectionEvent.ID == Event.EVENT_CHAT) {
            refreshView(true);
        }
    }

    @Subscribe
    public void whenNewRoom(NewRoomEvent ev) {
        if (ev.channelId == sectionId) {
            refreshView(true);
        }
    }

    @Subscribe
    public void whenRecommendChanged(ChangedRecommendEvent ev) {
        if (sectionEvent != null && sectionEvent.ID.longValue() == AppConfiguration.get().PROFILE_ID.longValue()) {
            refreshView(true);
        }
    }

    @Subscribe
    public void playzorrolive(ZorroEvent ev) {
        flag = ev.flag;
        // Any stream already playing is stopped and released before the new path is set.
        if (mVideoView.isPlaying()) {
            mVideoView.stopPlayback();
            mVideoView.release(true);
        }
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        mVideoView.setVideoPath(ev.url);
        // Returning true tells the player the error was handled.
        mVideoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                return true;
            }
        });
        // After each switch, an implicit "sendBroad" broadcast is sent carrying the stream URL
        // while playing, or the literal "name" when stopped; FLAG_INCLUDE_STOPPED_PACKAGES lets
        // apps in the stopped state receive it too.
        final Intent intent = new Intent();
        intent.setAction("sendBroad");
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        if (ev.isPlay) {
            mVideoView.setIjkPlayer();
            mVideoView.start();
            intent.putExtra("name", ev.url);
        } else {
            mVideoView.stopPlayback();
            mVideoView.release(true);
            intent.putExtra("name", "name");
        }
        getActivity().sendBroadcast(intent);
    }

    @Subscribe
    public void RefreshChatItem(RefreshChatItemListEvent ev) {
        refreshView(true);
    }

    @Subscribe
    public void whenChatChanged(ChatChangedEvent ev) {
        if (ev.type == 1) {
            if (listAdapter.list != null && listAdapter.list.size() > 0) {
                Iterator<Entry> it = listAdapter.list.iterator();
                while (it.hasNext()) {
                    Entry en = it.next();
                    if (en instanceof Chat) {
                        Chat chat = (Chat) en;
                        if (chat.ID.longValue() == ev.chat.ID.longValue()) {
                            // Removing through the iterator avoids the
                            // ConcurrentModificationException that a list remove inside the loop
                            // would throw.
                            it.remove();
                            listAdapter.notifyDataSetChanged();
                            return;
                        }
                    }
                }
            }
        } else if (ev.type == 2) {
            refreshView(true);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A "timeline" section stays at one column with no landscape extra, whatever the
        // orientation.
        if (sectionEvent != null && sectionEvent.hasTransferInfo("timeline")) {
            column = 1;
            orientWeight = 0;
            mSingleLine = true;
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientWeight = mSingleLine ? 0 : 1 * offsetWeight;
        } else {
            orientWeight = 0;
        }
        if (topViewPager != null) {
            topViewPager.redraw();
        }
        if (kMenuView != null) {
            kMenuView.redraw();
        }
        // Must follow the orientWeight update above, because setLayoutColumn reads it to build the
        // span count.
        setLayoutColumn();
        tileWidth = SystemUtil.getScreenWidth(getActivity()) / (column + orientWeight);
        listAdapter.setTileWidth(tileWidth);
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_section, container, false);
        mVideoView = (IjkVideoView) v.findViewById(R.id.zorro_videoView);
        optionMenuBtn = v.findViewById(R.id.option_menu_btn);
        // Opens the event menu for the loaded section; configLayoutManager shows the button only
        // when the current account owns the section.
        optionMenuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new EventMenuPopup(getActivity(), sectionEvent).popupMenu();
            }
        });
        // Lets the option button be dragged. DOWN and MOVE return false, so a short tap still
        // reaches the click listener; an UP more than 200 ms after DOWN returns true, so a long
        // drag is consumed instead of opening the menu.
        optionMenuBtn.setOnTouchListener(new View.OnTouchListener() {

            float mStartX;
            float mStartY;
            long mStartTime;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mStartX = event.getRawX();
                        mStartY = event.getRawY();
                        mStartTime = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_MOVE://获取相对移动的距离
                        // Each MOVE shifts the bounds by the raw distance since the previous
                        // event, then resets the start point, so only the new movement is applied;
                        // e.g. moving from x 100 to 130 adds 30 to left and right.
                        float left = v.getLeft() + ((int) (event.getRawX() - mStartX));
                        float top = v.getTop() + ((int) (event.getRawY() - mStartY));
                        float right = v.getRight() + ((int) (event.getRawX() - mStartX));
                        float bottom = v.getBottom() + ((int) (event.getRawY() - mStartY));
                        v.layout((int) left, (int) top, (int) right, (int) bottom);
                        mStartX = event.getRawX();
                        mStartY = event.getRawY();

                        break;
                    case MotionEvent.ACTION_UP:
                        if (System.currentTimeMillis() - mStartTime > 200) {
                            return true;
                        }
                        break;

                }

                return false;
            }
        });
        errorLayout = v.findViewById(R.id.error_layout);
        errorBtn = v.findViewById(R.id.error_btn);
        // Shown only by the "99" error branch of refreshView; it logs out locally and closes the
        // screen unless it is the main activity.
        errorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityHelper.logoutLocal(getActivity());
                if (!(getActivity() instanceof MainActivity)) getActivity().finish();
            }
        });
        listView = (RecyclerView) v.findViewById(R.id.list_view);
        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.refresh_pull_down_view);
        // Pull-to-refresh forces a fresh fetch of the section and its content.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshView(true);
            }
        });
        // The adapter must exist before onViewCreated triggers refreshView, whose callbacks all
        // write into it.
        listAdapter = new MainListAdapter(getActivity());
        listAdapter.setCustomizeStylePackage(customizeStylePackage);
        footView = new FootView(getContext());
        footView.getContentView();

        // The footer view becomes the adapter's last item and shows the loading, no-more and error
        // states set by loadMore and loadTag.
        listAdapter.footObject.contentView = footView.getContentView();
        // The contacts section hides the footer, and its grid scroll listener does not page.
        if (sectionId == Event.EVENT_CONTACT) {
            footView.getContentView().setVisibility(View.GONE);
        }
        // The helper gets the list and the web container; its lifecycle and activity results are
        // forwarded from this fragment.
        bottomBarHelper = new TimelineBottomBarHelper(getActivity(), v.findViewById(R.id.timeline_bottom_layout), listView,
                (AdvancedWebView) v.findViewById(R.id.web_container), new TimelineBottomBarHelper.OnBottomClickListener() {
        }
        );
        return v;
    }

    /**
     * Called from a network callback, so all view work is posted to the UI thread; sectionEvent
     * must already be set.
     */
    public void configLayoutManager() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bottomBarHelper.setEvent(sectionEvent);
                if (sectionEvent.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()) {
                    optionMenuBtn.setVisibility(View.VISIBLE);
                }
                // Picks a fixed grid or a staggered flow layout, then attaches it and the adapter
                // to the list.
                if (usesGrid()) {
                    configGridLayoutManager();
                } else {
                    configFlowLayoutManager();
                }
                listView.setLayoutManager(mLayoutManager);
                listView.setAdapter(listAdapter);
            }
        });
    }

    /** The grid is used for this one section, for teams and for Style 34. */
    private boolean usesGrid() {
        // Needs a loaded sectionEvent, because isTeam and the transfer info are read from it.
        return sectionId == Event.EVENT_CONTACT || sectionEvent.isTeam() || (sectionEvent.hasTransferInfo("Style") && "34".equals(sectionEvent.getTransferInfo("Style")));
    }

    /**
     * The span count is column + orientWeight; paging starts when the last visible position
     * reaches the final item while scrolling down, e.g. 40 items and last visible 39 gives 39 >=
     * 39.
     */
    public void configGridLayoutManager() {
        final GridLayoutManager gridlayoutManager = new GridLayoutManager(getContext(), column + orientWeight);
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Contact and team sections show their whole list at once, so scrolling here never
                // pages.
                if (sectionEvent.ID == Event.EVENT_CONTACT || sectionEvent.isTeam()) return;
                int lastVisibleItem = gridlayoutManager.findLastVisibleItemPosition();
                int totalItemCount = mLayoutManager.getItemCount();
                if (lastVisibleItem >= totalItemCount - 1 && dy > 0) {
                    if (!isLoadMore) {
                        loadMore();
                    }
                }
            }
        });
        // Only grid sections get the sticky headers and letter bar.
        setIndexSlideBar();
        mLayoutManager = gridlayoutManager;
    }

    /**
     * A staggered layout reports one last position per span, so the largest is used, and paging
     * starts two items early, e.g. spans at {37, 38, 36} of 40 items give 38 >= 38.
     */
    public void configFlowLayoutManager() {
        final StaggeredGridLayoutManager gridlayoutManager = new StaggeredGridLayoutManager(column + orientWeight, StaggeredGridLayoutManager.VERTICAL);
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Paging waits for the section to load, since loadMore reads its iCMD.
                if (sectionEvent != null) {
                    int[] into = new int[gridlayoutManager.getSpanCount()];
                    gridlayoutManager.findLastVisibleItemPositions(into);
                    int lastVisibleItem = findMax(into);
                    int totalItemCount = mLayoutManager.getItemCount();
                    if (lastVisibleItem >= totalItemCount - 2 && dy > 0) {
                        if (!isLoadMore) {
                            loadMore();
                        }
                    }
                }
            }

            // Takes the largest of the per-span last positions; the array has one slot per span,
            // so it is never empty for a layout with at least one span.
            private int findMax(int[] lastPositions) {
                int max = lastPositions[0];
                for (int value : lastPositions) {
                    if (value > max) {
                        max = value;
                    }
                }
                return max;
            }
        });
        mLayoutManager = gridlayoutManager;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        refreshView(true);
    }

    /**
     * Contact and team grids keep the base column count and drop the landscape extra; other
     * layouts use column + orientWeight, e.g. 2 + 1 = 3 spans. Nothing happens until a layout
     * manager exists.
     */
    private void setLayoutColumn() {
        int clm = (sectionEvent != null && (sectionEvent.ID == Event.EVENT_CONTACT || sectionEvent.isTeam()))
                ? column : column + orientWeight;
        if(getActivity()!=null && mLayoutManager !=null)
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mLayoutManager instanceof GridLayoutManager) {
                    ((GridLayoutManager) mLayoutManager).setSpanCount(clm);
                } else if (mLayoutManager instanceof StaggeredGridLayoutManager) {
                    ((StaggeredGridLayoutManager) mLayoutManager).setSpanCount(clm);
                }
            }
        });
    }

    /**
     * Adds the sticky header decoration once and invalidates its headers on every adapter change
     * so they match the new data. The letter bar is rebuilt on every call, which requires
     * refreshLayout's parent to be a RelativeLayout.
     */
    private void setIndexSlideBar() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (headersDecor == null) {
                    headersDecor = new StickyRecyclerHeadersDecoration(listAdapter.getStickyHeaderAdapter());
                    listView.addItemDecoration(headersDecor);
                    listAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                        @Override
                        public void onChanged() {
                            headersDecor.invalidateHeaders();
                        }
                    });
                }
                RelativeLayout container = (RelativeLayout) refreshLayout.getParent();
                if (indexBar != null) container.removeView(indexBar);
                indexBar = new IndexSliderBar(getActivity());
                // RelativeLayout.LayoutParams takes pixels, so the bar is 50 px wide, pinned to
                // the right edge and centred vertically.
                RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(50, ViewGroup.LayoutParams.WRAP_CONTENT);
                layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layout.addRule(RelativeLayout.CENTER_VERTICAL);
                container.addView(indexBar, layout);
                indexBar.setOnTouchLetterChangeListenner(new IndexSliderBar.OnTouchLetterChangeListenner() {
                    @Override
                    public void onTouchLetterChange(boolean isTouched, String s) {
                        // On touch, scans the adapter in order for the first Like whose t_Spell,
                        // upper-cased, starts with the touched letter, and scrolls there; other
                        // entry types are skipped, and no match leaves the list where it is.
                        if (isTouched) {
                            for (int i = 0; i < listAdapter.getItemCount(); i++) {
                                if (listAdapter.getItem(i) instanceof Like) {
                                    Like like = (Like) listAdapter.getItem(i);
                                    if (like.t_Spell.toUpperCase().startsWith(s)) {
                                        listView.scrollToPosition(i);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Fetches the tab event, then re-enters refreshView. On failure tabId becomes 0, which stops
     * refreshView from calling loadTab again and so prevents a loop.
     */
    private void loadTab(final boolean force) {
        EventProxy.getInstance().getEvent(tabId, new EventCallback() {

            @Override
            public void callback(Event event) {
                if (ret == 1 && event != null) {
                    tabEvent = event;
                    tabId = event.ID;
                } else {
                    tabId = 0L;
                }
                refreshView(force);
            }

        });
    }

    /**
     * Shows the spinner and scrolls to the top before the forced reload, so the user sees the
     * refresh start.
     */
    public void scrollTopRefresh() {
        refreshLayout.setRefreshing(true);
        listView.smoothScrollToPosition(0);
        refreshView(true);
    }

    public void refreshView(final boolean force) {
        // The tab must be loaded before the section, because topInfo, kMenu and kMenuTitle fall
        // back to the tab's values. needRefresh is left set on this path until the re-entered call
        // clears it.
        if (tabId != null && tabId > 0 && tabEvent == null) {
            loadTab(force);
            return;
        }
        // The code treats ret 1 with a non-null event as success; while the fragment is still
        // attached, the section then drives every header and the content load below.
        EventProxy.getInstance().getEvent(sectionId, force, new EventCallback() {
            @Override
            public void callback(final Event event) {
                if (ret == 1 && event != null && getActivity() != null) {
                    sectionEvent = event;
                    listAdapter.setMainEvent(sectionEvent);
                    // A "timeline" section is forced to one column with no landscape extra.
                    if (sectionEvent.hasTransferInfo("timeline")) {
                        column = 1;
                        orientWeight = 0;
                        mSingleLine = true;
                    } else {
                        String column_no = sectionEvent.getTransferInfo("Column");
                        // A numeric "Column" value sets the base column count, otherwise it is 1;
                        // screens of 6.8 inches or more add one, so "2" on a 7-inch screen gives
                        // 3.
                        if (!TextUtils.isEmpty(column_no) && Util.isInteger(column_no))
                            column = Integer.parseInt(column_no);
                        else column = 1;
                        //大屏幕多加一列
                        column += SystemUtil.getScreenInch(getActivity())>=6.8?1:0;
                    }
                    configLayoutManager();
                    // The style only changes when the transfer info holds a whole number;
                    // otherwise the previous value stays in the adapter.
                    String style_no = sectionEvent.getTransferInfo("Style");
                    if (!TextUtils.isEmpty(style_no) && Util.isInteger(style_no)) {
                        style = Integer.parseInt(style_no);
                        listAdapter.setStyle(style);
                    }
                    setLayoutColumn();

                    // Grid sections give each tile the full screen width; others divide it by the
                    // spans, e.g. 1080 / (2 + 0) = 540 in portrait with two columns.
                    if (usesGrid()) {
                        tileWidth = SystemUtil.getScreenWidth(getActivity());
                        listAdapter.setTileWidth(tileWidth);
                    } else {
                        tileWidth = SystemUtil.getScreenWidth(getActivity()) / (column + orientWeight);
                        listAdapter.setTileWidth(tileWidth);
                    }

                    // Host activities that track the section are told it has loaded.
                    if (getActivity() != null) {
                        if (getActivity() instanceof ContentListActivity) {
                            ((ContentListActivity) getActivity()).eventLoaded(event);
                        } else if (getActivity() instanceof VerifyCenterActivity) {
                            ((VerifyCenterActivity) getActivity()).eventLoaded(event);
                        }
                    }


                    // Sections with search-related transfer info, and the contacts section, get a
                    // search header.
                    if (event.hasTransferInfo("itext") || event.hasTransferInfo("pickTag") || event.hasTransferInfo("pickCity") || event.ID == Event.EVENT_CONTACT)
                        configSearch(event);
                    // Events whose StartUp is 60 get the form header, which onActivityResult later
                    // feeds with a photo or location.
                    if (event.StartUp == 60)
                        configForm60(event);
                    // Fetches a fresh profile; the inner event here is the profile, not the
                    // section. Ads show only if the profile was not created today, its topAds is
                    // not "0", and either the app-wide topAds is 1 or the profile's topAds is "1".
                    UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, true, new EventCallback() {

                        @Override
                        public void callback(final Event event) {
                            if (getActivity() != null && event != null) {
                                getActivity().runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (!DateUtil.isCreatToday(event.CreateTime)) {
                                            String topAdsInTransferinfo = event.getTransferInfo("topAds");
                                            if (!"0".equals(topAdsInTransferinfo)) {
                                                if (AppConfiguration.get().topAds == 1 || "1".equals(topAdsInTransferinfo))
                                                    configAds(event);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    });

                    // An autoplay header is added when the section has iPlay or nagList transfer
                    // info.
                    if (event.hasTransferInfo("iPlay") || event.hasTransferInfo("nagList"))
                        configAutoplay(event);

                    // A valid location with a positive radius shows a map header; otherwise
                    // topInfo is reset to the section's Address, or the tab's when that is empty,
                    // and every section but contacts gets a top panel.
                    if (Util.validateLocation(event.getLat(), event.getLng()) && event.Radius != null && event.Radius > 0)
                        configMap(event);
                    else {
                        topInfo = sectionEvent.Address;

                        if (TextUtils.isEmpty(topInfo) && tabEvent != null) {
                            topInfo = tabEvent.Address;
                        }
                        if (event.ID != Event.EVENT_CONTACT) configTopPanel(event, force);
                    }

                    // The description bar is skipped for empty descriptions and for ones starting
                    // with "system message" in any letter case.
                    if (!TextUtils.isEmpty(event.Description) && !event.Description.toLowerCase().startsWith("system message"))
                        configDescriptionBar(event);
                    // kMenuChannel is preferred over kMenu, and only a numeric value replaces
                    // categoryId, so an id from the arguments survives when the section has
                    // neither.
                    String category = null;
                    if (event.hasTransferInfo("kMenuChannel")) {
                        category = sectionEvent.getTransferInfo("kMenuChannel");
                    } else {
                        category = sectionEvent.getTransferInfo("kMenu");
                    }
                    if (category != null && Util.isLong(category)) {
                        categoryId = Long.parseLong(category);
                    }
                    // When there is still no category, the tab's kMenu is tried; categoryId is
                    // first set to null, so a non-numeric tab value leaves no category at all.
                    if ((categoryId == null || categoryId == 0) && tabEvent != null) {
                        category = tabEvent.getTransferInfo("kMenu");
                        categoryId = null;
                        if (category != null && Util.isLong(category)) {
                            categoryId = Long.parseLong(category);
                        }
                    }
                    // A numeric lMenu adds linked entries to the list, except inside
                    // ContentListActivity.
                    String lMenu = sectionEvent.getTransferInfo("lMenu");
                    if (!TextUtils.isEmpty(lMenu) && Util.isLong(lMenu) && !(getActivity() instanceof ContentListActivity))
                        configLMenu(lMenu, force);
                    // Team sections in the timeline screen collect their chat, bot and stream
                    // channel ids; a missing or non-numeric value throws from parseLong and is
                    // skipped, so the array holds zero to three ids.
                    if (sectionEvent.StartUp == Event.STARTUP_TEAM
                            && getActivity() instanceof EventTimelineActivity) {
                        List<Long> ids = new ArrayList<>();
                        try {
                            ids.add(Long.parseLong(sectionEvent.getTransferInfo("TeamChatId")));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            ids.add(Long.parseLong(sectionEvent.getTransferInfo("TeamBotId")));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            ids.add(Long.parseLong(sectionEvent.getTransferInfo("TeamStreamId")));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        configTeamChannel(ids.toArray(new Long[ids.size()]));
                    }
                    // The title follows the same kMenuChannel-before-kMenu rule as the category,
                    // with the tab's kMenuTitle as a fallback.
                    String kMenuTitle = null;
                    if (event.hasTransferInfo("kMenuChannel")) {
                        kMenuTitle = sectionEvent.getTransferInfo("kMenuChannelTitle");
                    } else {
                        kMenuTitle = sectionEvent.getTransferInfo("kMenuTitle");
                    }
                    if (TextUtils.isEmpty(kMenuTitle) && tabEvent != null) {
                        kMenuTitle = tabEvent.getTransferInfo("kMenuTitle");
                    }
                    // The kMenu header needs a positive category, a kMenuChannelMenuStyle other
                    // than "4", and a host other than ContentListActivity.
                    if (categoryId != null && categoryId > 0 && !"4".equals(sectionEvent.getTransferInfo("kMenuChannelMenuStyle")) && !(getActivity() instanceof ContentListActivity)) {
                        configKMenu(event, kMenuTitle, force);
                    }
                    // The main content load runs last, after every header field has been assigned
                    // on the adapter.
                    configContent(event, force);
                } else if ("99".equals(error)) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                errorLayout.setVisibility(View.VISIBLE);
                                refreshLayout.setVisibility(View.GONE);
                            }
                        });
                    }
                } else {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshLayout.setRefreshing(false);
                            }
                        });
                    }
                }
            }
        });
        // Cleared as soon as the request is sent, not when it finishes, so a change marked while
        // the fetch is in flight still triggers the next onResume reload.
        needRefresh = false;
    }

    /**
     * Builds a new autoplay header on each call; its button starts AutoPlayActivity with the ids
     * of the entries currently in the adapter.
     */
    private void configAutoplay(final Event event) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                autoplay = new AutoplayView(getActivity());
                autoplay.getContentView();
                autoplay.getAutoplayButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        AutoPlayActivity.goPlay(getActivity(), getChatDataIds());
                    }
                });
                listAdapter.autoplayobject = new MainListAdapter.AutoplayObject();
                listAdapter.autoplayobject.contentView = autoplay.getContentView();
                autoplay.setData(event);
            }
        });
    }

    /**
     * The form view is created once and reused, so onActivityResult keeps updating the same
     * instance; only its event is replaced on later loads.
     */
    private void configForm60(final Event event) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (form60View == null) {
                    form60View = new Form60View(getActivity());
                    form60View.getContentView();

                    listAdapter.form60Object = new MainListAdapter.Form60Object();
                    listAdapter.form60Object.contentView = form60View.getContentView();
                }
                form60View.setEvent(event);
            }
        });
    }

    /**
     * A new ads slot is built on each call, but the proxy is reused; the container is inflated
     * against the list without attaching, so the adapter decides where it goes.
     */
    private void configAds(final Event event) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listAdapter.adsObject = new MainListAdapter.AdsObject();
                LinearLayout adsContainer = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.ads_tile_layout, listView, false);
                if (adsProxy == null) adsProxy = new AdsProxy();

                listAdapter.adsObject.contentView = adsContainer;
                adsProxy.insertAds(getActivity(), adsContainer, 2);
            }
        });
    }

    /**
     * The search header hands search and speech requests to SearchActivity, along with the current
     * displayable entries; the contacts section searches under the chat section's id.
     */
    private void configSearch(final Event event) {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                searchView = new SearchView(getActivity());
                searchView.getContentView();
                listAdapter.searchObject = new MainListAdapter.SearchObject();
                listAdapter.searchObject.contentView = searchView.getContentView();
                searchView.config(event, new SearchView.Callback() {
                    @Override
                    public void clickCallback(boolean forSpeech) {
                        List<Entry> entries = new ArrayList<>();
                        for (Entry en : listAdapter.list) {
                            // Only model entries are passed on; events tagged t_lmenu are left out
                            // because they are menu tiles, not content.
                            if (en instanceof Event || en instanceof Chat || en instanceof Photo || en instanceof Comment || en instanceof Like || en instanceof Quiz || en instanceof Geo) {
                                if (en instanceof Event && ((Event) en).hasTransferInfo("t_lmenu")) continue;
                                entries.add(en);
                            }
                        }
                        Long eid = sectionId == Event.EVENT_CONTACT ? Event.EVENT_CHAT : sectionId;
                        if (forSpeech) {
                            SearchActivity.speech(getActivity(), getResources().getString(R.string.search), eid, entries);
                        } else {
                            SearchActivity.search(getActivity(), getResources().getString(R.string.search), eid, entries);
                        }

                    }

                    @Override
                    public void textCallback(String message) {
                        // Typed text replaces the list with a tag query through loadTag.
                        loadTag(message);
                    }

                    @Override
                    public void changedCallback(String message) {
                        // Text changes filter the adapter's current data locally, with no request.
                        listAdapter.setTextFilter(message);
                    }
                });
            }
        });
    }

    /**
     * Skipped when the fragment is detached; a new description header replaces any earlier one on
     * each load.
     */
    private void configDescriptionBar(final Event event) {
        if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                channelDescriptionView = new ChannelDescriptionView(getActivity());
                listAdapter.descriptionObject = new MainListAdapter.DescriptionObject();
                listAdapter.descriptionObject.contentView = channelDescriptionView.getContentView();
                channelDescriptionView.setData(event.Description);
            }
        });
    }

    /**
     * Builds the top panel when there is a visible cover or a topInfo link, starting it empty,
     * then fills it from the link type or, with no link, from the cover alone. Links whose id part
     * is not numeric leave the panel empty.
     */
    private void configTopPanel(final Event event, final boolean force) {
        if ((!TextUtils.isEmpty(event.CoverUrl) && !event.hasTransferInfo("hideCover")) || !TextUtils.isEmpty(topInfo)) {
            topViewPager = new TopViewPager(getActivity(), Math.min(SystemUtil.getScreenWidth(getActivity()), SystemUtil.getScreenWidth(getActivity())));
            topViewPager.getContentView();
            listAdapter.topObject = new MainListAdapter.TopObject();
            listAdapter.topObject.contentView = topViewPager.getContentView();

        }
        if ((!TextUtils.isEmpty(event.CoverUrl) && !event.hasTransferInfo("hideCover")) || !TextUtils.isEmpty(topInfo)) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    topViewPager.setData(new ArrayList<Entry>());
                }
            });
        }
        if (!TextUtils.isEmpty(topInfo)) {
            if (topInfo.startsWith("event://")) {
                final String num = topInfo.substring(topInfo.lastIndexOf("/") + 1);
                if (Util.isLong(num)) {
                    EventProxy.getInstance().getEvent(Long.parseLong(num), force, new EventCallback() {

                        @Override
                        public void callback(final Event coverEvent) {
                            if (ret == 1 && coverEvent != null) {

                                // Events marked latest or autoPlay show their own entries in the
                                // panel; when that list is empty the cover event is shown instead,
                                // taking the section's cover if the section's FromID is 0.
                                if (coverEvent.hasTransferInfo("latest") || coverEvent.hasTransferInfo("autoPlay")) {
                                    EventProxy.getInstance().command(Long.parseLong(num), ":", null, null, force, new CommandCallback() {
                                        @Override
                                        public void callback() {
                                            if (getActivity() != null) {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        List<Entry> entries = new ArrayList<>();
                                                        entries.addAll(getAll());
                                                        if (entries.size() == 0) {
                                                            if (event.FromID == 0)
                                                                coverEvent.CoverUrl = event.CoverUrl;
                                                            entries.add(coverEvent);
                                                        }
                                                        topViewPager.setData(entries);
                                                        listAdapter.notifyDataSetChanged();
                                                    }
                                                });
                                            }
                                        }
                                    });
                                } else if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            List<Entry> entries = new ArrayList<>();
                                            if (event.FromID == 0) {
                                            }
                                            entries.add(coverEvent);
                                            topViewPager.setData(entries);
                                            listAdapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            } else if (!TextUtils.isEmpty(event.CoverUrl) && !event.hasTransferInfo("hideCover")) {
                                Event tempEvent = new Event();
                                tempEvent.CoverUrl = event.CoverUrl;
                                final List<Entry> entries = new ArrayList<>();
                                entries.add(tempEvent);
                                getActivity().runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        topViewPager.setData(entries);
                                        listAdapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        }
                    });
                }
            } else if (topInfo.startsWith("chat://")) {
                final String num = topInfo.substring(topInfo.lastIndexOf("/") + 1);
                if (Util.isLong(num)) {
                    ChatProxy.getInstance().getChat(Long.parseLong(num), new ChatCallback() {
                        @Override
                        public void callback(final Chat chat, List<Comment> comments) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The chat is shown only on success with a non-null chat;
                                    // otherwise the panel stays empty.
                                    if (ret == 1) {
                                        if (chat != null) {
                                            List<Entry> entries = new ArrayList<>();
                                            entries.add(chat);
                                            topViewPager.setData(entries);
                                            listAdapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                            });

                        }
                    });
                }
            } else if (topInfo.startsWith("room://")) {
                final String num = topInfo.substring(topInfo.lastIndexOf("/") + 1);
                if (Util.isLong(num)) {
                    final Long tarId = Long.parseLong(num);
                    // Lists the chat section's rooms and picks the one whose FromID equals the
                    // linked id; a room without audio gets the section's cover as its AudioUrl,
                    // and with no match the section event itself is shown.
                    EventProxy.getInstance().command(Event.EVENT_CHAT, ":", null, null, new CommandCallback() {
                        @Override
                        public void callback() {
                            if (ret == 1) {
                                Like room = null;
                                for (Like like : likes) {
                                    if (like.FromID.equals(tarId)) {
                                        room = like;
                                        break;
                                    }
                                }
                                final List<Entry> entries = new ArrayList<>();
                                if (room != null) {
                                    if (TextUtils.isEmpty(room.AudioUrl))
                                        room.AudioUrl = event.CoverUrl;
                                    entries.add(room);
                                } else entries.add(event);
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            topViewPager.setData(entries);
                                            listAdapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            }
        } else if (!TextUtils.isEmpty(event.CoverUrl) && !event.hasTransferInfo("hideCover")) {
            // Without a link, a blank Event carrying only the section's cover fills the panel.
            Event tempEvent = new Event();
            tempEvent.CoverUrl = event.CoverUrl;
            final List<Entry> entries = new ArrayList<>();
            entries.add(tempEvent);
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    topViewPager.setData(entries);
                    listAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * The map is created once, with the saved state, at a third of the screen height, e.g. 1920 /
     * 3 = 640 px; later loads only reset its height and data.
     */
    private void configMap(final Event event) {
        if (mapTopView == null)
            mapTopView = new MapTopView(getActivity(), SystemUtil.getScreenHeight(getActivity()) / 3, savedInstanceState);
        mapTopView.setHeight(SystemUtil.getScreenHeight(getActivity()) / 3);
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mapTopView.setData(event);
                mapTopView.getContentView();
                listAdapter.mapObject = new MainListAdapter.MapObject();
                listAdapter.mapObject.contentView = mapTopView.getContentView();
            }
        });

    }

    /**
     * A non-numeric kMenuStyle or kMenuChannelStyle makes parseInt throw. Styles above 100 load a
     * class by name, e.g. 101 gives customizeStylePackage + ".kmenu.CustomizeKMenu101"; others use
     * CategoryView. The menu is then filled with the category's entries.
     */
    private void configKMenu(final Event event, final String title, final boolean force) {
        int kMenuStyle = 0;
        if (event.hasTransferInfo("kMenuStyle")) {
            kMenuStyle = Integer.parseInt(event.getTransferInfo("kMenuStyle"));
        } else if (event.hasTransferInfo("kMenuChannelStyle")) {
            kMenuStyle = Integer.parseInt(event.getTransferInfo("kMenuChannelStyle"));
        }
        if (kMenuStyle > 100) {
            kMenuView = CustomizeFactory.createKMenu(getActivity(), customizeStylePackage + ".kmenu.CustomizeKMenu" + kMenuStyle);
        } else {
            kMenuView = new CategoryView(getActivity());
        }
        kMenuView.setStyle(kMenuStyle);
        kMenuView.getContentView();
        kMenuView.setTitle(title);
        listAdapter.kMenuObject = new MainListAdapter.KMenuObject();
        listAdapter.kMenuObject.contentView = kMenuView.getContentView();
        EventProxy.getInstance().command(categoryId, ":", null, null, force, new CommandCallback() {
            @Override
            public void callback() {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            kMenuView.setData(getAll());
                            listAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }

    /**
     * Fetches every id and stores each result at its own index, so the order follows the ids
     * whatever order the callbacks arrive in. Only the callback that brings the count to the
     * number of ids builds the list, and an empty array sends no requests and inserts nothing.
     */
    private void configTeamChannel(final Long[] ids) {
        final Event[] array = new Event[ids.length];
        final AtomicInteger loadedCount = new AtomicInteger(0);
        for (int i = 0; i < ids.length; i++) {
            final int index = i;
            EventProxy.getInstance().getEvent(ids[i], new EventCallback() {
                @Override
                public void callback(Event event) {
                    loadedCount.set(loadedCount.get() + 1);
                    if (ret == 1 && event != null) {
                        array[index] = event;
                    }
                    if (loadedCount.get() == ids.length) {
                        if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                List<Entry> events = new ArrayList<>();
                                for (Event e : array) {
                                    // channels that failed to load stay empty
                                    if (e == null) continue;
                                    // Adds the t_lmenu tag, which configSearch uses to keep these
                                    // channel tiles out of search results.
                                    e.TransferInfo = e.TransferInfo + e.TransferInfo + " #t_lmenu";
                                    events.add(e);
                                }
                                listAdapter.insertData(events);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Only briefcase events are used; their iCMD, or ":" when empty, picks the entries that are
     * inserted as menu tiles.
     */
    private void configLMenu(String lMenu, final boolean force) {
        EventProxy.getInstance().getEvent(Long.parseLong(lMenu), force, new EventCallback() {
            @Override
            public void callback(Event communicateEvent) {
                if (ret == 1 && communicateEvent != null) {
                    if (communicateEvent.isBriefcase()) {
                        String icmd = communicateEvent.getTransferInfo("iCMD");
                        if (TextUtils.isEmpty(icmd)) icmd = ":";
                        EventProxy.getInstance().command(communicateEvent.ID, icmd, null, null, force, new CommandCallback() {
                            @Override
                            public void callback() {
                                if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        List<Entry> allEntries = getAll();
                                        // lmenustyle "2" packs the entries into rows of four, e.g.
                                        // 10 entries give rows of 4, 4 and 2; the cast means every
                                        // entry must be an Event in this mode, and the background
                                        // is left unchanged.
                                        if (sectionEvent.hasTransferInfo("lmenustyle")) {
                                            String lmenustyle = sectionEvent.getTransferInfo("lmenustyle");
                                            if ("2".equals(lmenustyle)) {
                                                List<Entry> tempList = new ArrayList<>();
                                                MainListAdapter.EventGroup group = null;
                                                for (Entry en : allEntries) {
                                                    if (group == null || group.events.size() >= 4) {
                                                        group = new MainListAdapter.EventGroup();
                                                        group.events = new ArrayList<Event>();
                                                        tempList.add(group);
                                                    }
                                                    group.events.add((Event) en);
                                                }
                                                listAdapter.insertData(tempList);
                                                return;
                                            }
                                        }
                                        // Otherwise each event is tagged t_lmenu and inserted, and
                                        // the list shows the placeholder background while the
                                        // adapter has no data.
                                        for (Entry en : allEntries) {
                                            if (en instanceof Event)
                                                ((Event) en).TransferInfo = ((Event) en).TransferInfo + "#t_lmenu";
                                        }
                                        listAdapter.insertData(allEntries);
                                        if (!listAdapter.hasData()) {
                                            listView.setBackgroundResource(R.mipmap.background);
                                        } else {
                                            listView.setBackgroundColor(getResources().getColor(R.color.back));
                                        }
                                    }
                                });
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Loads the main list. An explicit command wins unless it is null or ":", in which case the
     * section's iCMD is used, with ":" as the last fallback. Room and Style 34 sections pass null
     * instead of a count of 20.
     */
    private void configContent(final Event event, final boolean force) {
        String cmd = command;
        if (cmd == null||":".equals(cmd)) {
            if (event.hasTransferInfo("iCMD")) cmd = event.getTransferInfo("iCMD");
            else cmd = ":";
        }
        Integer integer = event.hasTransferInfo("room") || "34".equals(event.getTransferInfo("Style")) ? null : 20;
        EventProxy.getInstance().command(sectionId, cmd, geocode, null, null, integer, force, new CommandCallback() {
            @Override
            public void callback() {
                if (getActivity() != null)
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The code treats ret 1 as success; the spinner and background below
                            // are updated even on failure.
                            if (ret == 1 && getActivity() != null) {
                                List<Entry> entryList = getAll();
                                needRedirect(entryList);
                                // Contacts with at least one result are sorted by title, get a
                                // placeholder event with ID 0 tagged t_lmenu, and are shown at
                                // once.
                                if (event.ID == Event.EVENT_CONTACT && likes.size() > 0) {
                                    sortByTitle();
                                    Event newFriendEvent = new Event();
                                    newFriendEvent.ID = 0L;
                                    newFriendEvent.TransferInfo = "#t_lmenu";
                                    events.add(newFriendEvent);
                                    listAdapter.setData(entryList);
                                    refreshLayout.setRefreshing(false);
                                }
                                // Team sections are sorted by account name, and Style 34 sections
                                // by title, before the final data is set.
                                if (sectionEvent.isTeam() && events.size() > 0) {
                                    sortByAccountName();
                                }
                                if (sectionEvent.hasTransferInfo("Style") && "34".equals(sectionEvent.getTransferInfo("Style"))) {
                                    sortByTitle();
                                }
                                groupChat(chats);
                                // Only pairs where exactly one chat is stick-top are reordered, by
                                // larger SubType first; all other pairs compare equal, and
                                // Collections.sort is stable, so their order stays as it was.
                                Collections.sort(chats, new Comparator<Chat>() {
                                    @Override
                                    public int compare(Chat lhs, Chat rhs) {
                                        if ((lhs.SubType == Chat.SUBTYPE_STICK_TOP && rhs.SubType == Chat.SUBTYPE_STICK_TOP) || ((lhs.SubType != Chat.SUBTYPE_STICK_TOP && rhs.SubType != Chat.SUBTYPE_STICK_TOP))) {
                                            return 0;
                                        } else {
                                            return lhs.SubType > rhs.SubType ? -1 : 1;
                                        }
                                    }
                                });
                                // setData runs after the sorts and grouping so the adapter
                                // receives their result.
                                listAdapter.setData(getAll());
                            }

                            refreshLayout.setRefreshing(false);
                            if (!listAdapter.hasData()) {
                                listView.setBackgroundResource(R.mipmap.background);
                            } else {
                                listView.setBackgroundColor(getResources().getColor(R.color.back));
                            }
                        }
                    });
            }
        });
    }

    private void needRedirect(final List<Entry> entryList) {
        if (!sectionEvent.hasTransferInfo("nojump") && !sectionEvent.hasTransferInfo("lMenu") && entryList.size() == 0 && sectionEvent.hasTransferInfo("rtAct")) {
            String rtAct = sectionEvent.getTransferInfo("rtAct");
            if (rtAct != null && rtAct.startsWith("redirect://")) {
                ActivityHelper.executeActionCommand(getActivity(), sectionEvent, rtAct);
            }
        }
    }

    /**
     * With "card" set, only the first chat of each account stays in the list; later chats from the
     * same account are removed, and the ids of all of them are collected in the first chat's
     * relationItems. Example: A(5), B(6), A(7) leaves A and B, with A holding [5, 7] and B holding
     * [6].
     */
    public void groupChat(List<Chat> chats) {
        if (sectionEvent.hasTransferInfo("card")) {
            Map<Long, Chat> tempMap = new HashMap<>();
            for (Iterator<Chat> mainIt = chats.iterator(); mainIt.hasNext(); ) {
                Chat mainChat = mainIt.next();
                Chat tempChat = null;
                if (!tempMap.containsKey(mainChat.AccountID)) {
                    tempChat = mainChat;
                    tempMap.put(mainChat.AccountID, mainChat);
                } else {
                    tempChat = tempMap.get(mainChat.AccountID);
                    mainIt.remove();
                }
                if (tempChat.relationItems == null) {
                    tempChat.relationItems = new ArrayList<>();
                }
                tempChat.relationItems.add(mainChat.ID);
            }
            tempMap.clear();
        }
    }

    /**
     * Puts a leading colon on the tag, so "news" becomes ":news", ":news" stays as it is, and null
     * becomes ":". The result replaces the data rather than appending it, and is kept in command
     * for later pages.
     */
    public void loadTag(String tag) {
        if (tag != null) {
            if (tag.startsWith(":")) command = tag;
            else command = ":" + tag;
        } else command = ":";
        EventProxy.getInstance().command(sectionId, command, geocode, null, null, new CommandCallback() {
            @Override
            public void callback() {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ret == 1) {
                                List<Entry> l = getAll();
                                listAdapter.setData(l);
                                // An empty result shows the no-more footer; both branches release
                                // the load guard so paging can resume.
                                if (l.size() > 0) {
                                    footView.setLoading(FootView.STATE_NORMAL);
                                    isLoadMore = false;
                                } else {
                                    footView.setLoading(FootView.STATE_NOMORE);
                                    isLoadMore = false;
                                }
                            } else {
                                footView.setLoading(FootView.STATE_ERROR);
                                isLoadMore = false;
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Sets the guard before the request so the scroll listeners start no other page. The paging
     * position comes from the adapter's last item time and next page number, and results are
     * posted to the list's UI thread.
     */
    public void loadMore() {
        isLoadMore = true;
        footView.setLoading(FootView.STATE_LOADING);
        String cmd = command;
        if (cmd == null||":".equals(cmd)) {
            if (sectionEvent.hasTransferInfo("iCMD")) {
                cmd = sectionEvent.getTransferInfo("iCMD");
            } else {
                cmd = ":";
            }
        }
        EventProxy.getInstance().command(sectionId, cmd, geocode, listAdapter.getLastItemTime(),
                listAdapter.getNextDataPage(), new CommandCallback() {
                    @Override
                    public void callback() {
                        if (getActivity() != null) {
                            listView.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (ret == 1) {
                                        // Grouping runs on each new page too, so with "card" set
                                        // repeat accounts within the page are merged before
                                        // appending.
                                        groupChat(chats);
                                        List<Entry> l = getAll();
                                        if (l.size() > 0) {
                                            listAdapter.appendData(l);
                                            footView.setLoading(FootView.STATE_NORMAL);
                                            isLoadMore = false;
                                        } else {
                                            // An empty page shows the no-more footer but still
                                            // clears the guard, so a later scroll can ask again.
                                            footView.setLoading(FootView.STATE_NOMORE);
                                            isLoadMore = false;
                                        }
                                    } else {
                                        footView.setLoading(FootView.STATE_ERROR);
                                        isLoadMore = false;
                                    }
                                }
                            });
                        }
                    }
                });
    }

    @Override
    public long[] getChatDataIds() {
        if (listAdapter != null) {
            return listAdapter.getDataIds();
        }
        return null;
    }

    /**
     * Form results are handled only with RESULT_OK and an existing form view: request 46 passes
     * the first path in the "photos" array, and request 47 passes a location, with 0 for a missing
     * latitude or longitude. The bottom bar helper receives every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && form60View != null) {
            if (requestCode == 46) {
                String[] pathes = data.getStringArrayExtra("photos");
                if (pathes.length > 0) {
                    String path = pathes[0];
                    form60View.setPhotoPath(path);
                }
            } else if (requestCode == 47) {
                form60View.setLocation(data.getDoubleExtra("lat", 0), data.getDoubleExtra("lng", 0), data.getStringExtra("address"));
            }
        }
        if (bottomBarHelper != null) {
            bottomBarHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

}
