/*
 * Loads the channel's event, then fills two child containers: a map configured from the event's
 * transfer info and a list of its entries. The style decides whether the list container is always
 * visible or is toggled by SetFloatListVisibleEvent from the bus. The parent fragment's current
 * page decides whether the map is marked visible. Bus registration lasts from onCreate to
 * onDestroy.
 */
package com.garmeren.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.fragments.split.SetFloatListVisibleEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.Util;
import com.squareup.otto.Subscribe;

/**
 * A channel shown as a map of its posts (MapChannelFragment) with a list of the posts picked on the
 * map floating over it. Style 6 keeps the list always shown; otherwise the map shows and hides it.
 */
public class SplitChannelFragment extends Fragment {

    private Long eventId;
    private String command;
    /**
     * Set only by newInstance; it is checked for null before use.
     */
    private EventFragment parent;
    private View listContainer;
    private MapChannelFragment mapFragment;
    /**
     * Stays 1 until the event's Style overrides it; only the value 6 changes behaviour here.
     */
    private int style = 1;

    public static SplitChannelFragment newInstance(Long eventId, String cmd, EventFragment parent) {
        SplitChannelFragment fragment = new SplitChannelFragment();
        Bundle args = new Bundle();
        args.putLong("EVENT_ID", eventId);
        args.putString("COMMAND", cmd);
        fragment.setArguments(args);
        fragment.parent = parent;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getLong returns 0 when the key is absent, so eventId is never null here.
        eventId = getArguments().getLong("EVENT_ID");
        command = getArguments().getString("COMMAND");
        EventBus.getBus().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_split_channel, container, false);
        listContainer = contentView.findViewById(R.id.list_container);
        // The load is asynchronous: the child fragments appear only after the callback, and the
        // result is moved to the UI thread before any fragment is touched.
        EventProxy.getInstance().getEvent(eventId, new EventCallback() {
            @Override
            public void callback(final Event event) {
                // A ret other than 1, a null event or a detached fragment drops the result;
                // isAdded is checked again after the thread hop.
                if (ret == 1 && event != null && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded()) {
                                showChannel(event);
                            }
                        }
                    });
                }
            }
        });
        return contentView;
    }

    private void showChannel(Event event) {
        String styleString = event.getTransferInfo("Style");
        // Style must parse as an integer, e.g. "6" makes the list permanent; any other text keeps
        // the default.
        if (!TextUtils.isEmpty(styleString) && Util.isInteger(styleString)) {
            style = Integer.parseInt(styleString);
        }
        String radiusString = event.getTransferInfo("iRadius");
        // An iRadius that parses as a number overrides the event's own Radius, e.g. "2.5" gives
        // 2.5.
        Double radius = !TextUtils.isEmpty(radiusString) && Util.validateFloat(radiusString) ? Double.parseDouble(radiusString) : event.Radius;
        String search = event.getTransferInfo("itext");

        // An empty command is passed as ":" and a missing search as an empty string.
        mapFragment = MapChannelFragment.newInstance(eventId, event.getLat(), event.getLng(), radius, style,
                TextUtils.isEmpty(command) ? ":" : command, search == null ? "" : search);
        // replace lets a second load swap in new children instead of stacking them.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.map_container, mapFragment)
                .replace(R.id.list_container, EntryListFragment.newInstance(event))
                .commit();
        listContainer.setVisibility(style == 6 ? View.VISIBLE : View.GONE);
        // Applies visibility at once, in case this page was already the current one before the map
        // existed.
        if (parent != null && parent.getCurrentEvent() != null) {
            checkIsShown(parent.getCurrentEvent());
        }
    }

    /**
     * Called with the page the user has turned to: the map runs only while its page is the one
     * shown.
     */
    public void checkIsShown(Event event) {
        if (mapFragment != null) {
            // Compared by ID; a null event marks the map hidden.
            mapFragment.setUserVisibleHint(event != null && eventId.equals(event.ID));
        }
    }

    @Subscribe
    public void whenSetFloatListVisible(SetFloatListVisibleEvent ev) {
        // Ignored before the view exists and in style 6, where the list stays visible.
        if (listContainer != null && style != 6) {
            listContainer.setVisibility(ev.visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }
}
