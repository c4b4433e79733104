/*
 * Keeps one table's state: seated players, a 52-card deck, the shared cards, the pool and the bet
 * to match. reset starts each hand by rebuilding the deck, moving the dealer and taking blinds.
 * dealCard then draws random cards for the caller to place. findStartPlayer and findNextPlayer
 * choose whose turn it is from dealPos, positions, states and maxBet. findWinner ranks the
 * remaining players' cards with CardComparator and sets STATE_WINNER or STATE_LOSER.
 */
package com.garmeren.android.poker.core.model;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.security.SecureRandom;

public class Table {

    /**
     * Seat offsets counted from dealPos; the dealer and the small blind share 0, since reset
     * charges the small blind to the dealer.
     */
    public static final int OFFSET_DEALER = 0;
    public static final int OFFSET_SMALLBLIND = 0;
    public static final int OFFSET_BIGBLIND = 1;
    public static final int OFFSET_FIRST = 2;

    public static final int STATE_HANDS = 0;
    public static final int STATE_FLOPS = 1;
    public static final int STATE_TURN = 2;
    public static final int STATE_RIVER = 3;

    public ArrayList<Card> flops;
    public Card turn;
    public Card river;

    public int smallBlind = 0;
    public int maxPlayer = 4;
    public int state = 0;
    public Integer pool = 0;
    public int maxBet;
    public int dealPos = -1;

    public ArrayList<Player> players;

    private ArrayList<Card> stack = new ArrayList<>();
    public static final int MAX = 4;
    private int[] positions;
    public boolean isBusy = false;

    public Table(int smallBlind) {
        this.smallBlind = smallBlind;
        players = new ArrayList<>();
        flops = new ArrayList<>();
        positions = new int[maxPlayer];
        Arrays.fill(positions, 0);
    }

    /**
     * id must be non-null, since equals is called on it; the result is null when no player
     * matches.
     */
    public Player getTruePlayer(String id) {
        for (Player player : players) {
            if (id.equals(player.id))
                return player;
        }
        return null;
    }

    /**
     * Returns the first player with a different id, such as the opponent at a two-player table, or
     * null.
     */
    public Player getFalsePlayer(String id) {
        for (Player player : players) {
            if (!id.equals(player.id))
                return player;
        }
        return null;
    }

