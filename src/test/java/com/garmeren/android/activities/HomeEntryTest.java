/*
 * Checks three ways into MainActivity, each after setUp has started the test server and signed a
 * user in. A notification intent must lead MainActivity to start ItemActivity, with the item and
 * event ids passed on as chatId and followingId. A saved ltMenu must give a drawer that the
 * top-left button opens. A homeStyle system property of 202 must install MainCupidFragment. Each
 * waits with Accounts.until because the screens settle asynchronously, and the property is cleared
 * in finally so that it can't leak into other tests.
 */
package com.garmeren.android.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.TestServer;
import com.garmeren.android.fragments.DrawerMenuFragment;
import com.garmeren.module.cupid.fragment.MainCupidFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The other ways into the home screen: a tapped notification, the drawer's menu button, another home style. */
@RunWith(RobolectricTestRunner.class)
public class HomeEntryTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every test starts signed in against a running server.
        TestServer.start();
        Accounts.signedIn("Eve", "Entry");
    }

    @Test
    public void aTappedNotificationOpensItsItem() throws Exception {
        // The extras mimic a tapped notification: its flag, event, item, item type and action.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("notification", true)
                .putExtra("eventId", 2000002L).putExtra("itemId", 77L).putExtra("itemType", 0).putExtra("itemAction", 0);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, push).setup().get();
        Accounts.until(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(main).peekNextStartedActivity() != null;
            }
        });
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(ItemActivity.class.getName(), opened.getComponent().getClassName());
        // The item id goes on as chatId and the event id as followingId, both as serializable
        // Longs, so the L suffixes are needed for the boxed values to be equal.
        assertEquals(77L, opened.getSerializableExtra("chatId"));
        assertEquals(2000002L, opened.getSerializableExtra("followingId"));
    }

    /** Offline, the saved configuration holds: here its ltMenu, which gives the home a drawer. */
    @Test
    public void withLtMenuTheTopBarsMenuButtonOpensTheDrawer() throws Exception {
        // Saved, and CONFIG_URL pointed at a local address the app can't load from, before the
        // activity exists, so only the saved value can shape the home.
        AppConfiguration.get().ltMenu = 3;
        AppConfiguration.save();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
                RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData
                .putString("CONFIG_URL", "http://127.0.0.1:9/config");
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Accounts.until(new Callable<Boolean>() {
            public Boolean call() {
                return main.findViewById(R.id.top_left_btn) != null
                        && main.findViewById(R.id.top_left_btn).getVisibility() == View.VISIBLE;
            }
        });
        final DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.main_drawer_layout);
        // The drawer container holds the DrawerMenuFragment, and the drawer starts closed.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_drawer_container) instanceof DrawerMenuFragment);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        main.findViewById(R.id.top_left_btn).performClick();
        // An offscreen 480 by 800 canvas that the window is drawn into on each poll.
        final Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        Accounts.until(new Callable<Boolean>() {
            public Boolean call() {
                // the drawer slides in as the window draws
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                main.getWindow().getDecorView().draw(canvas);
                // isDrawerOpen turns true only once the slide has finished, so the poll repeats
                // idle-and-draw until then.
                return drawer.isDrawerOpen(GravityCompat.START);
            }
        });
    }

    /** The replacement server's homeStyle setting 202: the cupid home, its top bar set over its tabs. */
    @Test
    public void homeStyle202StartsTheCupidHome() throws Exception {
        // Set before MainActivity is built, so the configuration it loads carries homeStyle 202.
        System.setProperty("homeStyle", "202");
        try {
            final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            Accounts.until(new Callable<Boolean>() {
                public Boolean call() {
                    // The wait ends once top_title exists and is GONE, which happens after the
                    // cupid home has set up its top bar.
                    return main.findViewById(R.id.top_title) != null
                            && main.findViewById(R.id.top_title).getVisibility() == View.GONE;
                }
            });
            // The loaded configuration itself must now hold 202.
            assertEquals(202, (int) AppConfiguration.get().homeStyle);
            assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof MainCupidFragment);
        } finally {
            // Cleared even on failure, so other tests don't get this home style.
            System.clearProperty("homeStyle");
        }
    }
}
