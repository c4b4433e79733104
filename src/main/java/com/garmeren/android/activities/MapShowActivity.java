package com.garmeren.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garmeren.android.R;
import com.garmeren.android.fragments.MapFragment;

/**
 * Shows one place on the map: a pin at the latitude and longitude it is opened with.
 */
public class MapShowActivity extends DefaultActivity {

    public static void goActivity(Context context, Double lat, Double lng) {
        Intent intent = new Intent(context, MapShowActivity.class);
        intent.putExtra("lat", lat);
        intent.putExtra("lng", lng);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle(getString(R.string.location));
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content,
                    MapFragment.newInstance(getIntent().getDoubleExtra("lat", 0), getIntent().getDoubleExtra("lng", 0))).commit();
        }
    }
}
