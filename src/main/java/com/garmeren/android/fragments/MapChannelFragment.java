/*
 * Shows an event's entries on a map and keeps a companion list in step with what the map shows.
 * loadData fetches the event, then runs a command with a "lat,lng,radius" geocode, turns each
 * Chat, Event and Photo result into a MapPoint, and stores the entry in entryMap under
 * "itemType_id" so that later map callbacks can find it again from a point. Map callbacks either
 * open an activity or post SetListDataEvent and SetFloatListVisibleEvent on the shared EventBus
 * for the list side to render. The fragment registers on the bus in onCreate and unregisters in
 * onDestroy, and it forwards lifecycle calls to the MapController whenever one was created. A
 * separate request builds a category menu from the event's "kMenu" transfer info.
 */
package com.garmeren.android.fragments;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.AutoPlayActivity;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.activities.SearchActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.common.map.MapController;
import com.garmeren.android.common.map.MapEventCallback;
import com.garmeren.android.common.map.MapPoint;
import com.garmeren.android.common.map.MapPopupViewHolder;
import com.garmeren.android.common.map.MapProxy;
import com.garmeren.android.events.LocationInitialEvent;
import com.garmeren.android.fragments.split.SetFloatListVisibleEvent;
import com.garmeren.android.fragments.split.SetListDataEvent;
import com.garmeren.android.httpproxy.EventProxy;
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
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.timeline.CategoryView;
import com.garmeren.android.view.timeline.FootView;
import com.garmeren.android.view.timeline.SearchView;
import com.garmeren.android.widget.SlideDrawerLayout;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

/**
 * State here is shared by the network callbacks and the map callbacks: loadData and
 * getDisCoverList fill entryMap and allList, and the tap, cluster and popup code read them.
 */
public class MapChannelFragment extends Fragment {
    private static final String TAG = "MapChannelFragment";
    private ViewGroup mapContainer;
    private MapController mMapController;
    private Long eventId;
    private Event event;
    private PopupViewHolder mHolder;
    private Double lat;
    private Double lng;
    private Double radius;
    private int style;
    private String command;
    private String search;
    /**
     * Lookup from map point back to entry, keyed as itemType + "_" + id; for example a Chat with
     * type 2 and id 42 is stored under "2_42". Every command response clears it before it is
     * refilled.
     */
    private Map<String, Entry> entryMap = new HashMap<>();
    /**
     * Set false when loadData starts and back to true at the end of the command callback;
     * camera-move callbacks load only while it is true, so moves during a pending load trigger no
     * extra request.
     */
    private boolean isLoadData = true;
    private boolean isSearchTextShow = false;
    private ImageView locationBtn;
    /**
     * Rebuilt from scratch on each onLocationChanged(list) call with the entries whose points are
     * currently visible.
     */
    private List<Entry> visibleEntries;
    /**
     * Full result of the last successful command; the list and search buttons filter it rather
     * than querying again.
     */
    private List<Entry> allList = new ArrayList<>();
    private LinearLayout searchContainer;
    private SearchView searchView;
    private CardView cardTopButtons;
    /**
     * Zero means no category has been read yet; loadKmenu fills it only once per instance.
     */
    long categoryId = 0;
    private CategoryView kMenuView;

    private int column = 1;
    private int tileWidth;
    private TextView tvList;
    private TextView tvMap;

    private int orientWeight = 0;
    private boolean isUserVisible = false;
    private SlideDrawerLayout mlayoutView;
    private FootView footView;
    /**
     * Passed to CategoryView.setCount when the category menu is built.
     */
    private int count = 2;
    private List<Entry> data;
    /**
     * Reused by getDisCoverList, which clears it and puts in the single discovered event before
     * posting it.
     */
    List<Entry> list = new ArrayList<>();
    /**
     * Allows one discovery fallback when the map shows nothing; onLocationChanged clears it and
     * the location button sets it again.
     */
    private boolean noPlace = true;
    private boolean isTabButtonsShow = true;
    int kMenuStyle = 0;

