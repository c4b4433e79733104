/*
 * Walks the market, match and forum forms through their steps, checking that each menu press made
 * with a required box empty, or with a price that is no valid number, is refused with the expected
 * message and does not bring up the next step's box. open starts a form from a bare host through
 * the form's static launcher and takes the started activity from Modules.started. type, pick,
 * refused and next then act on that form; next moves on only once the boxes are valid. A form's
 * steps must be taken in order, since a step's boxes exist only after the previous step was
 * accepted.
 */
package com.garmeren.android.modules;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.garmeren.android.R;
import com.garmeren.module.forum.ForumFormActivity;
import com.garmeren.module.market.MarketFormActivity;
import com.garmeren.module.market.MatchFormActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Each form step refuses to go on while a box it requires is empty (or a price is no number), telling which one. */
@RunWith(RobolectricTestRunner.class)
public class FormRefusalTest {

    /** Presses the menu item; the step tells "refusal" and the next step's box does not appear. */
    private static void refused(final Activity form, int menu, final String refusal, int nextBox) throws Exception {
        // The shadow clicks the options item directly, as a press on that menu item would.
        shadowOf(form).clickMenuItem(menu);
        Modules.until(new Callable<Boolean>() {
            public Boolean call() {
                return Modules.shows(form, refusal);
            }
        });
        // The refusal message alone is not enough: the next step's box must also still be absent.
        assertNull(form.findViewById(nextBox));
    }

    private static void next(final Activity form, final int nextBox) throws Exception {
        shadowOf(form).clickMenuItem(R.id.action_next);
        Modules.until(new Callable<Boolean>() {
            public Boolean call() {
                return form.findViewById(nextBox) != null;
            }
        });
    }

    /**
     * Each launcher gets channel id 1 and a title; any type other than the market and match forms
     * falls to the forum launcher.
     */
    private static <T extends Activity> T open(Class<T> type) {
        Activity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        if (type == MarketFormActivity.class) {
            MarketFormActivity.doMarketPostForm(host, 1L, "Market", false);
        } else if (type == MatchFormActivity.class) {
            MatchFormActivity.doMarchForm(host, 1L, "Matches", false);
        } else {
            ForumFormActivity.doChatMsgForm(host, 1L, "Forum", false);
        }
        // Modules.started returns the activity the launcher asked the host to start, cast to the
        // requested type.
        return Modules.started(host, type);
    }

    private static void type(Activity form, int box, String text) {
        ((EditText) form.findViewById(box)).setText(text);
    }

    /** Opens the box's picker and takes the value it offers. */
    private static void pick(Activity form, int box) throws Exception {
        // The dialog shown before the click is remembered, so the wait can tell the picker's new
        // dialog from any earlier one.
        final Dialog before = ShadowDialog.getLatestDialog();
        form.findViewById(box).performClick();
        Modules.until(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after the positive click runs whatever it posted, so the picked value is in the
        // box before the next step reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void emptyRequiredBoxesAreRefusedStepByStep() throws Exception {
        Modules.signUp("Em");
        MarketFormActivity market = open(MarketFormActivity.class);
        type(market, R.id.content_edit_box, "Red");
        // With only the content filled, the first step refuses for the missing title.
        refused(market, R.id.action_next, market.getString(R.string.enter_title), R.id.price_edit_box);
        type(market, R.id.title_edit_box, "Bike");
        next(market, R.id.price_edit_box);
        // An empty price is refused with price_error_two, "0" with price_error_one, and "." (no
        // number) again with price_error_two; only "3" lets the form go on.
        refused(market, R.id.action_next, market.getString(R.string.price_error_two), R.id.picture_video_select_btn);
        type(market, R.id.price_edit_box, "0");
        refused(market, R.id.action_next, market.getString(R.string.price_error_one), R.id.picture_video_select_btn);
        type(market, R.id.price_edit_box, ".");
        refused(market, R.id.action_next, market.getString(R.string.price_error_two), R.id.picture_video_select_btn);
        type(market, R.id.price_edit_box, "3");
        next(market, R.id.picture_video_select_btn);
        // The last step's done item is refused while no picture or video has been chosen.
        refused(market, R.id.action_done, market.getString(R.string.choose_image_video), 0);

        MatchFormActivity match = open(MatchFormActivity.class);
        type(match, R.id.title_edit_box, "Final");
        // The title alone is not enough; the step asks for the player first.
        refused(match, R.id.action_next, match.getString(R.string.enter_player), R.id.start_date_edit_box);
        type(match, R.id.player_edit_box, "Reds");
        next(match, R.id.start_date_edit_box);
        type(match, R.id.match_content_edit_box, "Football");
        type(match, R.id.match_earn_edit_box, "A cup");
        type(match, R.id.cash_edit_box, "1");
        // With date and time still unset the step refuses with a literal message, not a string
        // resource; picking both below leaves only the cash, set to "." so that the next refusal
        // is about the amount.
        refused(match, R.id.action_next, "必须填写比赛日期和时间..", R.id.eggs_content_edit_box);
        pick(match, R.id.start_date_edit_box);
        pick(match, R.id.start_time_edit_box);
        type(match, R.id.cash_edit_box, ".");
        refused(match, R.id.action_next, "请设置本场赛事的金额..", R.id.eggs_content_edit_box);

        ForumFormActivity forum = open(ForumFormActivity.class);
        type(forum, R.id.title_edit_box, "Tomatoes");
        // The forum's first step refuses while the content is empty.
        refused(forum, R.id.action_next, forum.getString(R.string.enter_content), R.id.link_edit_box);
    }
}
