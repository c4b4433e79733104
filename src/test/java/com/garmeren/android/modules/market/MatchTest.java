/*
 * Signs up an organiser and opens MatchFormActivity through doMarchForm. It fills the form's three
 * pages, using next to move on and wait, and reads the posted chat back from the league channel. A
 * second account opens ItemActivity and reserves, first unpaid, where no comment must appear. It
 * then reserves again with PaySDKCore.answerPaid(true), waits for the ordered label and checks the
 * order comment. A finally block resets answerPaid.
 */
package com.garmeren.android.modules.market;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.modules.Modules;
import com.garmeren.android.plugin.paypal.PaySDKCore;
import com.garmeren.module.market.MatchFormActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A match is posted through the form's three steps; a viewer reserves it, which holds only once paid. */
@RunWith(RobolectricTestRunner.class)
public class MatchTest {

    /**
     * Clicks the menu item, then waits for nextView to exist, or for the form to finish when
     * nextView is 0, which marks the last step.
     */
    private static void next(final Activity form, int menu, final int nextView) throws Exception {
        shadowOf(form).clickMenuItem(menu);
        Modules.until(new Callable<Boolean>() {
            public Boolean call() {
                return nextView == 0 ? form.isFinishing() : form.findViewById(nextView) != null;
            }
        });
    }

    private static void type(Activity form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    /**
     * Waits for a showing dialog other than before, so a dialog left from an earlier step isn't
     * taken for the new one; with null, any showing dialog counts.
     */
    private static Dialog shown(final Dialog before) throws Exception {
        Modules.until(new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d != before && d.isShowing();
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Notes the current dialog first, so shown waits for the one this click opens, then confirms
     * in it.
     */
    private static void reserve(ItemActivity item) throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        item.findViewById(R.id.pay_one_button).performClick();
        shown(before).findViewById(R.id.tv_enter_pay).performClick();
    }

    @Test
    public void aMatchPostedThroughTheStepsIsReservedOnlyOncePaid() throws Exception {
        Modules.signUp("Org");
        Event league = Modules.channel("title", "League");
        Activity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // doMarchForm starts the form from host, and started builds the activity from that intent.
        MatchFormActivity.doMarchForm(host, league.ID, "League", false);
        MatchFormActivity form = Modules.started(host, MatchFormActivity.class);
        type(form, R.id.title_edit_box, "Final");
        type(form, R.id.player_edit_box, "Reds v Blues");
        next(form, R.id.action_next, R.id.start_date_edit_box);

        // A year after the current one; the stored start time is checked against it below.
        // Calendar months count from 0, so 5 is June.
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        form.findViewById(R.id.start_date_edit_box).performClick();
        DatePickerDialog date = (DatePickerDialog) shown(null);
        date.updateDate(year, 5, 1);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        form.findViewById(R.id.start_time_edit_box).performClick();
        ((AlertDialog) shown(date)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the dialogs' pending callbacks before the next fields are typed.
        shadowOf(Looper.getMainLooper()).idle();
        type(form, R.id.match_content_edit_box, "Football");
        type(form, R.id.match_earn_edit_box, "A cup");
        // "0.29" is stored as 29 cash points, as checked below.
        type(form, R.id.cash_edit_box, "0.29");
        next(form, R.id.action_next, R.id.eggs_content_edit_box);
        type(form, R.id.eggs_content_edit_box, "Goals");
        // the local video option shows the video picker in place of the link
        ((RadioGroup) form.findViewById(R.id.rg_choose_data)).getChildAt(1).performClick();
        assertEquals(View.VISIBLE, form.findViewById(R.id.ll_video).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.ll_link).getVisibility());
        form.findViewById(R.id.rbn_link_rtmp).performClick();
        type(form, R.id.link_content_edit_box, "rtmp://live.example/final");
        next(form, R.id.action_done, 0);

        // The new match is taken as the first chat the league lists.
        final Chat match = Modules.listed(league.ID).get(0);
        assertEquals("Final", match.Title);
        assertEquals(34, match.Type.intValue());
        assertEquals(20, match.SubType.intValue());
        assertEquals(29, match.CashPoints.intValue());
        Calendar start = Calendar.getInstance();
        // The "time" extra holds the start in epoch milliseconds.
        start.setTimeInMillis(Long.parseLong(match.getExtraInfo("time")));
        assertEquals(year, start.get(Calendar.YEAR));

        // Vi becomes the signed-in viewer, so the reservation does not come from the organiser.
        Modules.signUp("Vi");
        final ItemActivity item = Robolectric.buildActivity(ItemActivity.class,
                new Intent().putExtra("chatId", match.ID)).setup().get();
        Modules.until(new Callable<Boolean>() {
            public Boolean call() {
                return item.findViewById(R.id.pay_one_button) != null;
            }
        });
        reserve(item);
        Modules.until(new Callable<Boolean>() {
            public Boolean call() {
                // Any toast counts as the reply to the unpaid attempt.
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        List<Comment> comments = new ArrayList<>();
        Modules.fetch(match.ID, comments);
        // Without a paid answer, the reservation leaves no comment on the match.
        assertTrue(comments.isEmpty());

        PaySDKCore.answerPaid(true);
        try {
            reserve(item);
            Modules.until(new Callable<Boolean>() {
                public Boolean call() {
                    return item.getString(R.string.ordered).equals(
                            ((TextView) item.findViewById(R.id.pay_one_button)).getText().toString());
                }
            });
        } finally {
            // Reset even if the wait fails, so no later test starts paid.
            PaySDKCore.answerPaid(false);
        }
        // comments is still empty from the first fetch, so index 0 is this fetch's first comment.
        Modules.fetch(match.ID, comments);
        assertEquals("offer it.", comments.get(0).Message);
        // PhotoID carries the match's 29 cash points.
        assertEquals(29, comments.get(0).PhotoID.intValue());
    }
}
