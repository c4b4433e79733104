package com.garmeren.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garmeren.android.R;
import com.garmeren.android.utils.LocalDataHelper;

import java.util.List;

/**
 * Chooses the kind of work for a user type: the int extra "value" 1 (offers a service) lists the
 * service trades, any other the other purposes; the tapped one is returned as the String extra
 * "result".
 */
public class WorkFixChooseActivity extends DefaultActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_list);
        setActionBarTitle(getString(R.string.choose_user_type));
        final List<String> options = LocalDataHelper.getData(this, getIntent().getIntExtra("value", 1) == 1 ? 1 : 2);
        ListView listView = (ListView) findViewById(R.id.list_view);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, options));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setResult(RESULT_OK, new Intent().putExtra("result", options.get(position)));
                finish();
            }
        });
    }
}
