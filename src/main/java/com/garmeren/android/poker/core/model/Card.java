package com.garmeren.android.poker.core.model;

/**
 * One playing card: num 2..14 (11 J, 12 Q, 13 K, 14 A), suit 0 spade, 1 heart, 2 club,
 * 3 diamond. The field names are its wire form in the game's messages.
 */
public class Card {

    /** A card's face, indexed by num. */
    public static final String[] NUMBERS = {"", "", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K", "A"};

    /**
     * Indexes NUMBERS directly; e.g. NUMBERS[12] is "Q", and 0 and 1 map to "".
     */
    public int num;

    public int suit;

    public Card() {
    }

    public Card(int num, int suit) {
        this.num = num;
        this.suit = suit;
    }
}
