package com.garmeren.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.garmeren.android.R;
import com.garmeren.android.fragments.SectionFragment;
import com.garmeren.android.model.Event;

/**
 * One section's list of entries on its own screen. Opened for selection, a tap on an entry hands
 * it back (SelectItemEvent) instead of opening it.
 */
public class ContentListActivity extends DefaultActivity {
    public boolean forSelect = false;
    private String title;

    public static void goActivity(Context context, String title, Long eventId, String geocode, String command, boolean forSelect) {
        Intent intent = new Intent(context, ContentListActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("eventId", eventId);
        intent.putExtra("geocode", geocode);
        intent.putExtra("command", command);
        intent.putExtra("forSelect", forSelect);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        forSelect = getIntent().getBooleanExtra("forSelect", false);
        title = getIntent().getStringExtra("title");
        setActionBarTitle(title);
        setContentView(R.layout.activity_container);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, SectionFragment.getInstance(getIntent().getLongExtra("eventId", 0L),
                            getIntent().getStringExtra("geocode"), getIntent().getStringExtra("command")))
                    .commit();
        }
    }

    /**
     * Called by the list once its event is loaded; without a given title the event's name is shown.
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
