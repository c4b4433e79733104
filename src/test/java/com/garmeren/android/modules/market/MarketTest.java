/*
 * Robolectric tests walk MarketFormActivity through its title, price and media steps, look the
 * posted good up in the channel listing, and open goods in ItemActivity as a second signed-up user
 * to make an offer or see a like. postGood drives the form and waits with Modules.until after each
 * menu click, because the next step's views appear only later. It hands the media step to
 * pickPhoto, which sends a picked file back through the picker activity to the form. item opens a
 * good by its ID once the offer button exists.
 */
package com.garmeren.android.modules.market;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.activities.RoomActivity;
import com.garmeren.android.events.ToLikeChatItemEvent;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.modules.Modules;
import com.garmeren.module.market.MarketFormActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A good is posted to a market channel through the form's steps; another user makes an offer on it. */
@RunWith(RobolectricTestRunner.class)
public class MarketTest {

    /**
     * Returns the first chat in the channel's listing whose title equals the given one, or null
     * when none does; equals is called on the argument, so a chat with a null Title is skipped
     * rather than throwing.
     */
    private static Chat listed(Long channel, String title) throws Exception {
        for (Chat c : Modules.listed(channel)) {
            if (title.equals(c.Title)) {
                return c;
            }
        }
        return null;
    }

