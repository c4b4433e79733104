package com.garmeren.android.activities;

import android.os.Bundle;

import com.garmeren.android.R;
import com.garmeren.android.utils.CustomeProfileFactory;

/**
 * The signed-in user's own profile, slid in over the camera page.
 */
public class UpperActivity extends DefaultActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, CustomeProfileFactory.newInstance())
                    .commit();
        }
    }
}
