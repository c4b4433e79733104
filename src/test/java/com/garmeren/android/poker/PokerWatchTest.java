/*
 * Drives a poker room between two other accounts through a PokerFixture and checks what this app's
 * PokerGameActivity shows to a spectator. setUp creates the room record, whose extrainfo carries
 * the host and opponent IRC ids. It then enters the second player and logs two deal messages,
 * which both tests build on. One test plays a live raise through an IrcServer.Client speaking as
 * the host. The other appends the rest of a finished round to the log and expects a replay that
 * ends in a dialog.
 */
package com.garmeren.android.poker;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.garmeren.android.IrcServer;
import com.garmeren.android.model.Like;
import com.garmeren.android.poker.activities.PokerGameActivity;
import com.garmeren.android.service.IMService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static com.garmeren.android.poker.PokerGame.texts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A game between two other accounts, watched live and replayed from its log by this app. */
@RunWith(RobolectricTestRunner.class)
public class PokerWatchTest {
    /**
     * A fresh fixture per test; it holds the accounts and the server side until tearDown closes
     * it.
     */
    private PokerFixture f;
    private Like room;
    /**
     * IRC ids of the host (h) and the opponent (g); h ends in a suffix taken from the clock, so it
     * varies between runs.
     */
    private String h, g;

    @Before
    public void setUp() throws Exception {
        f = new PokerFixture();
        h = "A" + f.other.ID + "t" + System.nanoTime() % 100000;
        g = "A" + f.third.ID + "t12345";
        room = f.like(f.otherGid, null, "title", "Bo vs Cy", "type", 69, "cashpoints", 10, "points", 0, "subtype", 50,
                "extrainfo", "#pokerIrcHostId=" + h + " #opponentAccountId=" + f.third.ID + " #opponentIrcId=" + g
                        + " #opponentUserName=Cy Test");
        // Its second player enters: to anyone else the room is now one to watch.
        f.enter(f.thirdGid, room);
        // Deal messages: the host gets cards 14 and 13 and the opponent two 8s; the tests expect
        // them to show as A, K and 8, 8.
        f.log(f.otherGid, room, 1, false, say("{\"action\":1,\"fromId\":\"H\",\"belongId\":\"H\",\"tableState\":0,\"cards\":[{\"num\":14,\"suit\":0},{\"num\":13,\"suit\":0}]}"));
        f.log(f.otherGid, room, 1, false, say("{\"action\":1,\"fromId\":\"H\",\"belongId\":\"G\",\"tableState\":0,\"cards\":[{\"num\":8,\"suit\":3},{\"num\":8,\"suit\":1}]}"));
    }

    @After
    public void tearDown() throws Exception {
        f.close();
    }

    /**
     * Swaps the placeholders H and G for the real ids. The JSON in these tests has no other
     * capital H or G, so only the placeholders change.
     */
    private String say(String json) {
        return json.replace("H", h).replace("G", g);
    }

    /**
     * Card texts with empty slots dropped, so only the cards actually shown are compared.
     */
    private static List<String> shown(PokerGameActivity a, int id) {
        return texts(a, id).stream().filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }

    @Test
    public void aSpectatorSeesTheHandSoFarThenTheLiveMoves() throws Exception {
        // The client speaks as the host, so its PRIVMSG reaches the app as a live move.
        try (IrcServer.Client host = new IrcServer.Client(h)) {
            host.send("JOIN #pir" + room.ID);
            PokerGameActivity a = f.open(room.ID);
            f.waitUntil("table shown", () -> !texts(a, R.id.pool_money_view).isEmpty());
            // Gives the table's posted work one second of looper time before the test waits for
            // the history.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // A pool of 30 shows the logged hand was applied before any live move.
            f.waitUntil("history shown", () -> texts(a, R.id.pool_money_view).get(0).equals("30"));
            assertEquals(Arrays.asList("8", "8", "A", "K"), shown(a, R.id.number_up_view));

            f.waitUntil("IM connected", IMService::isConnected);
            // Waits for the app's own IRC id, built as "A" + account id + "t", to show up in the
            // host's traffic, so the raise is sent only after the app is in the channel.
            host.waitFor(":A" + f.me.ID + "t");
            // A raise of 30 by the host, which takes the pool from 30 to 60.
            host.send("PRIVMSG #pir" + room.ID + " :" + say("{\"action\":4,\"fromId\":\"H\",\"bet\":30}"));
            f.waitUntil("live raise shown", () -> texts(a, R.id.pool_money_view).get(0).equals("60"));
            // The host's tile is the last: its bet, chips and state after the raise.
            assertEquals("40", texts(a, R.id.bet_view).get(1));
            assertEquals("-40", texts(a, R.id.player_money_view).get(1));
            assertEquals("Raise", texts(a, R.id.state_text_view).get(1));
        }
    }

    @Test
    public void aFinishedGameIsReplayedFromTheServersLog() throws Exception {
        // Two more log entries, one from each side, close the round; the second passes true where
        // the deal entries passed false.
        f.log(f.thirdGid, room, 1, false, say("{\"action\":5,\"fromId\":\"G\"}"));
        f.log(f.otherGid, room, 1, true, say("{\"action\":7,\"fromId\":\"H\",\"winnerId\":\"H\"}"));
        // Rewrites the room's subtype before the activity opens, so the activity loads the room in
        // that state.
        f.like(f.otherGid, room.ID, "subtype", 99);

        PokerGameActivity a = f.open(room.ID);
        f.waitUntil("record listed", () -> texts(a, R.id.message_view).contains("Bo Test winned this round of games."));
        // Tiles are listed opponent first and host second, so a host win reads Loser, Winner.
        f.waitUntil("round replayed", () -> texts(a, R.id.state_text_view).equals(Arrays.asList("Loser", "Winner")));
        assertEquals(Arrays.asList("-20", "20"), texts(a, R.id.player_money_view));
        assertEquals(Arrays.asList("8", "8", "A", "K"), shown(a, R.id.number_up_view));

        // After the replay a dialog comes up, and its positive button is expected to finish the
        // activity.
        f.waitUntil("game over", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        f.waitUntil("closed", a::isFinishing);
    }
}
