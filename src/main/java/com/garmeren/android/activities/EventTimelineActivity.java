package com.garmeren.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.garmeren.android.R;
import com.garmeren.android.fragments.TabFragment;
import com.garmeren.android.model.Event;

/**
 * The timeline of one event (a channel, a menu, a profile's list) opened on its own screen. A
 * command narrows what the timeline lists, e.g. ":@<account>" for one account's entries.
 */
public class EventTimelineActivity extends DefaultActivity {
    private String title;

    public static void goActivity(Context context, Long eventId) {
        goActivity(context, eventId, null, null);
    }

    public static void goActivity(Context context, Long eventId, String title, String command) {
        Intent intent = new Intent(context, EventTimelineActivity.class);
        intent.putExtra("eventId", eventId);
        intent.putExtra("title", title);
        intent.putExtra("command", command);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = getIntent().getStringExtra("title");
        setActionBarTitle(title);
        setContentView(R.layout.activity_container);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, TabFragment.getInstance(getIntent().getLongExtra("eventId", 0L),
                            getIntent().getStringExtra("command"), null))
                    .commit();
        }
    }

    /**
     * Called by the timeline once its event is loaded; without a given title the event's name is
     * shown.
     */
    public void eventLoaded(final Event event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(title)) {
                    setActionBarTitle(event.getTitle());
                }
            }
        });
    }
}
