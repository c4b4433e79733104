/*
 * Tests the job flow on ItemActivity as owner and worker take turns: a worker offers a price
 * through the offer dialog, the owner accepts it from JobOfferListActivity, the worker reports the
 * work done, and the owner finishes and rates it. Between steps Modules.actAs switches the acting
 * user, and the job is fetched again so that SubType, OriginalID, CashPoints and PhotoID reflect
 * the server's state. open waits until the offer button's label starts with the expected text,
 * dialog waits for the newest AlertDialog to show, and finished waits for the screen to close
 * before fetching the job again.
 */
package com.garmeren.android.modules.job;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;
import com.garmeren.android.modules.Modules;
import com.garmeren.module.job.JobOfferListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A job is offered on, the offer accepted, the work reported done, then finished and rated by its owner; offer rules. */
@RunWith(RobolectricTestRunner.class)
public class JobTest {

    /**
     * The label depends on who looks: a worker sees the offer string, the owner a count followed
     * by a space ("1 ", "0 "); "" matches any label, so it only waits for the button to appear.
     */
    private static ItemActivity open(final Chat job, final String offerLabel) throws Exception {
        final ItemActivity item = Robolectric.buildActivity(ItemActivity.class,
                new Intent().putExtra("chatId", job.ID)).setup().get();
        Modules.until(new Callable<Boolean>() {
            public Boolean call() {
                TextView offer = (TextView) item.findViewById(R.id.offer_button);
                return offer != null && offer.getText().toString().startsWith(offerLabel);
            }
        });
        return item;
    }

    private static AlertDialog dialog() throws Exception {
        Modules.until(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Returns the job fetched again from the server once the item screen is finishing.
     */
    private static Chat finished(final ItemActivity item, final Chat job) throws Exception {
        Modules.until(new Callable<Boolean>() {
            public Boolean call() {
                return item.isFinishing();
            }
        });
        return Modules.fetch(job.ID, null);
    }

    @Test
    @Config(qualifiers = "de") // a comma for decimals
    public void aJobIsOfferedOnAcceptedDoneFinishedAndRated() throws Exception {
        User owner = Modules.signUp("Ow");
        Event board = Modules.channel("title", "Jobs");
        // The job starts with 5000 cash points; the accepted offer below replaces them.
        Chat job = Modules.post(board.ID, "title", "Fix the sink", "type", 28, "cashpoints", 5000);

        User worker = Modules.signUp("Wo");
        ItemActivity item = open(job, string(R.string.offer));
        item.findViewById(R.id.offer_button).performClick();
        AlertDialog offer = dialog();
        ((EditText) offer.findViewById(R.id.set_price)).setText("40.1");
        ((EditText) offer.findViewById(R.id.set_remarks)).setText("Tomorrow");
        offer.findViewById(R.id.offer_job).performClick();
        final TextView offerButton = (TextView) item.findViewById(R.id.offer_button);
        Modules.until(new Callable<Boolean>() {
            public Boolean call() {
                return offerButton.getText().toString().equals(offerButton.getContext().getString(R.string.del_offer));
            }
        });

        Modules.actAs(owner);
        // The owner's label begins with "1 ", the one offer just made.
        item = open(job, "1 ");
        item.findViewById(R.id.offer_button).performClick();
        final JobOfferListActivity offers = Modules.started(item, JobOfferListActivity.class);
        ListView rows = (ListView) offers.findViewById(R.id.offer_list_view);
        // Clicks the first, and only, offer in the list.
        rows.performItemClick(null, 0, 0);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Modules.until(new Callable<Boolean>() {
            public Boolean call() {
                return offers.isFinishing();
            }
        });
        job = Modules.fetch(job.ID, null);
        // SubType moves 1, 2, 3 as the job is accepted, reported done and finished.
        assertEquals(1, job.SubType.intValue());
        // Only the absolute value of OriginalID is compared with the worker's id; its sign is not
        // checked.
        assertEquals(worker.ID, Long.valueOf(Math.abs(job.OriginalID)));
        assertEquals(4010, job.CashPoints.intValue());

        Modules.actAs(worker);
        item = open(job, "");
        item.findViewById(R.id.finish_button).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        job = finished(item, job);
        assertEquals(2, job.SubType.intValue());

        Modules.actAs(owner);
        item = open(job, "");
        item.findViewById(R.id.finish_button).performClick();
        ListView options = dialog().getListView();
        // The first option of the owner's finish dialog leads to the rating dialog.
        options.performItemClick(null, 0, 0);
        AlertDialog rating = dialog();
        ((MaterialRatingBar) rating.findViewById(R.id.rtb_core)).setRating(4f);
        rating.findViewById(R.id.tv_done).performClick();
        job = finished(item, job);
        assertEquals(3, job.SubType.intValue());
        // The rating of 4 set above comes back as PhotoID.
        assertEquals(4, job.PhotoID.intValue());
        List<Comment> comments = new ArrayList<>();
        Modules.fetch(job.ID, comments);
        // The rating also leaves a text comment, very_satisfied for four stars, as the newest
        // comment.
        assertEquals(item.getString(R.string.very_satisfied), comments.get(0).Message);
    }

    @Test
    public void anOfferNeedsAPriceAndCanBeWithdrawnAndAnOwnerWithoutOffersIsTold() throws Exception {
        Modules.signUp("Ow");
        Chat job = Modules.post(Modules.channel("title", "Jobs").ID, "title", "Paint", "type", 28);
        // An owner with no offers sees a label starting with "0 "; pressing it shows none_offers.
        final ItemActivity mine = open(job, "0 ");
        mine.findViewById(R.id.offer_button).performClick();
        Modules.until(new Callable<Boolean>() {
            public Boolean call() {
                return Modules.shows(mine, string(R.string.none_offers));
            }
        });

        Modules.signUp("Wo");
        final ItemActivity item = open(job, string(R.string.offer));
        final TextView offerButton = (TextView) item.findViewById(R.id.offer_button);
        offerButton.performClick();
        AlertDialog offer = dialog();
        // Pressing with the price box empty shows estimate_job; the same dialog is used again
        // below, so it must still be open.
        offer.findViewById(R.id.offer_job).performClick();
        Modules.until(new Callable<Boolean>() {
            public Boolean call() {
                return Modules.shows(item, string(R.string.estimate_job));
            }
        });
        ((EditText) offer.findViewById(R.id.set_price)).setText(".");
        // "." is no number: the button label stays at the offer string, checked at once.
        offer.findViewById(R.id.offer_job).performClick();
        assertEquals(string(R.string.offer), offerButton.getText().toString());
        ((EditText) offer.findViewById(R.id.set_price)).setText("40");
        // "40" is accepted, and the label switches to del_offer.
        offer.findViewById(R.id.offer_job).performClick();
        Modules.until(new Callable<Boolean>() {
            public Boolean call() {
                return offerButton.getText().toString().equals(string(R.string.del_offer));
            }
        });
        // Pressing del_offer withdraws the offer, and the label returns to the offer string.
        offerButton.performClick();
        Modules.until(new Callable<Boolean>() {
            public Boolean call() {
                return offerButton.getText().toString().equals(string(R.string.offer));
            }
        });
        List<Comment> comments = new ArrayList<>();
        Modules.fetch(job.ID, comments);
        // After the withdrawal no comment is left on the job.
        assertTrue(comments.isEmpty());
    }

    private static String string(int id) {
        // Reads strings from the test application, so it works before any activity exists and
        // follows the test's configured locale.
        return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
    }
}
