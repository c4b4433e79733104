/*
 * Holds one seat's id, hole cards, state code, balance, current bet, seat position and dealer
 * flag, all public for Table and Gson to read and write. List searches such as indexOf match
 * players through equals, which compares ids only.
 */
package com.garmeren.android.poker.core.model;

import com.google.gson.Gson;

import java.util.ArrayList;

public class Player {

    public static final int STATE_WAIT = 0;
    public static final int STATE_READY = 1;
    public static final int STATE_CALL = 2;
    public static final int STATE_CHECK = 3;
    public static final int STATE_RAISE = 4;
    public static final int STATE_FOLD = 5;
    public static final int STATE_WINNER = 6;
    public static final int STATE_LOSER = 7;

    /**
     * Labels indexed by the STATE_ codes, so STATES[STATE_FOLD] is "Fold".
     */
    public static final String[] STATES = {"Wait", "Ready", "Call", "Check", "Raise", "Fold", "Winner", "Loser"};

    public String id;
    public ArrayList<Card> hands = new ArrayList<>();
    public int state = 0;
    public int money = 0;
    public int bet = 0;
    public int position = 0;
    public boolean isDealer = false;

    public Player() {

    }

    public Player(String id, int money) {
        this.id = id;
        this.money = money;
    }

    /**
     * The result is false whenever the other object is not a Player or its id is null; otherwise
     * the two ids are compared.
     */
    @Override
    public boolean equals(Object another) {
        boolean result = false;
        if (another instanceof Player) {
            Player player = (Player) another;
            if (player.id != null) {
                result = player.id.equals(this.id);
            }
        }
        return result;
    }

    /**
     * Zeroes money and bet and sets state to STATE_WAIT; hands, position and the dealer flag are
     * kept.
     */
    public void reset(){
        money = 0;
        bet = 0;
        state = 0;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
