/*
 * Hosts SatUserStatusFragment in a bare FragmentActivity with the Feeds test data. It checks the
 * score circle, then works the two pickers. Each picker opens a PopupWindow, which the test reads
 * back through the application's shadow.
 */
package com.garmeren.android.sat;

import android.support.v4.app.FragmentActivity;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.module.sat.SatUserStatusFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** One's SAT status (SatUserStatusFragment): the score circle, the time range and the section picked. */
@RunWith(RobolectricTestRunner.class)
public class SatStatusTest {

    /**
     * The most recent popup the application showed, which after each click is the picker just
     * opened.
     */
    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void seeTheStatusAndPickRangeAndSection() throws Exception {
        Feeds.signedIn();
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, SatUserStatusFragment.newInstance(2000002L, "SAT", 0)).commitNow();
        // Two seconds of looper time for the status to load and the circle to be set.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(65, ((ProgressBar) host.findViewById(R.id.progress_bar_view)).getProgress());

        TextView days = (TextView) host.findViewById(R.id.btn_days);
        days.performClick();
        popup().getContentView().findViewById(R.id.tv_last_30).performClick();
        assertEquals("Last 30 days", days.getText().toString());
        // Picking an entry closes the popup, and the window's alpha is expected back at 1.
        assertFalse(popup().isShowing());
        assertEquals(1f, host.getWindow().getAttributes().alpha, 0f);

        TextView section = (TextView) host.findViewById(R.id.btn_index);
        section.performClick();
        // The section picker is a second popup, so popup() now returns that one.
        popup().getContentView().findViewById(R.id.tv_reading).performClick();
        assertEquals("Reading", section.getText().toString());
    }
}
