/*
 * Filters a list of entries handed over by the caller, using text typed or spoken into a search
 * box. The static start puts the list in pendingEntries and the title, event id and speech flag in
 * the intent. onCreate takes the list, builds the list view, and fills it only after the section's
 * event is fetched. Each text change sends a normalized filter to the adapter, and a recognized
 * phrase is fed into the same box.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;

import com.garmeren.android.R;
import com.garmeren.android.fragments.helper.MainListAdapter;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.SystemUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches the entries a list showed: they are listed as in their section, and the typed (or
 * spoken) words keep those whose title or content contains them.
 */
public class SearchActivity extends DefaultActivity {
    /**
     * Request code that onActivityResult uses to pick out the speech recognizer's answer.
     */
    private static final int REQUEST_SPEECH = 1;
    /**
     * Entries are not parcelable; they wait here for the screen that was just started, which keeps
     * them across its recreation.
     */
    private static List<Entry> pendingEntries;
    private List<Entry> entries;

    private SearchView searchBox;
    private MainListAdapter listAdapter;

    public static void search(Activity activity, String title, Long eventId, List<Entry> entries) {
        start(activity, title, eventId, entries, false);
    }

    public static void speech(Activity activity, String title, Long eventId, List<Entry> entries) {
        start(activity, title, eventId, entries, true);
    }

    private static void start(Activity activity, String title, Long eventId, List<Entry> entries, boolean bySpeech) {
        // Set before startActivity so the new screen's onCreate finds it; a second start before
        // that onCreate runs replaces the list.
        pendingEntries = entries;
        Intent intent = new Intent(activity, SearchActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("eventId", eventId);
        intent.putExtra("speech", bySpeech);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle(getIntent().getStringExtra("title"));
        setContentView(R.layout.activity_search);
        List<Entry> retained = (List<Entry>) getLastCustomNonConfigurationInstance();
        // A list kept through a configuration change comes first, then the handed-over list; with
        // neither, the screen gets an empty list rather than null.
        entries = retained != null ? retained : pendingEntries != null ? pendingEntries : new ArrayList<Entry>();
        // Cleared once taken, so a later start that passes no list does not pick up this one.
        pendingEntries = null;

        RecyclerView listView = (RecyclerView) findViewById(R.id.list_view);
        listView.setLayoutManager(new LinearLayoutManager(this));
        listAdapter = new MainListAdapter(this);
        listAdapter.setTileWidth(SystemUtil.getScreenWidth(this));
        listView.setAdapter(listAdapter);

        searchBox = (SearchView) findViewById(R.id.search_input_box);
        searchBox.setIconifiedByDefault(false);
        searchBox.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting only hides the keyboard, because the list is already filtered on
                // every text change.
                SystemUtil.hideSoftKeyboard(searchBox);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The filter is trimmed and lower-cased, so "  Rain " filters as "rain".
                listAdapter.setTextFilter(newText.trim().toLowerCase());
                return true;
            }
        });

        // The tiles are chosen by the section's event, so the entries are shown once it is known.
        EventProxy.getInstance().getEvent(getIntent().getLongExtra("eventId", 0L), new EventCallback() {
            @Override
            public void callback(final Event event) {
                if (ret == 1 && event != null) {
                    // The adapter is touched only on the UI thread, and the event and entries are
                    // set together so the tiles are built for that event.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listAdapter.setMainEvent(event);
                            listAdapter.setData(entries);
                        }
                    });
                }
            }
        });

        // If no activity can handle the recognizer intent, nothing is launched and the screen
        // stays a typed search.
        if (getIntent().getBooleanExtra("speech", false)) {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(intent, REQUEST_SPEECH);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Passes the entries to the next instance after a configuration change, where onCreate
        // reads them back.
        return entries;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SPEECH && resultCode == RESULT_OK && data != null) {
            ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (results != null && results.size() > 0) {
                // The first recognition result is put in the box and submitted, so it runs the
                // same filter and keyboard hiding as typing.
                searchBox.setQuery(results.get(0), true);
            }
        }
    }
}
