/*
 * Exercises screens built on shared widgets, each hosted as a fragment inside DefaultActivity. The
 * host helper adds a fragment and then runs the main looper until it has nothing left to do. A
 * range bar is dragged with synthetic touches, and the test checks that the chosen ages land in
 * the configuration. A country picker is filtered by a search and then closed by picking a row. A
 * toggle adds a tip view that must be gone again once two seconds of looper time have passed.
 */
package com.garmeren.android.activities;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.fragments.BroadcastStartFragment;
import com.garmeren.module.cupid.fragment.CupidDataFilterFragment;
import com.garmeren.module.fund.fragment.EditDonateCreditFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens that show the shared widgets: the range filter, the country picker, the tips. */
@RunWith(RobolectricTestRunner.class)
public class WidgetScreensTest {

    /** The fragment in the screen the app hosts such forms in, laid out. */
    private static DefaultActivity host(Fragment fragment) {
        // setup() takes the activity through create, start and resume, so its content view already
        // exists when the fragment is added.
        DefaultActivity host = Robolectric.buildActivity(DefaultActivity.class).setup().get();
        // commitNow attaches the fragment synchronously, so its views can be looked up as soon as
        // the helper returns.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // This runs whatever the fragment posted to the main looper, so work queued during
        // creation is done before the test touches the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    /** A finger slid along a bar from one fraction of its width to another. */
    private static void slide(View bar, float from, float to) {
        // Touches go along the vertical middle of the bar. With a bar 400 wide, slide(bar, 0f,
        // 0.25f) presses at x 0 and moves to x 100 before lifting.
        float y = bar.getHeight() / 2f;
        // Event times are 0, 10 and 20 ms, so the three events form one down, move, up gesture.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from * bar.getWidth(), y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, to * bar.getWidth(), y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, to * bar.getWidth(), y, 0));
    }

    @Test
    public void theChosenAgeRangeIsSaved() {
        DefaultActivity host = host(CupidDataFilterFragment.newInstance());
        View ages = host.findViewById(R.id.age_choose_bar);
        // The first drag pulls the low thumb from the left edge a quarter inward, and the second
        // pulls the high thumb from the right edge a quarter inward.
        slide(ages, 0f, 0.25f);
        slide(ages, 1f, 0.75f);
        shadowOf(host).clickMenuItem(R.id.action_done);

        assertTrue(host.isFinishing());
        int min = AppConfiguration.get().cupid_minAge;
        int max = AppConfiguration.get().cupid_maxAge;
        // Each age is checked against an open window instead of one exact value, so small changes
        // in how pixels map to ages still pass.
        assertTrue("min age " + min, min > 25 && min < 40);
        assertTrue("max age " + max, max > 55 && max < 72);
    }

    @Test
    public void aCountryIsFoundByNameAndPicked() {
        DefaultActivity host = host(EditDonateCreditFragment.newInstance());
        host.findViewById(R.id.country_select_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The picker is looked up under the fragment tag "countrypicker". The assertNull below
        // shows that picking a row removes it.
        DialogFragment picker = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag("countrypicker");
        ((EditText) picker.getView().findViewById(R.id.search_view)).setText("ger");
        final RecyclerView list = (RecyclerView) picker.getView().findViewById(R.id.country_list_view);
        // Filtering on "ger" is expected to leave 4 countries. Algeria is the first row, so the
        // match is not limited to the start of the name.
        assertEquals(4, list.getAdapter().getItemCount());

        // Running the looper here lays out the list, so getChildAt(0) returns a row view.
        shadowOf(Looper.getMainLooper()).idle();
        list.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Algeria", ((TextView) host.findViewById(R.id.country_edit_box)).getText().toString());
        assertNull(host.getSupportFragmentManager().findFragmentByTag("countrypicker"));
    }

    @Test
    public void aToggleTipsItsStateForASecond() throws Exception {
        Accounts.signedIn("Ivy", "Cole");
        DefaultActivity host = host(BroadcastStartFragment.getInstance(0));
        // The tip is checked as an extra child of the close button's parent, so the child count is
        // taken before the toggle.
        ViewGroup root = (ViewGroup) host.findViewById(R.id.close_btn).getParent();
        int children = root.getChildCount();
        host.findViewById(R.id.private_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(children + 1, root.getChildCount());
        // The new view is appended at the old count, so it is read at index children.
        TextView tip = (TextView) root.getChildAt(children);
        assertEquals("Private On", tip.getText().toString());
        // Two seconds of looper time is more than the second the tip stays up, so its removal
        // callback has run before the count is checked again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(children, root.getChildCount());
    }
}