    /** A file chosen through the photo or video picker the caller started for a result; hands its result back. */
    private static void pickPhoto(Activity caller) throws Exception {
        // The file holds the bytes of "pixels"; the video test later reads that word back from the
        // uploaded good's PageUrl, so the content is what shows the upload reached the server.
        File photo = File.createTempFile("photo", ".jpg");
        Files.write(photo.toPath(), "pixels".getBytes("UTF-8"));
        // The caller has just started the picker for a result; the picker's class is read from
        // that intent, and it is built with the same intent so it gets the caller's extras.
        Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
        final Activity picker = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        // The picker in turn starts a chooser for a result; answering with RESULT_OK and a file
        // URI plays the user's pick.
        Intent chooser = shadowOf(picker).getNextStartedActivityForResult().intent;
        shadowOf(picker).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The picker's result code and intent are final only once it finishes, so this waits
        // before forwarding them to the caller.
        Modules.until(new Callable<Boolean>() {
            public Boolean call() {
                return picker.isFinishing();
            }
        });
        shadowOf(caller).receiveResult(intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** A good posted with a photo (option 0) or a video (option 1). */
    private static Chat postGood(Event market, int option) throws Exception {
        Activity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MarketFormActivity.doMarketPostForm(host, market.ID, market.DeviceName, false);
        final MarketFormActivity form = Modules.started(host, MarketFormActivity.class);
        ((EditText) form.findViewById(R.id.title_edit_box)).setText("Bike");
        ((EditText) form.findViewById(R.id.content_edit_box)).setText("Red, barely used");
        // action_next leaves the title step; price_edit_box exists only on the next step, hence
        // the wait.
        shadowOf(form).clickMenuItem(R.id.action_next);
        Modules.until(new Callable<Boolean>() {
            public Boolean call() {
                return form.findViewById(R.id.price_edit_box) != null;
            }
        });
        ((EditText) form.findViewById(R.id.price_edit_box)).setText("1.05");
        // Under the de locale of the first test, this text is expected to end up as CashPoints
        // 105.
        shadowOf(form).clickMenuItem(R.id.action_next);
        Modules.until(new Callable<Boolean>() {
            public Boolean call() {
                return form.findViewById(R.id.picture_video_select_btn) != null;
            }
        });
        // The button opens a list dialog; clicking the row at position option (0 photo, 1 video)
        // chooses which picker starts, and pickPhoto then answers it.
        form.findViewById(R.id.picture_video_select_btn).performClick();
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        options.performItemClick(null, option, option);
        pickPhoto(form);
        // action_done posts the good; the listing is read only after the form finishes, otherwise
        // the good may be missing and listed returns null.
        shadowOf(form).clickMenuItem(R.id.action_done);
        Modules.until(new Callable<Boolean>() {
            public Boolean call() {
                return form.isFinishing();
            }
        });
        return listed(market.ID, "Bike");
    }

    private static ItemActivity item(Chat good) throws Exception {
        // The good is passed as the "chatId" extra; the offer button appears only after the item
        // loads, so callers can rely on it being present.
        final ItemActivity item = Robolectric.buildActivity(ItemActivity.class,
                new Intent().putExtra("chatId", good.ID)).setup().get();
        Modules.until(new Callable<Boolean>() {
            public Boolean call() {
                return item.findViewById(R.id.offer_button) != null;
            }
        });
        return item;
    }

    @Test
    @Config(qualifiers = "de") // a comma for decimals
    public void aGoodPostedThroughTheStepsIsListedWithItsPriceAndPhoto() throws Exception {
        Modules.signUp("Sal");
        Event market = Modules.channel("title", "Bazaar");
        Chat good = postGood(market, 0);
        assertNotNull(good);
        assertEquals("Red, barely used", good.Message);
        assertEquals(105, good.CashPoints.intValue());
        assertEquals(30, good.Type.intValue());
        // FileUrl names the uploaded photo after the good's ID: for ID 12, "/sc12-" must appear in
        // it.
        assertTrue(good.FileUrl.contains("/sc" + good.ID + "-"));
        // the seller's own good offers no offer or chat
        assertFalse(item(good).findViewById(R.id.offer_button).isShown());
    }

    @Test
    public void aGoodPostedWithAVideoLinksToTheUploadedVideo() throws Exception {
        Modules.signUp("Sal");
        Chat good = postGood(Modules.channel("title", "Bazaar"), 1);
        // Scanner.next reads up to the first whitespace, so this compares the first word of the
        // file at PageUrl with what pickPhoto wrote.
        assertEquals("pixels", new Scanner(new URL(good.PageUrl).openStream()).next());
    }

    @Test
    public void anOfferOpensTheRoomWithTheSellerAndIsCommentedOnTheGood() throws Exception {
        Modules.signUp("Sal");
        // The good is posted directly rather than through the form; its cashpoints value 1250 is
        // what the offer comment later carries in PhotoID.
        final Chat good = Modules.post(Modules.channel("title", "Bazaar").ID, "title", "Bike", "type", 30, "cashpoints", 1250);
        Modules.signUp("Bo");
        ItemActivity item = item(good);
        assertTrue(item.findViewById(R.id.offer_button).isShown());
        item.findViewById(R.id.offer_button).performClick();
        final List<Comment> comments = new ArrayList<>();
        // Polls the good's comments, clearing the list first so an earlier pass leaves nothing
        // behind for the next fetch to add to.
        Modules.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                comments.clear();
                Modules.fetch(good.ID, comments);
                return !comments.isEmpty();
            }
        });
        assertEquals("offer it.", comments.get(0).Message);
        assertEquals(1250, comments.get(0).PhotoID.intValue());
        Intent room = shadowOf(item).getNextStartedActivity();
        assertEquals(RoomActivity.class.getName(), room.getComponent().getClassName());
    }

    @Test
    public void aLikeOnAGoodShowsUnderIt() throws Exception {
        Modules.signUp("Sal");
        Chat good = Modules.post(Modules.channel("title", "Bazaar").ID, "title", "Bike", "type", 30, "cashpoints", 1250);
        Modules.signUp("Bo");
        final ItemActivity item = item(good);
        final RecyclerView list = (RecyclerView) item.findViewById(R.id.list_view);
        // The like is sent as a bus event rather than a tap; the item's list must then show "Like
        // it.".
        EventBus.getBus().post(new ToLikeChatItemEvent(true));
        Modules.until(new Callable<Boolean>() {
            public Boolean call() {
                // Scrolling to position 1 on every pass gets that row bound before Modules.shows
                // looks for its text.
                list.scrollToPosition(1);
                return Modules.shows(item, "Like it.");
            }
        });
    }
}
