/*
 * Hosts CupidProfileFragment for the signed-in account and waits for the server's name to show. It
 * edits the about text and sex, then polls Members.profile until the server holds both.
 * UpdateBasicProfileActivity is then opened for event id 1, and the test expects the failure
 * toast. The second test ticks the first option row of UpdateProfileActivity and scrolls through
 * the rest to check that reused rows don't stay ticked.
 */
package com.garmeren.android.modules;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.module.cupid.activity.UpdateBasicProfileActivity;
import com.garmeren.module.cupid.activity.UpdateProfileActivity;
import com.garmeren.module.cupid.fragment.CupidProfileFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.garmeren.android.modules.Members.profile;
import static com.garmeren.android.modules.Members.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** One's own cupid profile: shown from the server, its about text and sex edited, a field's options ticked (the onboarding steps: LoginTest). */
@RunWith(RobolectricTestRunner.class)
public class CupidProfileTest {
    @Test
    public void viewAndEditOnesProfile() throws Exception {
        // Ann is signed in by signUp, so the fragment shows her own profile.
        final Members ann = Members.signUp("Ann");
        final FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, CupidProfileFragment.newInstance(ann.accountId, null)).commitNow();
        final TextView name = (TextView) host.findViewById(R.id.user_name);
        until(() -> name.getText().toString().equals("Ann Lee"));

        ((EditText) host.findViewById(R.id.user_description)).setText("Loves the sea");
        // The description is committed before the sex changes; the poll below waits for both
        // changes to reach the server.
        host.findViewById(R.id.iv_commit_content).performClick();
        ((RadioButton) host.findViewById(R.id.user_sex_male)).setChecked(true);
        // Each poll fetches the profile twice from the server. OriginalID 1 is what the male
        // button sets here.
        until(() -> "Loves the sea".equals(profile(ann.accountId).Description)
                && profile(ann.accountId).OriginalID == 1);
        until(() -> !host.findViewById(R.id.iv_commit_content).isShown());
        assertEquals(1, profile(ann.accountId).OriginalID.intValue());

        // basic details the server refuses (no such profile) are told
        final UpdateBasicProfileActivity basic = Robolectric.buildActivity(UpdateBasicProfileActivity.class,
                new Intent().putExtra("EVENT_ID", 1L)).setup().get();
        // Event id 1 has no profile on the test server, so the update is refused and the
        // tip_update_failed toast must appear.
        basic.findViewById(R.id.update_info).performClick();
        until(() -> basic.getString(R.string.tip_update_failed).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aTickStaysWithItsTitleWhenTheListScrolls() {
        UpdateProfileActivity edit = Robolectric.buildActivity(UpdateProfileActivity.class,
                new Intent().putExtra("ITEM", 1)).setup().get();
        RecyclerView list = (RecyclerView) edit.findViewById(R.id.rcy_list);
        // Ticks the first title only; every other row must stay unticked.
        list.getChildAt(0).findViewById(R.id.rl_item).performClick();
        // the ticked row's holder comes back for the other titles
        for (int i = 1; i < list.getAdapter().getItemCount(); i++) {
            // Scrolling and then idling the looper lays the list out again, so rows are rebound
            // into holders that may include the ticked one.
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            // After each scroll, the first shown row's button must be unticked once the list has
            // moved past the ticked title.
            assertFalse(((RadioButton) list.getChildAt(0).findViewById(R.id.rbn_is_choose)).isChecked());
        }
    }
}