    /**
     * A null radius is stored as 1000. eventId, lat and lng are auto-unboxed into the bundle, so
     * passing null for any of them throws.
     */
    public static MapChannelFragment newInstance(Long eventId, Double lat, Double lng, Double radius, int style, String command, String search) {
        MapChannelFragment fragment = new MapChannelFragment();
        Bundle args = new Bundle();
        args.putLong("EVENT_ID", eventId);
        args.putDouble("LAT", lat);
        args.putDouble("LNG", lng);
        args.putDouble("RADIUS", radius != null ? radius : 1000);
        args.putInt("STYLE", style);
        args.putString("COMMAND", command);
        args.putString("SEARCH", search);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getLong and getDouble return 0 for a missing key, so every value read here has a defined
        // default.
        eventId = getArguments().getLong("EVENT_ID");
        lat = getArguments().getDouble("LAT");
        lng = getArguments().getDouble("LNG");
        radius = getArguments().getDouble("RADIUS");
        style = getArguments().getInt("STYLE");
        search = getArguments().getString("SEARCH");
        // An invalid argument location is replaced by the app-wide location from AppConfiguration.
        if (!Util.validateLocation(lat, lng)) {
            lat = AppConfiguration.get().lat;
            lng = AppConfiguration.get().lng;
        }

        // Uses ":" as the command when the argument bundle has no COMMAND key.
        if (getArguments().containsKey("COMMAND")) {
            command = getArguments().getString("COMMAND");
        } else {
            command = ":";
        }


        // newInstance replaces only a null radius, so an explicit 0 reaches here and becomes 1000.
        if (radius == 0) {
            radius = 1000D;
        }
        // search is dereferenced here, so the SEARCH argument must be non-null; matching the
        // search string resource turns on the search bar in configSearch.
        if (search.equals(getString(R.string.search))) {
            isSearchTextShow = true;
        }
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientWeight = 1;
        } else {
            orientWeight = 0;
        }
        // radius is already nonzero after the default above, so style alone decides; style 6 hides
        // the top tab buttons.
        if (style == 6 && radius != 0) {
            isTabButtonsShow = false;
        } else {
            isTabButtonsShow = true;
        }

