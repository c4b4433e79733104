/*
 * Opens the cupid feed filter screen: goActivty starts this activity, and onCreate sets the shared
 * container layout and the filter title, then places a CupidDataFilterFragment in the fragment
 * container.
 */
package com.garmeren.module.cupid.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.module.cupid.fragment.CupidDataFilterFragment;

/**
 * Hosts the cupid feed filter (age, distance, gender); the fragment's done action posts the
 * FilterRefresh and closes this screen.
 */
public class FilterHomeDataActivity extends DefaultActivity {

    public static void goActivty(FragmentActivity activity) {
        Intent intent = new Intent(activity, FilterHomeDataActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        setActionBarTitle(getString(R.string.h18_filter_title));
        // Only on a fresh start; after recreation the fragment manager restores the fragment
        // itself, and adding it again would stack two filter fragments.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, CupidDataFilterFragment.newInstance())
                    .commit();
        }
    }
}
