/*
 * Drives AccountActivity against the test server, with a signed-in user set up before each test.
 * The "SCREEN" extra picks which screen the activity builds. Saves and server answers arrive
 * asynchronously, so each test polls with Accounts.until until a view or server state holds. The
 * tests cover the profile edit, the password change, sign-out clearing the account state, and a QR
 * sign-in key that works only once.
 */
package com.garmeren.android.activities;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.TestServer;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.LoginCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The account's own screens: editing the profile and the password, signing out, a QR sign-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    private User me;

    @Before
    public void setUp() throws Exception {
        // Signs in a user with these first and last names; the profile test waits for the first
        // name to appear in its edit box.
        me = Accounts.signedIn("Fa", "Oz");
    }

    private static AccountActivity open(Intent intent) {
        // setup() takes the activity through create, start and resume, so its views exist when it
        // is returned.
        return Robolectric.buildActivity(AccountActivity.class, intent).setup().get();
    }

    private static AccountActivity open(int screen) {
        // The SCREEN extra chooses which of the activity's screens is built.
        return open(new Intent(RuntimeEnvironment.getApplication(), AccountActivity.class).putExtra("SCREEN", screen));
    }

    private static void type(AccountActivity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * A screen reports that it is done by finishing, so isFinishing turning true is the signal
     * waited on.
     */
    private static void untilClosed(final AccountActivity screen) throws Exception {
        Accounts.until(new Callable<Boolean>() {
            public Boolean call() {
                return screen.isFinishing();
            }
        });
    }

    @Test
    public void theProfileIsEdited() throws Exception {
        final AccountActivity edit = open(AccountActivity.UPDATE_USERINFO);
        // Waits until the loaded profile has filled the first-name box before anything is typed
        // into it.
        Accounts.until(new Callable<Boolean>() {
            public Boolean call() {
                return "Fa".equals(((EditText) edit.findViewById(R.id.firstname_edit_box)).getText().toString());
            }
        });
        type(edit, R.id.firstname_edit_box, "Fay");
        type(edit, R.id.description_edit_box, "Potter");
        // the names are saved, the description is refused: the screen stays open with the edits
        Long profileId = AppConfiguration.get().PROFILE_ID;
        // Moving PROFILE_ID by 1000 aims the save at a profile other than this user's. It is put
        // back below before the second attempt.
        AppConfiguration.get().PROFILE_ID = profileId + 1000;
        shadowOf(edit).clickMenuItem(R.id.action_done);
        Accounts.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return "Fay".equals(Accounts.profile(me.ID).FirstName);
            }
        });
        // Nothing on screen marks the refusal, so the main looper is run about ten times over a
        // second to give a close the chance to happen before checking that the screen stayed open.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(edit.isFinishing());
        AppConfiguration.get().PROFILE_ID = profileId;
        shadowOf(edit).clickMenuItem(R.id.action_done);
        // the screen closes once both of its saves are done
        untilClosed(edit);
        Event profile = Accounts.profile(me.ID);
        assertEquals("Fay", profile.FirstName);
        assertEquals("Potter", profile.Description);
        // m_Sex is unboxed to int and must be 0.
        assertEquals(0, (int) profile.m_Sex); // no gender was checked, none is saved
        // The host user held by UserProxy carries the new name too, not only the server's copy of
        // the profile.
        assertEquals("Fay", UserProxy.getInstance().getHostUser().FirstName);
    }

    @Test
    public void thePasswordChangesOnlyWithAMatchingConfirmation() throws Exception {
        AccountActivity change = open(AccountActivity.UPDATE_PASSWORD);
        type(change, R.id.old_password_edit_box, "secret12");
        type(change, R.id.new_password_edit_box, "newsecret1");
        type(change, R.id.confirm_password_edit_box, "newsecret2");
        shadowOf(change).clickMenuItem(R.id.action_done);
        // A mismatched confirmation is caught on the device: the error toast shows and the screen
        // does not close.
        assertEquals(change.getString(R.string.error_confirm_old_new_password), ShadowToast.getTextOfLatestToast());
        assertFalse(change.isFinishing());

        type(change, R.id.confirm_password_edit_box, "newsecret1");
        shadowOf(change).clickMenuItem(R.id.action_done);
        untilClosed(change);
        // The callback counts the latch down whatever the outcome; signIn.ret is read afterward,
        // and the test expects 1 after signing in with the new password.
        final CountDownLatch done = new CountDownLatch(1);
        LoginCallback signIn = new LoginCallback() {
            @Override
            public void callback(User user, String f, String l, String h) {
                done.countDown();
            }
        };
        // Signing in with the new password shows the change reached the server.
        UserProxy.getInstance().login(me.UserID, "newsecret1", null, null, null, null, null, signIn);
        TestServer.await(done);
        assertEquals(1, signIn.ret);
    }

    @Test
    public void signingOutLeavesNoAccountAndGoesBackToTheMainScreen() throws Exception {
        AccountActivity settings = open(AccountActivity.SETTINGS);
        settings.findViewById(R.id.logout_btn).performClick();
        // Logging out starts MainActivity and clears both the stored account id and the proxy's
        // host user.
        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertNull(AppConfiguration.get().ACCOUNT_ID);
        assertNull(UserProxy.getInstance().getHostUser());
    }

    /** The screen a QR code's URL opens, once it has shown the server's first answer. */
    private static AccountActivity scanned(String url) throws Exception {
        // The scanned URL travels in the URL extra to the QRCODE_SIGNIN screen.
        final AccountActivity screen = open(new Intent(RuntimeEnvironment.getApplication(), AccountActivity.class)
                .putExtra("SCREEN", AccountActivity.QRCODE_SIGNIN).putExtra("URL", url));
        // After the server's first answer the screen shows either the confirm button or the error
        // text, and either one ends the wait.
        Accounts.until(new Callable<Boolean>() {
            public Boolean call() {
                return screen.findViewById(R.id.confirm_btn).getVisibility() == View.VISIBLE
                        || screen.findViewById(R.id.error_text_view).getVisibility() == View.VISIBLE;
            }
        });
        return screen;
    }

    @Test
    public void aWebSignInCodeIsConfirmedOnceOnly() throws Exception {
        // The API prefix is built from the configured domain. The "qrcode" action answers JSON
        // whose "key" is the code, and a "qrsignin" URL carrying that key is what the screen
        // opens.
        String api = "http://" + AppConfiguration.get().getApiDomain() + "/prg/webservice?action=";
        // the web page asks the server for the code it shows
        String key = new JSONObject(new OkHttpClient().newCall(new Request.Builder().url(api + "qrcode").build())
                .execute().body().string()).getString("key");
        String url = api + "qrsignin&key=" + key;
        AccountActivity confirm = scanned(url);
        assertEquals(View.VISIBLE, confirm.findViewById(R.id.confirm_btn).getVisibility());
        // Confirming closes the screen and shows the login-success toast.
        confirm.findViewById(R.id.confirm_btn).performClick();
        untilClosed(confirm);
        assertEquals(confirm.getString(R.string.tip_login_success), ShadowToast.getTextOfLatestToast());

        // used once, or never issued, a code shows as expired
        for (String used : new String[]{url, api + "qrsignin&key=k" + System.nanoTime()}) {
            // The URL just used and one whose key is made unique by nanoTime must both hide the
            // confirm button and show the same expired message.
            AccountActivity again = scanned(used);
            assertEquals(View.GONE, again.findViewById(R.id.confirm_btn).getVisibility());
            assertEquals(again.getString(R.string.error) + " : this code has expired",
                    ((TextView) again.findViewById(R.id.error_text_view)).getText().toString());
        }
    }
}
