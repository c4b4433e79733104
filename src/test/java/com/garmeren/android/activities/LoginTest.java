/*
 * Login flows on LoginActivity against TestServer, which is started before each test, and a fresh
 * activity is built every time. Tests type straight into fields, click, and then wait through
 * Accounts.until on a toast, on the fragment in android.R.id.content, or on the activity
 * finishing. pinSentTo asks the server for the PIN pending for a number, and Accounts creates or
 * signs in the accounts the tests need. The Cupid test changes the shared AppConfiguration.APP and
 * restores it in finally so that later tests see the old value.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.TestServer;
import com.garmeren.android.events.ChangedHeadIconEvent;
import com.garmeren.android.events.LoginSwitchEvent;
import com.garmeren.android.fragments.CreateProfileFragment;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.LoginCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;
import com.garmeren.module.cupid.fragment.CreateCupidProfileStepOneFragment;
import com.garmeren.module.cupid.fragment.CreateCupidProfileStepThreeFragment;
import com.garmeren.module.cupid.fragment.CreateCupidProfileStepTwoFragment;
import com.garmeren.module.wepro.fragment.WeproBioStepFragment;
import com.garmeren.module.wepro.fragment.WeproStepFragment;
import com.sina.weibo.sdk.auth.sso.SsoHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Signing up and in from the welcome screen, and a social login given up. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private LoginActivity login;

    @Before
    public void setUp() {
        TestServer.start();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** The welcome bar's last button lists the other logins, ID last. */
    private void chooseIdLogin() {
        // The last child of the welcome bar opens a list dialog of the other logins.
        LinearLayout bar = (LinearLayout) login.findViewById(R.id.buttonBar);
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The last entry of that list is the ID login, and the idle lets the resulting screen
        // change run.
        options.performItemClick(null, options.getCount() - 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The text is set directly, with no key events.
     */
    private void type(int id, String text) {
        ((EditText) login.findViewById(id)).setText(text);
    }

    private void click(int id) {
        login.findViewById(id).performClick();
    }

    private void untilToast(final String text) throws Exception {
        Accounts.until(new Callable<Boolean>() {
            public Boolean call() {
                // The wait compares with the latest toast only, so a stale toast with the same
                // text would satisfy it at once.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    private void untilHome() throws Exception {
        Accounts.until(new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        });
        // Home counts as reached only when the login screen is finishing and the next activity it
        // started is MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    /** What the server's SMS would bring: the PIN pending for the number. */
    private static String pinSentTo(String phone) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        LoginCallback ask = new LoginCallback() {
            @Override
            public void callback(User user, String f, String l, String h) {
                done.countDown();
            }
        };
        // regitster is called again for the same number, with the names null. After the reply, the
        // callback's pin field holds the PIN.
        UserProxy.getInstance().regitster(phone, "secret12", null, null, null, null, null, null, ask);
        TestServer.await(done);
        // The PIN is read only after await, so the callback has already run.
        return ask.pin;
    }

    @Test
    public void aPhoneSignsUpWithThePinThenMakesItsProfileAndGoesHome() throws Exception {
        chooseIdLogin();
        click(R.id.sign_up_link);
        shadowOf(Looper.getMainLooper()).idle();
        // Gives a 10-digit number from 1300000000 upward. For example, a remainder of 12345678
        // gives 1312345678, so runs seldom reuse a number.
        String phone = String.valueOf(1300000000L + System.nanoTime() % 100000000L);
        type(R.id.email_edit_box, phone);
        type(R.id.password_edit_box, "secret12");
        type(R.id.firstname_edit_box, "Ann");
        type(R.id.lastname_edit_box, "Lee");
        click(R.id.sign_up_btn);
        // The toast confirms the PIN request, and the PIN field must then be visible.
        untilToast("a PIN was sent to " + phone);
        assertEquals(View.VISIBLE, login.findViewById(R.id.pin_layout).getVisibility());

        type(R.id.pin_edit_box, "0000");
        click(R.id.sign_up_btn);
        // A wrong PIN is checked right after the click with no wait, so the refusal toast is shown
        // before any server reply.
        assertEquals(login.getString(R.string.tip_wrong_pin), ShadowToast.getTextOfLatestToast());

        type(R.id.pin_edit_box, pinSentTo(phone));
        click(R.id.sign_up_btn);
        Accounts.until(new Callable<Boolean>() {
            public Boolean call() {
                return login.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof CreateProfileFragment;
            }
        });
        // The first name typed at sign-up carries over into the profile form.
        assertEquals("Ann", ((EditText) login.findViewById(R.id.firstname_edit_box)).getText().toString());
        Long account = AppConfiguration.get().ACCOUNT_ID;
        // Once the profile form shows, PROFILE_ID already holds the new account's profile.
        assertEquals(Accounts.profile(account).ID, AppConfiguration.get().PROFILE_ID);

        click(R.id.done_btn);
        // Done is refused with a toast while no icon has been chosen.
        assertEquals(login.getString(R.string.choose_icon), ShadowToast.getTextOfLatestToast());
        click(R.id.head_icon_view);
        // Tapping the icon opens CropImageActivity.
        assertEquals(CropImageActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // what the cropper posts once the new icon is uploaded
        EventBus.getBus().post(new ChangedHeadIconEvent());
        type(R.id.description_edit_box, "Birdwatcher");
        click(R.id.done_btn);
        untilHome();
        Event profile = Accounts.profile(account);
        assertEquals("Birdwatcher", profile.Description);
        // After going home, the host user's UserID is the phone number used to sign up.
        assertEquals(phone, UserProxy.getInstance().getHostUser().UserID);
    }

    @Test
    public void theRightPasswordSignsInAndAWrongOneIsRefused() throws Exception {
        User account = Accounts.newAccount("Bo", "Ng", "secret12");
        chooseIdLogin();
        type(R.id.email_edit_box, account.UserID);
        // The wrong password, secret13, differs from the real one by one character.
        type(R.id.password_edit_box, "secret13");
        click(R.id.sign_in_btn);
        untilToast("wrong password");
        // A refused sign-in leaves the login screen open.
        assertFalse(login.isFinishing());

        type(R.id.password_edit_box, "secret12");
        click(R.id.sign_in_btn);
        untilHome();
        // After a good sign-in, the configuration, the host user and the profile all point at this
        // account.
        assertEquals(account.ID, AppConfiguration.get().ACCOUNT_ID);
        assertEquals(account.ID, UserProxy.getInstance().getHostUser().ID);
        assertEquals(Accounts.profile(account.ID).ID, AppConfiguration.get().PROFILE_ID);
    }

    @Test
    public void aCancelledWeiboLoginIsReported() throws Exception {
        // The switch event starts the Weibo SSO authorize intent, which is checked on the next
        // lines.
        EventBus.getBus().post(new LoginSwitchEvent(4));
        Intent authorize = shadowOf(login).getNextStartedActivity();
        assertEquals(SsoHandler.ACTION_AUTHORIZE, authorize.getAction());
        // A cancelled result is played back to the activity, which must report Cancel and stay
        // open.
        shadowOf(login).receiveResult(authorize, Activity.RESULT_CANCELED, null);
        untilToast("Cancel");
        assertFalse(login.isFinishing());
    }

    private Object step() {
        // The idle runs pending fragment transactions before the current fragment is read.
        shadowOf(Looper.getMainLooper()).idle();
        return login.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void aNewCupidAccountAnswersTheQuestionsThenMakesItsProfile() {
        // The app setting is saved here, so the finally block can restore it even if an assertion
        // fails.
        String app = AppConfiguration.get().APP;
        AppConfiguration.get().APP = "livecupid";
        try {
            login.createProfile("Ann", "Lee", null);
            assertTrue(step() instanceof CreateCupidProfileStepOneFragment);
            // Checking a radio button is enough to move to the next step, because the test clicks
            // no next button.
            assertEquals("Female", ((RadioButton) login.findViewById(R.id.rbn_check_two)).getText().toString());
            ((RadioButton) login.findViewById(R.id.rbn_check_two)).setChecked(true);
            assertTrue(step() instanceof CreateCupidProfileStepTwoFragment);
            ((RadioButton) login.findViewById(R.id.rbn_check_one)).setChecked(true);
            assertTrue(step() instanceof CreateCupidProfileStepThreeFragment);
            ((RadioButton) login.findViewById(R.id.rbn_check_three)).setChecked(true);
            // After three answers the flow reaches the shared profile form, with the name passed
            // to createProfile.
            assertTrue(step() instanceof CreateProfileFragment);
            assertEquals("Ann", ((EditText) login.findViewById(R.id.firstname_edit_box)).getText().toString());
        } finally {
            AppConfiguration.get().APP = app;
        }
    }

    @Test
    public void aWeproProfileGoesOnToItsBioThenItsInterests() throws Exception {
        // The Wepro flow starts from a signed-in account.
        Accounts.signedIn("Ann", "Lee");
        // what the profile form posts once its verification is done or declined
        EventBus.getBus().post(new LoginSwitchEvent(39));
        assertTrue(step() instanceof WeproBioStepFragment);
        type(R.id.edt_bio_message, "Ships and sails");
        // The bio step moves on through its Next menu item, and the wait covers any delay before
        // the interests step shows.
        shadowOf(login).clickMenuItem(R.id.action_next);
        Accounts.until(new Callable<Boolean>() {
            public Boolean call() {
                return step() instanceof WeproStepFragment;
            }
        });
    }
}
