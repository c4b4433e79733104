package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;

import java.util.ArrayList;
import java.util.List;

/**
 * Chooses among the user's channels and returns the long[] extra "ids" and the String[] extra
 * "names". Given a none label, its row comes first with id 0 and one choice is made by a tap;
 * otherwise several can be checked and Done returns them.
 */
public class SelectEventActivity extends DefaultActivity {
    protected final List<Long> ids = new ArrayList<>();
    protected final List<String> names = new ArrayList<>();
    protected ListView listView;
    private ArrayAdapter<String> adapter;
    protected boolean single;

    public static void pickEvent(Activity activity, int requestCode) {
        pickEvent(activity, requestCode, null);
    }

    public static void pickEvent(Activity activity, int requestCode, String noneLabel) {
        activity.startActivityForResult(new Intent(activity, SelectEventActivity.class).putExtra("none", noneLabel), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_list);
        setActionBarTitle(getString(R.string.select));
        String noneLabel = getIntent().getStringExtra("none");
        single = single || noneLabel != null;
        if (noneLabel != null) {
            ids.add(0L);
            names.add(noneLabel);
        }
        listView = (ListView) findViewById(R.id.list_view);
        adapter = new ArrayAdapter<>(this, single ? android.R.layout.simple_list_item_single_choice
                : android.R.layout.simple_list_item_multiple_choice, names);
        listView.setChoiceMode(single ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (single) {
                    done();
                }
            }
        });
        load();
    }

    /**
     * Fills the rows; the user's channels are those the Channels entry of the profile lists.
     */
    protected void load() {
        EventProxy.getInstance().command(Event.EVENT_CHANNEL, ":@" + AppConfiguration.get().ACCOUNT_ID, null, null, true, new CommandCallback() {
            @Override
            public void callback() {
                show(events);
            }
        });
    }

    protected void show(final List<? extends Entry> entries) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (Entry entry : entries) {
                    if (accept(entry)) {
                        ids.add(entry.getId());
                        names.add(TextUtils.isEmpty(entry.getTitle()) ? entry.getAccountName() : entry.getTitle());
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    protected boolean accept(Entry entry) {
        return true;
    }

    protected Intent result(List<Integer> positions) {
        long[] chosenIds = new long[positions.size()];
        String[] chosenNames = new String[positions.size()];
        for (int i = 0; i < positions.size(); i++) {
            chosenIds[i] = ids.get(positions.get(i));
            chosenNames[i] = names.get(positions.get(i));
        }
        return new Intent().putExtra("ids", chosenIds).putExtra("names", chosenNames);
    }

    private void done() {
        List<Integer> positions = new ArrayList<>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < names.size(); i++) {
            if (checked.get(i)) {
                positions.add(i);
            }
        }
        setResult(RESULT_OK, result(positions));
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!single) {
            getMenuInflater().inflate(R.menu.menu_action_done, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            done();
        }
        return super.onOptionsItemSelected(item);
    }
}
