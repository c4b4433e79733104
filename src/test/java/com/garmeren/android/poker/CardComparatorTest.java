/*
 * Tests CardComparator.recognise, which maps seven cards to a hand type from 1 (high card) to 10,
 * and Table.findWinner, which compares the hands of the players still in over a five-card board.
 * cards builds Card objects from short text, and player gives each player two hole cards and a
 * calling state. winner lays the board out as three flop cards, a turn and a river before asking
 * the table. The last test checks that Table.reset puts every blind into the pool.
 */
package com.garmeren.android.poker;

import com.garmeren.android.poker.core.model.Card;
import com.garmeren.android.poker.core.model.CardComparator;
import com.garmeren.android.poker.core.model.Player;
import com.garmeren.android.poker.core.model.Table;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/** How CardComparator ranks seven-card hands, and how the table picks the winner with it. */
public class CardComparatorTest {

    /** "Ah Td 2c": num 2..9, T, J, Q, K, A; suit s 0, h 1, c 2, d 3. */
    private static List<Card> cards(String text) {
        // A num is its position in the rank string plus 2, so "2" gives 2 and "A" gives 14; a suit
        // is its index in "shcd", so "Td" is num 10, suit 3. An unknown character is not rejected:
        // indexOf gives -1, so num 1 or suit -1.
        List<Card> out = new ArrayList<>();
        for (String c : text.split(" ")) {
            out.add(new Card("23456789TJQKA".indexOf(c.charAt(0)) + 2, "shcd".indexOf(c.charAt(1))));
        }
        return out;
    }

    private static int rank(String text) {
        return CardComparator.recognise(cards(text));
    }

    /**
     * Expected types run from 10 for the ace-high straight flush, then 9 straight flush, 8 four of
     * a kind, 7 full house, 6 flush, 5 straight, 4 three of a kind, 3 two pair and 2 one pair,
     * down to 1 high card.
     */
    @Test
    public void eachTypeIsFoundAmongSevenCards() {
        assertEquals(10, rank("9h Qh Ah 2c Jh Kh Th"));
        assertEquals(9, rank("Ah 5h 9h 8h 2c 7h 6h"));
        assertEquals(8, rank("7s 7h Kd 7c 2s 7d 9h"));
        assertEquals(7, rank("Ks 3h Kh 3c Kd 9s 2h"));
        assertEquals(6, rank("2h 9h Js 5h Kh 3d 7h"));
        assertEquals(5, rank("6s 9h 8c 2d 7h Ts Kc"));
        assertEquals(4, rank("Qs 3h Qd 9c Qh 5s 2d"));
        assertEquals(3, rank("Js 4h Jd 4c 9h 2s 6d"));
        assertEquals(2, rank("Js 4h Jd 8c 9h 2s 6d"));
        assertEquals(1, rank("Ks 4h Jd 8c 9h 2s 6d"));
    }

    @Test
    public void mixedSuitsAndRunsCountOnlyForWhatTheyMake() {
        // A straight and a flush made of different cards are a flush.
        assertEquals(6, rank("Ah Kh Qh Jh 9h Ts 3c"));
        // A run broken by a duplicate num is still a straight; four of a kind beats the house in it.
        assertEquals(5, rank("9s 8h 8c 7d 6h 5c 2s"));
        assertEquals(8, rank("5s 5h 5c 5d 9h 9c 2s"));
        // Two triples are a full house; the ace is also low, so A-2-3-4-5 is a straight.
        assertEquals(7, rank("5s 5h 5c 9d 9h 9c 2s"));
        assertEquals(5, rank("As 2h 3c 4d 5h 9c Js"));
        // Of one suit, A-2-3-4-5 is a straight flush.
        assertEquals(9, rank("Ah 2h 3h 4h 5h 9c Js"));
    }

    private static Player player(String id, String hole) {
        // STATE_CALL keeps the player in the showdown; the last check sets STATE_FOLD instead to
        // keep a better hand from winning.
        Player p = new Player(id, 100);
        p.state = Player.STATE_CALL;
        p.hands.addAll(cards(hole));
        return p;
    }

    private static Player winner(String board, Player... players) {
        Table table = new Table(10);
        for (Player p : players) {
            table.players.add(p);
        }
        List<Card> b = cards(board);
        // The first three board cards are the flop, the fourth the turn and the fifth the river,
        // so board text must hold exactly five cards.
        table.flops.addAll(b.subList(0, 3));
        table.turn = b.get(3);
        table.river = b.get(4);
        return table.findWinner();
    }

    @Test
    public void theTableGivesTheHandToTheHigherTypeThenTheHigherCardsThenTheLowerSuit() {
        Player pair = player("a", "Qs Qc"), flush = player("b", "Ah Kh");
        assertSame(flush, winner("2h 7h 9h 3s 5d", pair, flush));
        // findWinner also marks the beaten player STATE_LOSER.
        assertEquals(Player.STATE_LOSER, pair.state);

        // Both pair the board's nines: the ace kicker wins, whichever hole card it is.
        Player king = player("a", "Kc 3h"), ace = player("b", "3d Ac");
        assertSame(ace, winner("9s 9h 5c 4d 2s", king, ace));

        // Of two pairs the higher wins, whatever the kickers; a third hand is weighed against the winner so far.
        Player nines = player("a", "3h 9d"), fives = player("b", "Kc 5d");
        assertSame(nines, winner("9s 5h 2c 4d Jc", fives, nines));
        Player aces = player("a", "Ac Ad"), twos = player("b", "Kd 2s"), fours = player("c", "Kh 4s");
        assertSame(aces, winner("9s 5h 2c 4d Jc", aces, twos, fours));

        // The same nums all through: the lower suit wins.
        Player spades = player("a", "Ks Qs"), hearts = player("b", "Kh Qh");
        assertSame(spades, winner("9c 7d 5c 4d 2c", hearts, spades));

        // A folded hand never wins, however good.
        flush.state = Player.STATE_FOLD;
        pair.state = Player.STATE_CALL;
        assertSame(pair, winner("2h 7h 9h 3s 5d", flush, pair));
    }

    @Test
    public void theBlindsAllGoIntoThePool() {
        Table table = new Table(10);
        for (int i = 0; i < 3; i++) {
            Player p = new Player("p" + i, 100);
            p.position = i;
            table.players.add(p);
        }
        table.reset();
        // one player posts a small blind, the others two each
        assertEquals(50, (int) table.pool);
    }
}
