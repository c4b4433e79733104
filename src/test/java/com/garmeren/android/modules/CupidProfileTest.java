package com.garmeren.android.modules;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.module.cupid.activity.UpdateBasicProfileActivity;
import com.garmeren.module.cupid.fragment.CupidProfileFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.garmeren.android.modules.Members.profile;
import static com.garmeren.android.modules.Members.until;
import static org.junit.Assert.assertEquals;

/** One's own cupid profile: shown from the server, its about text and sex edited (the onboarding steps: LoginTest). */
@RunWith(RobolectricTestRunner.class)
public class CupidProfileTest {
    @Test
    public void viewAndEditOnesProfile() throws Exception {
        final Members ann = Members.signUp("Ann");
        final FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, CupidProfileFragment.newInstance(ann.accountId, null)).commitNow();
        final TextView name = (TextView) host.findViewById(R.id.user_name);
        until(() -> name.getText().toString().equals("Ann Lee"));

        ((EditText) host.findViewById(R.id.user_description)).setText("Loves the sea");
        host.findViewById(R.id.iv_commit_content).performClick();
        ((RadioButton) host.findViewById(R.id.user_sex_male)).setChecked(true);
        until(() -> "Loves the sea".equals(profile(ann.accountId).Description)
                && profile(ann.accountId).OriginalID == 1);
        until(() -> !host.findViewById(R.id.iv_commit_content).isShown());
        assertEquals(1, profile(ann.accountId).OriginalID.intValue());

        // basic details the server refuses (no such profile) are told
        final UpdateBasicProfileActivity basic = Robolectric.buildActivity(UpdateBasicProfileActivity.class,
                new Intent().putExtra("EVENT_ID", 1L)).setup().get();
        basic.findViewById(R.id.update_info).performClick();
        until(() -> basic.getString(R.string.tip_update_failed).equals(ShadowToast.getTextOfLatestToast()));
    }
}
