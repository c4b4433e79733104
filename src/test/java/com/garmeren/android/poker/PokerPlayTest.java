/*
 * Plays heads-up hands against a raw IRC player, with the app as host in one test and as second
 * player in the other, and checks dealt cards, the winner, blinds and each player's shown money.
 * When the app hosts, the Deck provider replaces the randomness its deck draws, so the dealt cards
 * are known in advance. The other player's moves are sent as JSON through say, and the app's moves
 * are button taps through tap, which waits until the IRC side hears them. In the second test the
 * host is the IRC player, who deals by message, and the app's own deal comes after a five-second
 * delay advanced on the main looper.
 */
package com.garmeren.android.poker;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.garmeren.android.poker.core.command.BaseCommand;
import com.garmeren.android.poker.core.command.DealCommand;
import com.garmeren.android.poker.core.command.ResultCommand;
import com.garmeren.android.poker.core.model.Card;
import com.garmeren.android.poker.core.model.CardComparator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.Provider;
import java.security.SecureRandomSpi;
import java.security.Security;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app plays heads-up, as the room's host or as its second player, against a player driven as raw IRC messages. */
@RunWith(RobolectricTestRunner.class)
public class PokerPlayTest {
    private PokerGame t;

    /** Makes the table's deck deal the given cards, in the order it picks them. */
    public static final class Deck extends SecureRandomSpi {
        /**
         * Static and shared across tests; stack appends to it and each byte request takes one
         * entry.
         */
        static final ArrayDeque<Integer> picks = new ArrayDeque<>();

        protected void engineSetSeed(byte[] seed) {
        }

        /**
         * The next pick is doubled and written big-endian into the buffer, and an empty queue
         * gives zeros; four bytes read as Random.next(31) reads them drop the lowest bit, so pick
         * 35 becomes 70, giving bytes 0,0,0,70, which read back as 35.
         */
        protected void engineNextBytes(byte[] b) {
            int v = picks.isEmpty() ? 0 : picks.poll() * 2;
            for (int i = 0; i < b.length; i++) {
                b[i] = (byte) (v >>> (8 * (b.length - 1 - i)));
            }
        }

        /**
         * The seed is all zeros because the output never depends on it.
         */
        protected byte[] engineGenerateSeed(int n) {
            return new byte[n];
        }

        /**
         * Each pick is the card's position among the cards not yet picked, with card index
         * suit*13+num-2; for example Card(12,0) is index 10 and is picked as 10, then Card(12,2)
         * is index 36 but sits at 35 once 10 is removed.
         */
        static void stack(Card... cards) {
            List<Integer> deck = new ArrayList<>();
            for (int i = 0; i < 52; i++) {
                deck.add(i);
            }
            for (Card c : cards) {
                int at = deck.indexOf(c.suit * 13 + c.num - 2);
                picks.add(at);
                deck.remove(at);
            }
        }
    }

    /**
     * The provider maps the algorithm name Deck to the Deck class; tearDown removes it by the name
     * PokerDeck.
     */
    private final Provider deck = new Provider("PokerDeck", "1", "dealt cards") {{
        put("SecureRandom.Deck", Deck.class.getName());
    }};

    @After
    public void tearDown() throws Exception {
        Security.removeProvider("PokerDeck");
        if (t != null) {
            t.close();
        }
    }

