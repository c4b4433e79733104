/*
 * Tests the cupid filter screen. The test object subscribes to the shared event bus to catch the
 * FilterRefresh the screen posts when done is pressed, then checks that the same values were
 * stored in AppConfiguration. Gender is set by clicking radio buttons, and age and distance by
 * touching their bars at fractions of their width.
 */
package com.garmeren.module.cupid;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.FilterRefresh;
import com.garmeren.module.cupid.activity.FilterHomeDataActivity;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The cupid deck's filter: gender, age and distance, sent to the deck and kept. */
@RunWith(RobolectricTestRunner.class)
public class CupidFilterTest {
    /**
     * Last FilterRefresh seen on the bus; it stays null unless whenFilter ran while this object
     * was registered.
     */
    private FilterRefresh received;

    @Subscribe
    public void whenFilter(FilterRefresh event) {
        received = event;
    }

    /**
     * Sends a single down event at x and at y 5, with no move or up, so the assertions rely on the
     * bar taking its value from that press alone.
     */
    private static void touch(View bar, float x) {
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
    }

    @Test
    public void filterByGenderAgeAndDistance() {
        FilterHomeDataActivity activity = Robolectric.buildActivity(FilterHomeDataActivity.class).setup().get();
        // Registered only after setup, and unregistered in finally even when an assert fails,
        // because the bus is shared by every test.
        EventBus.getBus().register(this);
        try {
            ((RadioButton) activity.findViewById(R.id.rbtn_female)).performClick();
            View age = activity.findViewById(R.id.age_choose_bar);
            View distance = activity.findViewById(R.id.distance_choose_bar);
            // The bar must be laid out, or the touch points at half and a quarter of the width
            // would both collapse to x 0.
            assertTrue(age.getWidth() > 0);
            touch(age, age.getWidth() / 2f);
            touch(distance, distance.getWidth() / 4f);
            shadowOf(activity).clickMenuItem(R.id.action_done);

            // Female gives gender 2; the half-width touch moves the minimum age into the range
            // while the maximum stays 80, and the quarter-width touch gives a distance between 0
            // and 250.
            assertEquals(2, received.gender);
            assertTrue(received.minAge > 17 && received.minAge < 80);
            assertEquals(80, received.maxAge);
            assertTrue(received.distance > 0 && received.distance < 250);
            assertEquals(received.minAge, AppConfiguration.get().cupid_minAge);
            assertEquals(received.distance, AppConfiguration.get().cupid_distance);
            assertEquals(2, AppConfiguration.get().cupid_gender);
            assertTrue(activity.isFinishing());
        } finally {
            EventBus.getBus().unregister(this);
        }
    }

    @Test
    public void doneWithOnlyTheGenderChangedKeepsTheSavedAgesAndDistance() {
        // The saved values are set before the screen is built, so it starts from them.
        AppConfiguration.get().cupid_gender = 1;
        AppConfiguration.get().cupid_minAge = 21;
        AppConfiguration.get().cupid_maxAge = 40;
        AppConfiguration.get().cupid_distance = 100;
        FilterHomeDataActivity activity = Robolectric.buildActivity(FilterHomeDataActivity.class).setup().get();
        EventBus.getBus().register(this);
        try {
            ((RadioButton) activity.findViewById(R.id.rbtn_both)).performClick();
            shadowOf(activity).clickMenuItem(R.id.action_done);
            // Both gives gender 0, and the untouched bars pass on the saved 21, 40 and 100
            // unchanged.
            assertEquals(0, received.gender);
            assertEquals(21, received.minAge);
            assertEquals(40, received.maxAge);
            assertEquals(100, received.distance);
            assertTrue(activity.isFinishing());
        } finally {
            EventBus.getBus().unregister(this);
        }
    }
}
