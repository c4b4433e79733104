package com.garmeren.android.modules;

import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.LoginSwitchEvent;
import com.garmeren.module.cupid.fragment.CreateCupidProfileStepOneFragment;
import com.garmeren.module.cupid.fragment.CreateCupidProfileStepThreeFragment;
import com.garmeren.module.cupid.fragment.CreateCupidProfileStepTwoFragment;
import com.garmeren.module.cupid.fragment.CupidProfileFragment;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.garmeren.android.modules.Members.profile;
import static com.garmeren.android.modules.Members.until;
import static org.junit.Assert.assertEquals;

/** One's own cupid profile: shown from the server, its about text and sex edited; the onboarding steps. */
@RunWith(RobolectricTestRunner.class)
public class CupidProfileTest {
    private final List<Integer> steps = new ArrayList<>();

    @Subscribe
    public void whenStep(LoginSwitchEvent ev) {
        steps.add(ev.type);
    }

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
    }

    @Test
    public void answerTheOnboardingQuestions() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        EventBus.getBus().register(this);
        try {
            host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content,
                    CreateCupidProfileStepOneFragment.newInstance("Ann", "Lee", null, null)).commitNow();
            assertEquals("Female", ((RadioButton) host.findViewById(R.id.rbn_check_two)).getText().toString());
            ((RadioButton) host.findViewById(R.id.rbn_check_two)).setChecked(true);
            host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content,
                    CreateCupidProfileStepTwoFragment.newInstance("Ann", "Lee", null, null)).commitNow();
            ((RadioButton) host.findViewById(R.id.rbn_check_one)).setChecked(true);
            host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content,
                    CreateCupidProfileStepThreeFragment.newInstance("Ann", "Lee", null, null)).commitNow();
            ((RadioButton) host.findViewById(R.id.rbn_check_three)).setChecked(true);
            assertEquals(Arrays.asList(-4, -5, -2), steps);
        } finally {
            EventBus.getBus().unregister(this);
        }
    }
}