        // Needed for whenLocationCurrectly to receive LocationInitialEvent; onDestroy undoes it.
        EventBus.getBus().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View contentView = inflater.inflate(R.layout.fragment_map_channel, container, false);
        locationBtn = (ImageView) contentView.findViewById(R.id.location_btn);
        mlayoutView = (SlideDrawerLayout) contentView.findViewById(R.id.slide_layout);
        searchContainer = (LinearLayout) contentView.findViewById(R.id.search_container);
        cardTopButtons = (CardView) contentView.findViewById(R.id.card_top_buttons);
        tvList = (TextView) contentView.findViewById(R.id.tv_list);
        tvMap = (TextView) contentView.findViewById(R.id.tv_map);
        footView = new FootView(getContext());
        // The content view is built here, but the result is not added anywhere in this method.
        footView.getContentView();
        // The list button is wired only when tab buttons are shown. It keeps entries of six model
        // types from allList and opens SearchActivity with them.
        if (isTabButtonsShow) {
            tvList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<Entry> entries = new ArrayList<>();
                    for (Entry entry : allList) {
                        if (entry instanceof Event || entry instanceof Chat || entry instanceof Photo || entry instanceof Comment || entry instanceof Like || entry instanceof Quiz)
                            entries.add(entry);
                    }
                    SearchActivity.search(getActivity(), getResources().getString(R.string.search), eventId, entries);
                }
            });
        }
        mapContainer = (ViewGroup) contentView.findViewById(R.id.map_container);
        // The controller may be null; all map setup below and the lifecycle forwarding further
        // down check for that.
        mMapController = MapProxy.generateController(getActivity());
        // The category menu request starts independently of map setup and adds its view whenever
        // the response arrives.
        loadKmenu();

        if (mMapController != null) {
            mMapController.setMapEventCallback(new MapEventCallback() {
                @Override
                public void callback(MapPoint mapPoint) {
                    // A single tapped point. Keys are built exactly as in loadData, so the lookup
                    // finds the entry stored for that point. event here is the fragment field set
                    // by loadData, so taps rely on a load having returned.
                    if (mapPoint.type == 2) {//card
                        Chat chat = (Chat) entryMap.get(mapPoint.type + "_" + mapPoint.id);
                        if (event.isStory()) {
                            AutoPlayActivity.goPlay(getContext(), new long[]{chat.ID});
                        } else {
                            if (chat.Type.intValue() == Chat.TYPE_JOB) {
                                ItemActivity.goActivity(getActivity(), chat.getFollowingId(), chat.getId());
                            } else {
                                ItemActivity.goActivity(getActivity(), chat.getFollowingId(), chat.getId());
                            }
                        }
                    } else if (mapPoint.type == 0) {//channel
                        // This local event shadows the field. User-profile events open the profile
                        // of the absolute AccountID, and other events open the event screen.
                        Event event = (Event) entryMap.get(mapPoint.type + "_" + mapPoint.id);
                        if (event.isUserProfile())
                            ActivityHelper.goProfile(getActivity(), Math.abs(event.AccountID));
                        else
                            ActivityHelper.goEvent(getActivity(), event);
                    } else if (mapPoint.type == 1) {//photo
                        Photo photo = (Photo) entryMap.get(mapPoint.type + "_" + mapPoint.id);
                        // Only a negative FromID leads anywhere: for example, FromID -57 fetches
                        // event 57 and opens it. Positive values do nothing.
                        if (photo.FromID < 0) {
                            EventProxy.getInstance().getEvent(Math.abs(photo.FromID), new EventCallback() {
                                @Override
                                public void callback(Event event) {
                                    if (ret == 1) {
                                        // Navigation is posted to the UI thread from the
                                        // EventCallback, and only when ret is 1.
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ActivityHelper.goEvent(getActivity(), event);
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    } else if (mapPoint.type == 3) {//geo
                        Geo geo = (Geo) entryMap.get(mapPoint.type + "_" + mapPoint.id);
                        // Same path as for photos: a negative FromID is turned positive, fetched
                        // and opened.
                        if (geo.FromID < 0) {
                            EventProxy.getInstance().getEvent(Math.abs(geo.FromID), new EventCallback() {
                                @Override
                                public void callback(Event event) {
                                    if (ret == 1) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ActivityHelper.goEvent(getActivity(), event);
                                            }
                                        });
                                    }
                                }
                            });

                        }
                    }
                }

                @Override
                public void callback(List<MapPoint> mapPoints) {

                    if (mapPoints != null && mapPoints.size() > 0) {
                        if (event.isStory()) {
                            long[] ids = new long[mapPoints.size()];
                            for (int i = 0; i < mapPoints.size(); i++) {
                                ids[i] = mapPoints.get(i).id;
                            }
                            AutoPlayActivity.goPlay(getContext(), ids);
                        } else {
                            // Style 6 never asks for the floating list to be shown.
                            if (style != 6) {
                                EventBus.getBus().post(new SetFloatListVisibleEvent(true));
                            }
                            List<Entry> entries = new ArrayList<>();
                            for (MapPoint mapPoint : mapPoints) {
                                if (mapPoint.type == 2) {
                                    Chat chat = (Chat) entryMap.get(mapPoint.type + "_" + mapPoint.id);
                                    entries.add(chat);
                                } else if (mapPoint.type == 0) {
                                    Event event = (Event) entryMap.get(mapPoint.type + "_" + mapPoint.id);
                                    entries.add(event);
                                } else if (mapPoint.type == 1) {
                                    Photo photo = (Photo) entryMap.get(mapPoint.type + "_" + mapPoint.id);
                                    entries.add(photo);
                                }
                            }
                            EventBus.getBus().post(new SetListDataEvent(eventId, entries));
                        }
                    }
                }

                @Override
                public void onLocationChanged(List<MapPoint> mapPoints) {
                    // Each camera settle rebuilds the visible entries and posts them as list data,
                    // including an empty list.
                    visibleEntries = new ArrayList<>();
                    for (MapPoint mapPoint : mapPoints) {
                        if (mapPoint.type == 2) {
                            Chat chat = (Chat) entryMap.get(mapPoint.type + "_" + mapPoint.id);
                            visibleEntries.add(chat);
                        } else if (mapPoint.type == 0) {
                            Event event = (Event) entryMap.get(mapPoint.type + "_" + mapPoint.id);
                            visibleEntries.add(event);
                        } else if (mapPoint.type == 1) {
                            Photo photo = (Photo) entryMap.get(mapPoint.type + "_" + mapPoint.id);
                            visibleEntries.add(photo);
                        }
                    }
                    EventBus.getBus().post(new SetListDataEvent(eventId, visibleEntries));
                    // nothing visible on the map: show a nearby place once instead
                    if (visibleEntries != null && visibleEntries.size() == 0 && noPlace) {
                        // Clearing noPlace afterwards limits the fallback to once until the
                        // location button sets it again.
                        getDisCoverList();
                        noPlace = false;
                    }
                }

                @Override
                public void onLocationChanged(double latitude, double longitude, double radius1) {
                    CLog.i(TAG, "location changed : " + latitude + " , " + longitude + " , " + radius1);
                    EventBus.getBus().post(new SetFloatListVisibleEvent(false));
                    if (isLoadData)
                        loadData(latitude, longitude, radius1, 0);
                }

                @Override
                public void onInitComplete() {
                    // The visibility hint can arrive before the map is ready, so the stored flag
                    // decides whether to resume now.
                    if (isUserVisible) {
                        mMapController.onResume();
                    }
                    View inflate = getActivity().getLayoutInflater().inflate(R.layout.point_info_popup, null);
                    // Only one popup holder is created; later init calls reuse it, although a new
                    // layout is still inflated each time.
                    if (mHolder == null) {
                        mHolder = new PopupViewHolder(inflate);
                    }
                    mMapController.setMarkPopupHolder(mHolder);
                    // Moves the camera to lat/lng, which refreshPoint or the location-initialised
                    // event may have changed before the map was ready.
                    mMapController.lookAt(lat, lng, radius);
                }
            });
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            // The map view fills the container and receives the saved state so the controller can
            // restore itself.
            mapContainer.addView(mMapController.getMapView(mapContainer.getContext(), savedInstanceState), layoutParams);
        }
        // Style 6 loads at once with flag 1, which applies setInitialRange(19) when the points
        // arrive. The blue location button reloads the same spot and allows one more discovery
        // fallback.
        if (style == 6) {
            loadData(lat, lng, radius, 1);
            locationBtn.setVisibility(View.VISIBLE);
            locationBtn.setColorFilter(Color.BLUE);
            locationBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadData(lat, lng, radius, 1);
                    noPlace = true;
                }
            });
        }
        // A valid app-wide location replaces lat/lng and starts another load with flag 0, so style
        // 6 can have two loads in flight.
        if (Util.validateLocation(AppConfiguration.get().lat, AppConfiguration.get().lng)) {
            lat = AppConfiguration.get().lat;
            lng = AppConfiguration.get().lng;
            loadData(lat, lng, radius, 0);
        }
        return contentView;
    }

    /**
     * Rebuilds the list from the controller's current points and posts it, so it must run after
     * setPoints. loadData calls it on the UI thread right after that call.
     */
    public void initList() {
        List<MapPoint> mapPoints = mMapController.getList();
        List<Entry> entries = new ArrayList<>();
        for (MapPoint mapPoint : mapPoints) {
            if (mapPoint.type == 2) {
                Chat chat = (Chat) entryMap.get(mapPoint.type + "_" + mapPoint.id);
                entries.add(chat);
            } else if (mapPoint.type == 0) {
                Event event = (Event) entryMap.get(mapPoint.type + "_" + mapPoint.id);
                entries.add(event);
            } else if (mapPoint.type == 1) {
                Photo photo = (Photo) entryMap.get(mapPoint.type + "_" + mapPoint.id);
                entries.add(photo);
            }
        }
        EventBus.getBus().post(new SetListDataEvent(eventId, entries));
    }

    /**
     * Fetches the event for its "kMenu" transfer info; the menu is built only when categoryId is
     * still 0 and the value parses as a long.
     */
    private void loadKmenu() {
        EventProxy.getInstance().getEvent(eventId, new EventCallback() {
            @Override
            public void callback(Event event) {
                if (ret == 1 && event != null) {
                    if (categoryId == 0) {
                        String category = event.getTransferInfo("kMenu");
                        if (category != null && Util.isLong(category)) {
                            categoryId = Long.parseLong(category);
                            configMapKmenu(event, categoryId, true);
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns null when no map controller was created.
     */
    public MapPoint getCenterPoint() {
        return mMapController != null ? mMapController.getPoint() : null;
    }

    /**
     * Chooses the centre in order: the loaded event's location, then the app-wide location,
     * otherwise it keeps the current lat/lng. The camera moves now only if the map is ready;
     * otherwise onInitComplete uses the updated values.
     */
    public void refreshPoint() {
        if (event != null && Util.validateLocation(event.Lat, event.Log)) {
            lat = event.Lat;
            lng = event.Log;
        } else if (Util.validateLocation(AppConfiguration.get().lat, AppConfiguration.get().lng)) {
            lat = AppConfiguration.get().lat;
            lng = AppConfiguration.get().lng;
        }
        if (mMapController.isMapReady()) {
            mMapController.lookAt(lat, lng, radius);
        }
    }

    /**
     * Runs in two network steps, event first and command second. flag 1 together with style 6 sets
     * the initial range once points arrive, and flag 0 leaves the range alone.
     */
    private void loadData(double lat, double lng, double radius, int flag) {
        isLoadData = false;
        EventProxy.getInstance().getEvent(eventId, new EventCallback() {
            @Override
            public void callback(Event ev) {
                // The Column transfer info is read even when ret is not 1, as long as an event
                // object came back.
                String columnString = ev != null ? ev.getTransferInfo("Column") : null;
                if (!TextUtils.isEmpty(columnString) && Util.isInteger(columnString)) {
                    column = Integer.parseInt(columnString);
                }
                if (ret == 1 && ev != null) {
                    // True only for the first event loaded into this fragment; the AtomicBoolean
                    // lets the runnable read a value that is decided before event is overwritten.
                    final AtomicBoolean firstFlag = new AtomicBoolean(false);
                    if (event == null) {
                        firstFlag.set(true);
                    }
                    event = ev;
                    if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            configTabSearchButtons();
                            if (firstFlag.get()) {
                                // The first load recentres only inside MainActivity.
                                if (getActivity() != null && getActivity() instanceof MainActivity) {
                                    refreshPoint();
                                }
                            }
                        }
                    });
                    // Doubles print with a decimal point, so lat 52.37, lng 4.89 and radius 1000
                    // give "52.37,4.89,1000.0".
                    String geocode = lat + "," + lng + "," + radius;
                    EventProxy.getInstance().command(eventId, command, geocode, null, null, null, true, new CommandCallback() {
                        @Override
                        public void callback() {
                            // Cleared on every response, whatever ret is, before any new entries
                            // are added.
                            entryMap.clear();
                            if (ret == 1) {
                                if (getActivity() != null) {
                                    allList = getAll();
                                    if (allList != null && allList.size() > 0) {
                                        List<MapPoint> points = new ArrayList<>();
                                        for (Entry entry : allList) {
                                            // Only Chat, Event and Photo entries become points;
                                            // other types stay in allList for the search buttons
                                            // but never reach the map or entryMap.
                                            if (entry instanceof Chat || entry instanceof Event || entry instanceof Photo) {
                                                MapPoint point = new MapPoint();
                                                point.id = entry.getId();
                                                point.title = entry.getTitle();
                                                point.descripteion = entry.getContent();
                                                point.lat = entry.getLat();
                                                point.lng = entry.getLng();
                                                point.type = entry.getItemType();
                                                points.add(point);
                                                entryMap.put(entry.getItemType() + "_" + entry.getId(), entry);
                                            }
                                        }
                                        // Points are built off the UI thread, and only the
                                        // controller calls are posted onto it.
                                        if (getActivity() != null) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (style == 6 && flag == 1) {
                                                        mMapController.setInitialRange(19);
                                                    }
                                                    mMapController.setPoints(1, points);
                                                    initList();
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                            // Runs even when ret is not 1 or the activity is gone, so camera moves
                            // can start loads again.
                            isLoadData = true;
                        }
                    });
                }
            }
        });
    }

    /**
     * Applies the visibility decided in onCreate; it runs on the UI thread after each event load.
     */
    private void configTabSearchButtons() {
        if (isTabButtonsShow) {
            cardTopButtons.setVisibility(View.VISIBLE);
        } else {
            cardTopButtons.setVisibility(View.GONE);
        }
    }

    /**
     * Queries near the app-wide location, not the map centre, using a "lat,lng@map" keyword. For
     * example, 52.37 and 4.89 give "52.37,4.89@map". Only the first event returned is used.
     */
    private void getDisCoverList() {
        String keyWord = AppConfiguration.get().lat + "," + AppConfiguration.get().lng + "@map";
        EventProxy.getInstance().getList(keyWord, 8, true, new EventCallback() {
            @Override
            public void callback(List<Event> events) {
                if (ret == 1 && events.size() > 0) {
                    final Event mevent = events.get(0);

                    List<MapPoint> points = new ArrayList<>();
                    final MapPoint point = new MapPoint();
                    point.id = mevent.getId();
                    point.title = mevent.getTitle();
                    point.descripteion = mevent.getContent();
                    point.lat = mevent.getLat();
                    point.lng = mevent.getLng();
                    point.type = mevent.getItemType();
                    points.add(point);
                    // Adding the event to entryMap lets a tap on its point and the popup find it
                    // like any loaded entry.
                    entryMap.put(mevent.getItemType() + "_" + mevent.getId(), mevent);
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Style 6 also shows the discovered event as the only list item;
                                // other styles update only the map.
                                if (style == 6) {
                                    list.clear();
                                    list.add(mevent);
                                    EventBus.getBus().post(new SetListDataEvent(eventId, list));
                                }
                                mMapController.setPoint(point);
                                mMapController.setInitialRange(19);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Loads the category's entries and builds a CategoryView from them. kMenuStyle must parse as
     * an int when present, otherwise parseInt throws on the UI thread.
     */
    private void configMapKmenu(final Event event, long categoryId, boolean force) {
        EventProxy.getInstance().command(categoryId, ":", null, null, force, new CommandCallback() {
            @Override
            public void callback() {
                if (getActivity() != null)
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // getAll is read inside the UI runnable, after the command callback
                            // has returned.
                            data = getAll();
                            if (event.hasTransferInfo("kMenuStyle")) {
                                kMenuStyle = Integer.parseInt(event.getTransferInfo("kMenuStyle"));
                            }
                            kMenuView = new CategoryView(getActivity());

                            kMenuView.setStyle(kMenuStyle);
                            kMenuView.getContentView();
                            kMenuView.setData(data);
                            kMenuView.getContentView();
                            kMenuView.setCount(count);
                            // Each call adds a new menu view; loadKmenu makes at most one call,
                            // because categoryId is set first.
                            mlayoutView.addView(kMenuView.getContentView());
                        }
                    });
            }
        });
    }

    /**
     * Builds the search bar at most once, since searchView stays set after the first build. It
     * depends on the event field, so it needs a completed load.
     */
    private void configSearch() {
        if (searchView == null) {
            if (isSearchTextShow) {
                searchContainer.setVisibility(View.VISIBLE);
                searchView = new SearchView(getActivity());
                View contentView = searchView.getContentView();
                contentView.setBackgroundResource(android.R.color.transparent);
                searchView.config(event, new SearchView.Callback() {
                    @Override
                    public void clickCallback(boolean forSpeech) {
                        // Uses the same six-type filter over allList as the list button; forSpeech
                        // chooses voice search over text search.
                        List<Entry> entries = new ArrayList<>();
                        for (Entry entry : allList) {
                            if (entry instanceof Event || entry instanceof Chat || entry instanceof Photo || entry instanceof Comment || entry instanceof Like || entry instanceof Quiz)
                                entries.add(entry);
                        }
                        if (forSpeech) {
                            SearchActivity.speech(getActivity(), getResources().getString(R.string.search), eventId, entries);
                        } else {
                            SearchActivity.search(getActivity(), getResources().getString(R.string.search), eventId, entries);
                        }
                    }

                    @Override
                    public void textCallback(String txt) {
                    }

                    @Override
                    public void changedCallback(String text) {
                    }
                });
                searchContainer.addView(contentView);
            } else {
                searchContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The lifecycle forwards below skip the controller when MapProxy returned none.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mMapController != null) {
            mMapController.onLowMemory();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (mMapController != null) {
            mMapController.onSaveInstanceState(bundle);
        }
    }

    /**
     * May run before onCreateView, when there is no controller yet; the stored flag is then
     * applied in onInitComplete.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isUserVisible = isVisibleToUser;
        if (mMapController != null) {
            if (isVisibleToUser) {
                mMapController.onResume();
            } else {
                mMapController.onPause();
            }
        }
    }

    @Override
    public void onDestroy() {
        // The controller is destroyed before the bus unregistration and the super call.
        if (mMapController != null) {
            mMapController.onDestroy();
        }
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    /**
     * Popup shown for a tapped marker. bindData saves the bound Event or Chat in fields so the
     * detail click listener opens the entry that was last bound.
     */
    public class PopupViewHolder extends MapPopupViewHolder {
        private final View mInflate;
        private Event event;
        private Chat chat;

        public PopupViewHolder(View inflate) {
            super(inflate);
            mInflate = inflate;
        }

        @Override
        public void bindData(final MapPoint mapPoint) {
            TextView tvTitle = (TextView) mInflate.findViewById(R.id.tv_title);
            ImageView iconView = (ImageView) mInflate.findViewById(R.id.icon_view);
            TextView tvDetail = (TextView) mInflate.findViewById(R.id.tv_detail);
            MaterialRatingBar ratingUserScore = (MaterialRatingBar) mInflate.findViewById(R.id.rating_user_score);
            tvDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mapPoint.type == 0) {
                        if (event.isUserProfile()) {
                            ActivityHelper.goProfile(getActivity(), Math.abs(event.AccountID));
                        } else {
                            ActivityHelper.goEvent(getActivity(), event);
                        }
                    } else if (mapPoint.type == 2) {
                        ItemActivity.goActivity(getActivity(), chat.getFollowingId(), chat.getId());
                    }
                }
            });
            if (mapPoint.type == 0) {
                iconView.setVisibility(View.VISIBLE);
                event = (Event) entryMap.get(mapPoint.type + "_" + mapPoint.id);
                ratingUserScore.setVisibility(View.VISIBLE);
                String rating = event.getTransferInfo("rating");
                // A missing or empty rating shows zero stars; otherwise the text must parse as a
                // float, for example "4.5" gives four and a half stars.
                if (TextUtils.isEmpty(rating)) {
                    ratingUserScore.setRating(0);
                } else {
                    ratingUserScore.setRating(Float.parseFloat(rating));
                }
                if (event.isUserProfile()) {
                    // User profiles always get a generated face from name initials and account
                    // colour; other events use the cover image, or the same face when they have no
                    // cover.
                    FaceLoader.load(iconView.getContext(), Math.abs(event.AccountID), Util.getShortName(event.FirstName, event.LastName), Util.getBackgroundColor(event.AccountID), iconView.getLayoutParams().width, iconView);
                } else {
                    if (!TextUtils.isEmpty(event.CoverUrl)) {
                        // Resized to a square of the icon's layout width and centre-cropped, so
                        // the cover fills the icon without distortion.
                        Picasso.with(getActivity()).load(event.CoverUrl).resize(iconView.getLayoutParams().width, iconView.getLayoutParams().width).centerCrop().into(iconView);
                    } else {
                        FaceLoader.load(iconView.getContext(), Math.abs(event.AccountID), Util.getShortName(event.FirstName, event.LastName), Util.getBackgroundColor(event.AccountID), iconView.getLayoutParams().width, iconView);
                    }
                }
                // Non-profile events are titled with DeviceName and profiles with the account
                // name.
                if (!event.isUserProfile()) {
                    tvTitle.setText(event.DeviceName);
                } else {
                    tvTitle.setText(event.getAccountName());
                }

            } else if (mapPoint.type == 2) {
                chat = (Chat) entryMap.get(mapPoint.type + "_" + mapPoint.id);
                ratingUserScore.setVisibility(View.GONE);
                tvTitle.setText(chat.getTitle());
                iconView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onResume() {
        // The map is resumed and paused from setUserVisibleHint and onInitComplete, not from here.
        super.onResume();
    }

    @Subscribe
    public void whenLocationCurrectly(LocationInitialEvent ev) {
        // Only inside MainActivity: a newly known location recentres the map and loads entries
        // around it with flag 0.
        if (getActivity() != null && getActivity() instanceof MainActivity) {
            CLog.i(TAG, "Receive a location : " + AppConfiguration.get().lat + " , " + AppConfiguration.get().lng);
            refreshPoint();
            loadData(lat, lng, radius, 0);
        }
    }
}
