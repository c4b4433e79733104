/*
 * Plays one round as host against the raw IRC player, leaves the room, and then checks what
 * reached the server. The room must hold the opponent's IRC and account ids in its extra info and
 * have subtype 99 after leaving. Round 1's log must hold five messages, with only the result
 * flagged. Server writes are asynchronous, so each read is polled through waitUntil and check.
 */
package com.garmeren.android.poker;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Like;
import com.garmeren.android.poker.core.command.BaseCommand;
import com.garmeren.android.poker.fragments.GameFinishFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** What the host's app logs of its game on the server, and the room's state there. */
@RunWith(RobolectricTestRunner.class)
public class PokerLogTest {
    private PokerGame t;

    @Before
    public void setUp() throws Exception {
        t = new PokerGame(true);
    }

    @After
    public void tearDown() throws Exception {
        if (t != null) {
            t.close();
        }
    }

    @Test
    public void theGameLogAndTheRoomsEndReachTheServer() throws Exception {
        t.say("{\"action\":0,\"fromId\":\"G\",\"money\":0}");
        // The fold is tapped on the app's turn, and tap returns once the IRC side has heard one
        // FOLD.
        t.tap(R.id.fold_btn, BaseCommand.FOLD, 1);
        t.f.waitUntil("result", () -> t.count(BaseCommand.RESULT) == 1);
        Like room = t.f.like(t.f.myGid, t.room.ID);
        // The other's IRC id is its nick g, and its account ID is stored as a string.
        assertEquals(t.g, room.getExtraInfo("opponentIrcId"));
        assertEquals("" + t.f.other.ID, room.getExtraInfo("opponentAccountId"));

        // The out button asks for confirmation, and its positive button leaves the room.
        t.a.findViewById(R.id.out_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        t.f.waitUntil("finish screen", () -> t.a.findViewById(R.id.exit_btn) != null);
        // check turns the server call's exceptions into a test failure; the room reads subtype 99
        // once it has been left.
        t.f.waitUntil("room closed", () -> t.f.check(() -> t.f.like(t.f.myGid, t.room.ID).SubType == 99));
        // The log is written asynchronously, so the test waits until all five messages are stored.
        t.f.waitUntil("log stored", () -> t.f.check(() -> t.f.logged(t.room, 1).size() == 5));

        // Round 1 as the app sent it: both deals, the fold, the result (flagged), leaving.
        List<Integer> actions = new ArrayList<>();
        for (Chat c : t.f.logged(t.room, 1)) {
            BaseCommand cmd = BaseCommand.parseCommand(c.Message);
            actions.add(cmd.action);
            // Subtype 1, the flag that log sets for a win, must be on the RESULT message only.
            assertEquals(cmd.action == BaseCommand.RESULT ? 1 : 0, (int) c.SubType);
        }
        // Sorting means only which actions were logged is asserted, not their order.
        Collections.sort(actions);
        assertEquals("[1, 1, 5, 6, 7]", actions.toString());
    }
}
