/*
 * Checks that BrowserActivity, started from a plain host through goActivity, loads the given URL
 * in its WebView and shows the title in its action bar's custom view.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.widget.TextView;

import com.garmeren.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.garmeren.android.activities.ItemTestSupport.host;
import static com.garmeren.android.activities.ItemTestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A link opened in the app's own browser screen. */
@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

    @Test
    public void aLinkOpensUnderItsTitle() {
        Activity item = host();
        BrowserActivity.goActivity(item, "Shop now", "https://shop.example/item/7");
        BrowserActivity screen = started(item, BrowserActivity.class);
        // The shadow WebView records the last URL it was asked to load, so no page is fetched.
        assertEquals("https://shop.example/item/7", shadowOf((android.webkit.WebView) screen.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertEquals("Shop now", ((TextView) screen.getSupportActionBar().getCustomView().findViewById(R.id.action_title)).getText().toString());
    }
}