    @Test
    public void aHandIsPlayedToTheEndAndTheBetterHandWins() throws Exception {
        t = new PokerGame(true);
        Card[] hole = {new Card(12, 0), new Card(12, 2), new Card(14, 1), new Card(13, 1)};
        Card[] board = {new Card(2, 1), new Card(7, 1), new Card(9, 1), new Card(3, 0), new Card(5, 3)};
        // The provider is inserted at position 1, ahead of every other provider, after the game is
        // set up and before its first deal.
        Security.insertProviderAt(deck, 1);
        Deck.stack(hole[0], hole[1], hole[2], hole[3], board[0], board[1], board[2], board[3], board[4]);
        t.say("{\"action\":0,\"fromId\":\"G\",\"money\":0}");
        t.tap(R.id.call_btn, BaseCommand.CALL, 1);
        t.say("{\"action\":3,\"fromId\":\"G\"}");
        t.f.waitUntil("flop", () -> t.count(BaseCommand.DEAL) == 3);
        assertEquals("Bet", ((TextView) t.a.findViewById(R.id.raise_btn)).getText().toString());
        t.a.findViewById(R.id.raise_btn).performClick();
        t.tap(R.id.bet_btn, BaseCommand.RAISE, 1);
        t.say("{\"action\":2,\"fromId\":\"G\",\"bet\":10}");
        t.tap(R.id.check_btn, BaseCommand.CHECK, 1);
        t.say("{\"action\":3,\"fromId\":\"G\"}");
        t.tap(R.id.check_btn, BaseCommand.CHECK, 2);
        t.say("{\"action\":3,\"fromId\":\"G\"}");
        t.f.waitUntil("result", () -> t.count(BaseCommand.RESULT) == 1);

        List<Card> mine = new ArrayList<>(), theirs = new ArrayList<>();
        for (BaseCommand c : t.heard) {
            if (c instanceof DealCommand) {
                DealCommand d = (DealCommand) c;
                // A deal without belongId is board cards and goes to both hands; belongId g marks
                // the other's cards, and any other id marks the app's.
                List<Card> to = d.belongId == null ? null : d.belongId.equals(t.g) ? theirs : mine;
                for (List<Card> l : to == null ? Arrays.asList(mine, theirs) : Arrays.asList(to)) {
                    l.addAll(d.cards);
                }
            }
        }
        // Seven cards are two hole cards plus five board cards.
        assertEquals(7, mine.size());
        // Two suit-1 hole cards with three suit-1 board cards make a flush, so the other's hand
        // must rank higher.
        assertTrue(CardComparator.recognise(theirs) > CardComparator.recognise(mine));
        ResultCommand result = (ResultCommand) t.heard.stream().filter(c -> c instanceof ResultCommand).findFirst().get();
        assertEquals(t.g, result.winnerId);
        // The room's blinds 5/10, a call, a bet of 10 called: the pot of 40 went to the flush.
        assertEquals(Arrays.asList("20", "-20"), t.texts(R.id.player_money_view));

        // The next hand the other player deals, calls the big blind, and this player folds.
        t.say("{\"action\":1,\"fromId\":\"G\",\"belongId\":\"H\",\"tableState\":0,\"cards\":[{\"num\":4,\"suit\":0},{\"num\":9,\"suit\":2}]}");
        t.say("{\"action\":1,\"fromId\":\"G\",\"belongId\":\"G\",\"tableState\":0,\"cards\":[{\"num\":8,\"suit\":3},{\"num\":8,\"suit\":1}]}");
        t.say("{\"action\":2,\"fromId\":\"G\",\"bet\":5}");
        t.tap(R.id.fold_btn, BaseCommand.FOLD, 1);
        t.say("{\"action\":7,\"fromId\":\"G\",\"winnerId\":\"G\"}");
        // The app folds its big blind of 10 after the other calls, so the app goes from -20 to -30
        // and the other from 20 to 30.
        t.f.waitUntil("pot to the other", () -> "30".equals(t.texts(R.id.player_money_view).get(0)));
        assertEquals("-30", t.texts(R.id.player_money_view).get(1));
    }

    @Test
    public void theSecondPlayerEntersReadiesAndDealsTheHandAfterTheHostsWin() throws Exception {
        t = new PokerGame(false);
        // The app entered as the second player: to anyone else the room is now one to watch.
        t.f.waitUntil("entered", () -> PokerFixture.check(() -> t.f.like(t.f.otherGid, t.room.ID).Type == 68));
        t.a.findViewById(R.id.ready_btn).performClick();
        // Tapping ready is heard on the IRC side as a CONNECTED command.
        t.f.waitUntil("ready heard", () -> t.count(BaseCommand.CONNECTED) == 1);
        t.say("{\"action\":1,\"fromId\":\"G\",\"belongId\":\"G\",\"tableState\":0,\"cards\":[{\"num\":4,\"suit\":0},{\"num\":9,\"suit\":2}]}");
        t.say("{\"action\":1,\"fromId\":\"G\",\"belongId\":\"H\",\"tableState\":0,\"cards\":[{\"num\":8,\"suit\":3},{\"num\":8,\"suit\":1}]}");
        t.say("{\"action\":2,\"fromId\":\"G\",\"bet\":5}");
        t.tap(R.id.check_btn, BaseCommand.CHECK, 1);
        t.say("{\"action\":1,\"fromId\":\"G\",\"tableState\":1,\"cards\":[{\"num\":2,\"suit\":1},{\"num\":7,\"suit\":1},{\"num\":9,\"suit\":1}]}");
        t.say("{\"action\":4,\"fromId\":\"G\",\"bet\":10}");
        t.tap(R.id.fold_btn, BaseCommand.FOLD, 1);
        t.say("{\"action\":7,\"fromId\":\"G\",\"winnerId\":\"G\"}");
        t.f.waitUntil("pot to the host", () -> t.texts(R.id.player_money_view).equals(Arrays.asList("10", "-10")));

        // Five seconds on, the loser deals the next hand and, as its dealer, acts first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        t.f.waitUntil("next hand dealt", () -> t.count(BaseCommand.DEAL) == 2);
        t.f.waitUntil("my turn", () -> t.a.findViewById(R.id.action_layout).getVisibility() == View.VISIBLE);
        // The app's -10 less a small blind of 5 gives -15, and the host's 10 less a big blind of
        // 10 gives 0.
        assertEquals(Arrays.asList("0", "-15"), t.texts(R.id.player_money_view));
    }
}