    /**
     * Marks the lowest free seat taken and returns it, so successive calls give 0, 1, 2, 3 and
     * then -1.
     */
    public int findEmptyPosition() {
        for (int i = 0; i < positions.length; i++) {
            if (positions[i] == 0) {
                positions[i] = 1;
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds 52 cards: nums 2 to 14 for each suit 0 to MAX-1.
     */
    public void resetStack() {
        stack.clear();
        for (int i = 0; i < MAX; i++) {
            for (int j = 2; j < 15; j++) {
                stack.add(new Card(j, i));
            }
        }
    }

    /**
     * Starts a new hand and moves the dealer one seat on. The pool starts as the sum of the blinds:
     * the dealer posts 1 small blind and every other player posts 2. With 2 players and smallBlind 10, the pool is
     * 30 and maxBet is 20.
     */
    public void reset() {
        resetStack();
        dealPos++;
        pool = 0;
        state = STATE_HANDS;
        flops.clear();
        turn = null;
        river = null;
        maxBet = smallBlind * 2;

        for (Player player : players) {

            // dealPos starts at -1, so the first reset makes position 0 the dealer. With no
            // players the loop never runs, so the modulo never divides by zero.
            if (dealPos % players.size() == player.position) {
                player.money -= smallBlind;
                player.bet = smallBlind;
                player.isDealer = true;
            } else {
                player.money -= smallBlind * 2;
                player.bet = smallBlind * 2;
                player.isDealer = false;
            }
            pool += player.bet;
            player.state = Player.STATE_READY;
            player.hands.clear();
        }
    }

    /**
     * Removing the drawn card keeps it from being dealt twice. On an empty deck nextInt(0) throws
     * IllegalArgumentException, so reset must run first.
     */
    public Card dealCard() {
        int index = new SecureRandom().nextInt(stack.size());
        return stack.remove(index);
    }

    /**
     * Matches the position field, not the list index: dealPos 5, offset 1 and 3 players look for
     * position 0. The result is null if nobody holds that position.
     */
    public Player findStartPlayer(int offset) {
        int index = (dealPos + offset) % players.size();
        for (Player player : players) {
            if (player.position == index) {
                return player;
            }
        }
        return null;
    }

    /**
     * Returns null once fewer than two players are neither waiting nor folded. Otherwise it walks
     * the list from thisPlayer, wrapping around. It skips folded and waiting players and those
     * whose bet reaches maxBet and whose state is not READY. It stops on originalPlayer even if
     * that player would be skipped.
     */
    public Player findNextPlayer(Player thisPlayer, Player originalPlayer) {
        Player nextPlayer = null;
        int num = 0;
        for (int i = 0; i < players.size(); i++) {
            if (players.get(i).state != Player.STATE_WAIT && players.get(i).state != Player.STATE_FOLD)
                num++;
        }
        if (num < 2)
            return nextPlayer;

        nextPlayer = thisPlayer;
        do {
            int next = (players.indexOf(nextPlayer) + 1) % players.size();
            nextPlayer = players.get(next);
        } while ((nextPlayer.state == Player.STATE_FOLD
                || nextPlayer.state == Player.STATE_WAIT
                || (nextPlayer.bet >= maxBet && nextPlayer.state != Player.STATE_READY))
                && !nextPlayer.equals(originalPlayer));

        return nextPlayer;
    }

    /**
     * With exactly one player neither waiting nor folded, every player becomes a loser and that
     * one the winner, without comparing cards. With none, the loop below does nothing and null is
     * returned.
     */
    public Player findWinner() {
        Player winner = null;
        List<Player> players2 = new ArrayList<>();
        int tempWinType = 0;
        List<Card> templParr = null;

        for (Player p : players) {
            if (p.state != Player.STATE_WAIT && p.state != Player.STATE_FOLD)
                players2.add(p);
        }

        if(players2.size() > 0 && players2.size() < 2){
            // only one player left in the hand wins without comparing cards
            for(Player tempPlayer : players){
                tempPlayer.state = Player.STATE_LOSER;
            }

            players2.get(0).state = Player.STATE_WINNER;
            winner = players2.get(0);
        }else {
            for (int i = 0; i < players2.size(); i++) {
                Player tempPlayer = players2.get(i);
                // Only compared players are marked loser here; waiting and folded players keep
                // their state.
                tempPlayer.state = Player.STATE_LOSER;

                List<Card> ar = new ArrayList<>();
                ar.addAll(tempPlayer.hands);
                ar.addAll(flops);
                if (turn != null)
                    ar.add(turn);
                if (river != null)
                    ar.add(river);

                int cardType = CardComparator.recognise(ar);
                // A higher rank takes the lead. An equal rank takes it only if it beats the
                // leader's cards, so an exact tie keeps the earlier player. templParr is set
                // before any tie check, because every rank is at least 1, above the starting 0.
                if (cardType > tempWinType) {
                    winner = tempPlayer;
                    tempWinType = cardType;
                } else if (cardType == tempWinType && CardComparator.compareInSameType(ar, templParr)) {
                    winner = tempPlayer;
                }

                if (winner == tempPlayer)
                    templParr = ar;
            }

            if (winner != null)
                winner.state = Player.STATE_WINNER;
        }
        return winner;
    }

    /**
     * The summary leaves out hole cards, shared cards and the deck.
     */
    @Override
    public String toString() {
        Gson gson = new Gson();
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("state", state);
        attributes.put("maxbet", maxBet);
        attributes.put("dealerPos", dealPos);
        attributes.put("pool", pool);
        List<Map<String, Object>> playAttr = new ArrayList<>();
        Map<String, Object> attr;
        for (Player player : players) {
            attr = new HashMap<String, Object>();
            attr.put("id", player.id);
            attr.put("isDealer", player.isDealer);
            attr.put("bet", player.bet);
            attr.put("money", player.money);
            attr.put("position", player.position);
            playAttr.add(attr);
        }
        attributes.put("players", playAttr);
        return gson.toJson(attributes);
    }
}
