/*
 * Opens a full-screen popup at once with an empty list, then asks EventProxy for the entries under
 * tagsId and fills the list with their distinct titles on the UI thread. The tags list backs the
 * adapter, so clicks read it by position. Cancel only dismisses; a list item or the all button
 * calls the callback first.
 */
package com.garmeren.android.view;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Entry;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the tags, the titles of what the tags channel holds. Tapping one reports it, "all"
 * reports "" (no tag), and either closes the popup, as CityPopupWindow does for cities.
 */
public class TagPopupWindow {

    public interface Callback {
        void callback(String tag);
    }

    public static void show(final Activity activity, Long tagsId, final Callback callback) {
        View popView = LayoutInflater.from(activity).inflate(R.layout.tag_popup, null, false);
        final PopupWindow popupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        final List<String> tags = new ArrayList<>();
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, tags);
        ListView listView = (ListView) popView.findViewById(R.id.list_view);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes tags directly, since the adapter shows that same list.
                callback.callback(tags.get(position));
                popupWindow.dismiss();
            }
        });
        popView.findViewById(R.id.all_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.callback("");
                popupWindow.dismiss();
            }
        });
        popView.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        // Focus, outside touch and a background together let a touch outside the popup or the back
        // key close it.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);

        // The reply comes in a callback, and the list is only changed on the UI thread, since the
        // adapter reads it there.
        EventProxy.getInstance().command(tagsId, ":", null, null, new CommandCallback() {
            @Override
            public void callback() {
                // Read inside the callback that delivered it, before switching threads.
                final List<Entry> entries = getAll();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (Entry entry : entries) {
                            // Entries without a title are skipped and each title is listed once,
                            // in the order first met.
                            if (entry.getTitle() != null && !tags.contains(entry.getTitle())) {
                                tags.add(entry.getTitle());
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }
}
