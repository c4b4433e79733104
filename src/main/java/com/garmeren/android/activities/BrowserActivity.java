package com.garmeren.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garmeren.android.R;
import com.garmeren.android.fragments.BrowserFragment;

/**
 * Shows one web page (a shop, a document viewer, terms) under the given title.
 */
public class BrowserActivity extends DefaultActivity {
    private BrowserFragment browserFragment;

    public static void goActivity(Context context, String title, String url) {
        Intent intent = new Intent(context, BrowserActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle(getIntent().getStringExtra("title"));
        setContentView(R.layout.activity_container);
        if (savedInstanceState == null) {
            browserFragment = BrowserFragment.newInstance(getIntent().getStringExtra("url"));
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, browserFragment)
                    .commit();
        } else {
            browserFragment = (BrowserFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        }
    }

    @Override
    public void onBackPressed() {
        if (browserFragment == null || !browserFragment.goBack()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The page's file picker was started with this activity.
        if (browserFragment != null) {
            browserFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
