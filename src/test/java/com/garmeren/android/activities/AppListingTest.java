/*
 * Drives AllAppsActivity, the form that lists an app in a category, against the replacement
 * server. setUp signs up through Posting and builds the channels Menu, APPS and Games plus a Home
 * channel. Each test starts the form from a plain host activity, fills its fields, picks logo and
 * cover through PickPhotoActivity and a place through PinMapActivity, then presses done. submit
 * polls the server until the listing and its single cover comment exist and the form has finished.
 * The second test checks that a blank name brings a toast and lists nothing.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.TestServer;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** App listings: the form under the home menu's "APPS" categories. */
@RunWith(RobolectricTestRunner.class)
public class AppListingTest {
    /**
     * The category the listings go into; submit and the refusal check read its chat list.
     */
    private Event games;
    /**
     * A plain activity that starts the forms; tests take each started intent from its shadow.
     */
    private Activity host;

    /** Home's menu holds "APPS", whose category menu is itself, holding "Games". */
    @Before
    public void setUp() throws Exception {
        Posting.signUp();
        Event menu = Posting.newChannel("Menu", null, null);
        Event apps = Posting.newChannel("APPS", menu.ID, null);
        games = Posting.newChannel("Games", apps.ID, null);
        List<NameValue> kMenu = NameValue.list();
        kMenu.add(new NameValue("transferinfo", "#kMenu=" + apps.ID));
        Posting.eventApi(apps.ID, kMenu);
        AppConfiguration.get().homeId = Posting.newChannel("Home", null, "#jMenu=" + menu.ID).ID;
        // Used only as the starting point for the forms' intents.
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Controller of the form opened last, kept so the next open can destroy it first.
     */
    private ActivityController<AllAppsActivity> shown;

    /** Opens the form; a form shown before has finished and is destroyed, as Android would (it leaves the bus). */
    private AllAppsActivity open(Intent intent) throws Exception {
        if (shown != null) {
            shown.destroy();
        }
        shown = Robolectric.buildActivity(AllAppsActivity.class, intent).setup();
        final AllAppsActivity form = shown.get();
        Posting.until(new Callable<Boolean>() {
            public Boolean call() {
                // Waits until the type spinner holds exactly one entry before the test fills the
                // form.
                return ((Spinner) form.findViewById(R.id.type_spinner)).getCount() == 1;
            }
        });
        return form;
    }

    /**
     * Fills every text field; the caller supplies the name, so the refusal test can pass a blank
     * one.
     */
    private static void fill(Activity form, String name) {
        ((EditText) form.findViewById(R.id.name_et)).setText(name);
        ((EditText) form.findViewById(R.id.info_et)).setText("Songs of garden birds");
        ((EditText) form.findViewById(R.id.ios_et)).setText("http://example.test/ios");
        ((EditText) form.findViewById(R.id.android_et)).setText("http://example.test/android");
        ((EditText) form.findViewById(R.id.web_et)).setText("http://example.test/web");
    }

    /** A photo through the photo picker for the slot (logo or cover). */
    private static void pick(AllAppsActivity form, int slot, String photo) throws Exception {
        form.findViewById(slot).performClick();
        // The click has to come first: it starts the picker whose result is then fed back to the
        // form.
        Posting.returnResult(form, Posting.pick(form, PickPhotoActivity.class, Posting.photo(photo)));
    }

    /** Logo and cover through the photo picker, and (when asked) the place through the pin screen. */
    private static void pickImagesAndPlace(AllAppsActivity form, String logo, String cover, boolean place) throws Exception {
        pick(form, R.id.logo_layout, logo);
        pick(form, R.id.cover_layout, cover);
        if (place) {
            form.findViewById(R.id.location_layout).performClick();
            // The pin screen is built from the intent the form started for a result, so it sees
            // the form's extras.
            PinMapActivity pin = Robolectric.buildActivity(PinMapActivity.class, shadowOf(form).getNextStartedActivityForResult().intent).setup().get();
            ((EditText) pin.findViewById(R.id.lat_edit_box)).setText("45.76");
            ((EditText) pin.findViewById(R.id.lng_edit_box)).setText("4.84");
            // Done on the pin screen; the latitude 45.76 is checked later on the listing.
            shadowOf(pin).clickMenuItem(R.id.action_done);
            Posting.returnResult(form, pin);
        }
    }

    private static List<Comment> comments(Chat chat) throws Exception {
        final AtomicReference<List<Comment>> list = new AtomicReference<>();
        final CountDownLatch done = new CountDownLatch(1);
        // Reads the listing's comments through its FollowingID and ID.
        CommentProxy.getInstance().getList(chat.FollowingID, chat.ID, 6, null, true, null, null, new CommentListCallback() {
            @Override
            public void callback(List<Comment> comments) {
                list.set(comments);
                done.countDown();
            }
        });
        TestServer.await(done);
        return list.get();
    }

    /** Done, then wait for the listing and its cover comment (sent after the screen closed). */
    private Chat submit(final AllAppsActivity form, final String name, final String cover) throws Exception {
        shadowOf(form).clickMenuItem(R.id.action_done);
        final AtomicReference<Chat> listed = new AtomicReference<>();
        Posting.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Cleared on each poll, so only a listing in the current list counts; among
                // several with the name, the last one wins.
                listed.set(null);
                for (Chat c : Posting.list(games.ID).chats) {
                    // A match also needs a non-empty FileUrl, which the first test reads back as
                    // the logo.
                    if (name.equals(c.Title) && c.FileUrl != null && !c.FileUrl.isEmpty()) listed.set(c);
                }
                List<Comment> cs = listed.get() == null ? null : comments(listed.get());
                // Done only when the form has finished, the listing has exactly one comment and
                // that comment's page holds the expected cover text; for an edit this means the
                // new cover replaced the old one rather than adding a second.
                return form.isFinishing() && cs != null && cs.size() == 1 && cover.equals(Posting.read(cs.get(0).PageUrl));
            }
        });
        return listed.get();
    }

    @Test
    public void anAppIsListedWithLogoAndCoverThenEditedFromItsPage() throws Exception {
        AllAppsActivity.creatApp(host, games);
        AllAppsActivity add = open(shadowOf(host).getNextStartedActivity());
        fill(add, "Birdsong");
        pickImagesAndPlace(add, "logo one", "cover one", true);
        Chat chat = submit(add, "Birdsong", "cover one");
        assertEquals(40, (int) chat.Type);
        assertEquals("logo one", Posting.read(chat.FileUrl));
        // The store links and the category name travel in ExtraInfo as tagged values.
        assertTrue(chat.ExtraInfo.contains("#iOSPath=http://example.test/ios") && chat.ExtraInfo.contains("#appType=Games"));
        assertEquals(45.76, chat.Lat, 1e-9);

        // edited from the item page, which is open meanwhile
        Robolectric.buildActivity(ItemActivity.class, new Intent(host, ItemActivity.class).putExtra("chatId", chat.ID)).create();
        Posting.until(new Callable<Boolean>() {
            public Boolean call() {
                return ItemActivity.instance != null;
            }
        });
        // Opens the form on the existing listing; open destroys the add form first.
        AllAppsActivity.goActivity(host, chat.ID, 1);
        AllAppsActivity edit = open(shadowOf(host).getNextStartedActivity());
        // The edit form arrives filled with the listing's current name.
        assertEquals("Birdsong", ((EditText) edit.findViewById(R.id.name_et)).getText().toString());
        ((EditText) edit.findViewById(R.id.name_et)).setText("Birdsong 2");
        // picked the other way round, each still goes to its own slot
        pick(edit, R.id.cover_layout, "cover two");
        pick(edit, R.id.logo_layout, "logo two");
        Chat edited = submit(edit, "Birdsong 2", "cover two");
        // The same listing is updated; no new one is made.
        assertEquals(chat.ID, edited.ID);
        assertEquals("logo two", Posting.read(edited.FileUrl));
    }

    @Test
    public void anAppWithoutANameIsRefused() throws Exception {
        AllAppsActivity.creatApp(host, games);
        AllAppsActivity add = open(shadowOf(host).getNextStartedActivity());
        // A name made only of spaces counts as no name.
        fill(add, "  ");
        pickImagesAndPlace(add, "logo", "cover", true);
        shadowOf(add).clickMenuItem(R.id.action_done);
        // Runs what the done click posted, so the toast exists before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(add.getString(R.string.app_add_info_info), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        // Nothing reached the server's Games list.
        assertTrue(Posting.list(games.ID).chats.isEmpty());
    }
}
