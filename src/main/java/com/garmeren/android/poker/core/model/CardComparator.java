/*
 * Ranks a set of cards by poker category and breaks ties between sets of the same category.
 * recognise sorts the cards by num from high to low and tries each category from highest to
 * lowest, so the first test that passes decides. The tests depend on that order, because they
 * count runs of equal or consecutive num among neighbouring cards. The flush tests also regroup
 * the cards by suit with a second insertion sort. compareInSameType reuses the same sorting and
 * recognise to order two sets whose category already matches.
 */
package com.garmeren.android.poker.core.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CardComparator {

    /**
     * Maps the first passing test to a rank: 10 isRoyalStraightFlush, 9 isStraightFlush, 8 four
     * equal nums, 7 isGourd, 6 five of one suit, 5 isStraight, 4 three equal nums, 3 two pairs, 2
     * one pair, 1 none. Any card count works, but the list must not be empty, because sort reads
     * index 0.
     */
    public static int recognise(List<Card> allCards) {
        List<Card> arr = sort(allCards);
        int type;
        if (isRoyalStraightFlush(arr)) {
            type = 10;
        } else if (isStraightFlush(arr)) {
            type = 9;
        } else if (isFour(arr)) {
            type = 8;
        } else if (isGourd(arr)) {
            type = 7;
        } else if (isFlush(arr)) {
            type = 6;
        } else if (isStraight(arr)) {
            type = 5;
        } else if (isTriple(arr)) {
            type = 4;
        } else if (isTwoPairs(arr)) {
            type = 3;
        } else if (isPair(arr)) {
            type = 2;
        } else {
            type = 1;
        }
        return type;

    }

    /**
     * Needs num-sorted input so that equal nums are adjacent. tempNum starts at 0, which matches
     * no num from Table.resetStack (2 to 14), so the first card always opens a run. Any run of two
     * or more passes.
     */
    private static boolean isPair(List<Card> allCards) {
        boolean result = false;
        int num = 0;
        int tempNum = 0;
        for (Card cardBean : allCards) {
            if (cardBean.num != tempNum) {
                num = 1;
                tempNum = cardBean.num;
            } else {
                num++;
                if (num > 1) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Counts each run once, when it reaches two cards, so a triple counts as one pair. Nums
     * 9,9,9,5,5 give pairCount 2 and pass; 9,9,9 alone gives 1.
     */
    private static boolean isTwoPairs(List<Card> allCards) {
        boolean result = false;
        int num = 0;
        int tempNum = 0;
        int pairCount = 0;
        for (Card cardBean : allCards) {
            if (cardBean.num != tempNum) {
                num = 1;
                tempNum = cardBean.num;
            } else {
                num++;
                if (num == 2) {
                    pairCount++;
                }
            }
        }
        if (pairCount > 1) {
            result = true;
        }
        return result;
    }

    /**
     * Passes once a run of equal nums reaches three; a run of four passes too, but recognise tests
     * isFour first.
     */
    private static boolean isTriple(List<Card> allCards) {
        boolean result;
        int num = 0;
        int tempNum = 0;
        for (Card cardBean : allCards) {
            if (cardBean.num != tempNum) {
                num = 1;
                tempNum = cardBean.num;
            } else {
                num++;
                if (num > 2) {
                    result = true;
                    return result;
                }
            }
        }
        result = false;
        return result;
    }

    /**
     * Counts consecutive descending nums, skipping duplicates; 5 in a row is a straight. An ace
     * also counts as 1, so a run 5-4-3-2 with an ace is A-2-3-4-5.
     */
    private static boolean isStraight(List<Card> allCards) {
        int num = 0;
        int tempNum = 0;
        for (Card cardBean : allCards) {
            if (cardBean.num != tempNum) {
                if (cardBean.num == tempNum - 1) {
                    num++;
                    if (num > 4) {
                        return true;
                    }
                } else {
                    num = 1;
                }
                tempNum = cardBean.num;
            }
        }
        // Example: for nums 14,9,5,4,3,2 the run restarts at 5 and counts to 4, ending with
        // tempNum 2. Index 0 holds the highest card only because recognise passes the num-sorted
        // list, so here it is 14 and the test passes.
        return num == 4 && tempNum == 2 && allCards.get(0).num == 14;
    }

    /**
     * Groups the cards by suit through sortAsSuit and passes once one suit's run reaches five
     * cards; tempSuit starts at -1, so the first card opens a run.
     */
    private static boolean isFlush(List<Card> allCards) {
        int num = 0;
        int tempSuit = -1;
        ArrayList<Card> sortedBySuit = sortAsSuit(allCards);
        boolean result;

        for (Card cardBean : sortedBySuit) {
            if (cardBean.suit != tempSuit) {
                num = 1;
                tempSuit = cardBean.suit;
            } else {
                num++;
                if (num > 4) {
                    result = true;
                    return result;
                }
            }
        }
        result = false;
        return result;
    }

    /**
     * Two passes over the num-sorted list. The first records the highest num reaching three cards;
     * the second records the highest other num reaching two. Zero means not found. For
     * 9,9,9,4,4,4,2 it finds 9, then 4, and passes.
     */
    private static boolean isGourd(List<Card> allCards) {
        int num = 0;
        int tempNum = 0;
        int numberBigPair = 0;
        int numberTriple = 0;
        for (Card cardBean : allCards) {
            if (cardBean.num != tempNum) {
                num = 1;
                tempNum = cardBean.num;
            } else {
                num++;
                if (num == 3) {
                    numberTriple = tempNum;
                    break;
                }
            }
        }
        num = 0;
        tempNum = 0;
        for (Card cardBean : allCards) {
            if (cardBean.num != tempNum) {
                num = 1;
                tempNum = cardBean.num;
            } else {
                num++;
                // Skipping the triple's own num stops its cards from also counting as the pair.
                if (num == 2 && tempNum != numberTriple) {
                    numberBigPair = tempNum;
                    break;
                }
            }
        }
        if (numberTriple == 0 || numberBigPair == 0) {
            return false;
        }
        return true;
    }

    /**
     * Passes once a run of equal nums reaches four cards.
     */
    private static boolean isFour(List<Card> allCards) {
        int num = 0;
        int tempNum = 0;
        boolean result;
        for (Card cardBean : allCards) {
            if (cardBean.num != tempNum) {
                num = 1;
                tempNum = cardBean.num;
            } else {
                num++;
                if (num > 3) {
                    result = true;
                    return result;
                }
            }
        }
        result = false;
        return result;
    }

    /**
     * The first pass leaves tempSuit on the first suit, in suit-descending order, that reaches
     * five cards. If none does, it ends on the last suit seen, which has fewer than five cards and
     * so cannot complete either run checked below.
     */
    private static boolean isStraightFlush(List<Card> allCards) {
        int num = 0;
        int tempSuit = -1;
        ArrayList<Card> sortedBySuit = sortAsSuit(allCards);
        for (Card cardBean : sortedBySuit) {
            if (cardBean.suit != tempSuit) {
                num = 1;
                tempSuit = cardBean.suit;
            } else {
                num++;
                if (num > 4) {
                    break;
                }
            }
        }

        // Repeats the isStraight count over the num-sorted list, reading only cards of tempSuit.
        num = 0;
        int tempNum = 0;
        for (Card cardBean : allCards) {
            if (cardBean.suit != tempSuit) {
                continue;
            }
            if (cardBean.num != tempNum) {
                if (cardBean.num == tempNum - 1) {
                    num++;
                    if (num > 4) {
                        return true;
                    }
                } else {
                    num = 1;
                }
                tempNum = cardBean.num;
            }
        }
        // Ace-low case: when the last run counted in this suit is 5,4,3,2, the hand passes only if
        // the same suit also holds a 14.
        if (num == 4 && tempNum == 2) {
            for (Card cardBean : allCards) {
                if (cardBean.suit == tempSuit && cardBean.num == 14) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Uses the same suit choice as isStraightFlush. Only a run of five that began at 14 passes,
     * that is 14 down to 10 in one suit.
     */
    private static boolean isRoyalStraightFlush(List<Card> allCards) {
        int num = 0;
        int tempSuit = -1;
        int maxNum = 0;
        ArrayList<Card> sortedBySuit = sortAsSuit(allCards);
        for (Card cardBean : sortedBySuit) {
            if (cardBean.suit != tempSuit) {
                num = 1;
                tempSuit = cardBean.suit;
            } else {
                num++;
                if (num > 4) {
                    break;
                }
            }
        }

        num = 0;
        int tempNum = 0;
        for (Card cardBean : allCards) {
            if (cardBean.suit != tempSuit) {
                continue;
            }
            if (cardBean.num != tempNum) {
                if (cardBean.num == tempNum - 1) {
                    num++;
                    if (num > 4 && maxNum == 14) {
                        return true;
                    }
                } else {
                    num = 1;
                    // Each restart records the num that opens the new run.
                    maxNum = cardBean.num;
                }
                tempNum = cardBean.num;
            }
        }
        return false;
    }

    /**
     * Insertion sort by suit, high to low, into a new list. Each card goes before the first placed
     * card with a lower suit, or else at the end, so cards of equal suit keep their input order.
     */
    private static ArrayList<Card> sortAsSuit(List<Card> allCards) {
        ArrayList<Card> result = new ArrayList<>();
        result.add(allCards.get(0));
        for (int i = 1; i < allCards.size(); i++) {
            boolean ifInsert = false;
            for (int j = 0; j < result.size(); j++) {
                if (allCards.get(i).suit > result.get(j).suit) {
                    result.add(j, allCards.get(i));
                    ifInsert = true;
                    break;
                }
            }
            if (!ifInsert)
                result.add(allCards.get(i));
        }
        return result;
    }

    /**
     * The same insertion scheme keyed on num. The input list is left untouched, and equal nums
     * keep their input order: 7,13,7 becomes 13,7,7.
     */
    private static List<Card> sort(List<Card> allCards) {
        List<Card> result = new ArrayList<>();
        result.add(allCards.get(0));
        for (int i = 1; i < allCards.size(); i++) {
            boolean ifInsert = false;
            for (int j = 0; j < result.size(); j++) {
                if (allCards.get(i).num > result.get(j).num) {
                    result.add(j, allCards.get(i));
                    ifInsert = true;
                    break;
                }
            }
            if (!ifInsert)
                result.add(allCards.get(i));
        }
        return result;
    }

    /**
     * Compares card by card from the highest num down, with higher num winning; outside straights
     * and flushes, cards of larger num groups come first. On a full tie, the
     * lower suit value wins. Expects arr2 at least as long as arr1; ties return false.
     */
    public static boolean compareInSameType(List<Card> arr1, List<Card> arr2) {
        arr1 = sort(arr1);
        arr2 = sort(arr2);
        int type = recognise(arr1);
        // The category is read from arr1 alone, so arr2 is assumed to share it, and both lists are
        // reordered the same way.
        if (type != 5 && type != 6 && type != 9 && type != 10) {
            arr1 = sortByGroup(arr1);
            arr2 = sortByGroup(arr2);
        }
        int i;
        // From main's data, three 8s give 8,8,8,13,7,6,3 and three 7s give 7,7,7,13,8,6,3, so the
        // first place settles it: 8 beats 7.
        for (i = 0; i < arr1.size(); i++) {
            if (arr1.get(i).num > arr2.get(i).num) {
                return true;
            } else if (arr1.get(i).num < arr2.get(i).num) {
                return false;
            }
        }
        for (i = 0; i < arr1.size(); i++) {
            if (arr1.get(i).suit > arr2.get(i).suit) {
                return false;
            } else if (arr1.get(i).suit < arr2.get(i).suit) {
                return true;
            }
        }
        return false;
    }

    /**
     * Orders a copy by how often each card's num occurs, most often first. Collections.sort is
     * stable, so cards with equal counts keep the sorted high-to-low order: 13,8,8,7,6,3 becomes
     * 8,8,13,7,6,3.
     */
    private static List<Card> sortByGroup(final List<Card> sorted) {
        List<Card> result = new ArrayList<>(sorted);
        Collections.sort(result, new Comparator<Card>() {
            @Override
            public int compare(Card x, Card y) {
                return countNum(sorted, y.num) - countNum(sorted, x.num);
            }
        });
        return result;
    }

    /**
     * Linear count, repeated by the comparator on every comparison.
     */
    private static int countNum(List<Card> cards, int num) {
        int n = 0;
        for (Card card : cards) {
            if (card.num == num) {
                n++;
            }
        }
        return n;
    }

    /**
     * Demo with three seven-card sets that share 6,7,8,3,13. The set holding 4,5 runs from 3 to 8,
     * rank 5. The 7,7 and 8,8 sets make three of a kind, rank 4. Each set's nums and rank are
     * printed, then "win : 0".
     */
    public static void main(String[] args) {
        List<Card> a = new ArrayList<>();
        a.add(new Card(4, 1));
        a.add(new Card(5, 0));
        List<Card> b = new ArrayList<>();
        b.add(new Card(7, 2));
        b.add(new Card(7, 0));
        List<Card> c = new ArrayList<>();
        c.add(new Card(8, 0));
        c.add(new Card(8, 3));
        List<Card> t = new ArrayList<>();
        t.add(new Card(6, 3));
        t.add(new Card(7, 1));
        t.add(new Card(8, 2));
        t.add(new Card(3, 1));
        t.add(new Card(13, 0));
        a.addAll(t);
        b.addAll(t);
        c.addAll(t);
        List<List<Card>> arr = new ArrayList<>();
        arr.add(a);
        arr.add(b);
        arr.add(c);
        int win = -1;
        int tempWinType = 0;
        List<Card> tempParr = null;
        for (int i = 0; i < arr.size(); i++) {
            List<Card> ar = arr.get(i);
            int cardType = recognise(ar);
            for (Card card : ar) {
                System.out.print(card.num + " ");
            }
            System.out.println("type : " + cardType);
            // A tie in rank is settled against tempParr, the set checked in the previous
            // iteration.
            if (cardType > tempWinType) {
                win = i;
                tempWinType = cardType;
            } else if (cardType == tempWinType && compareInSameType(ar, tempParr)) {
                win = i;
            }
            tempParr = ar;
        }
        System.out.println("win : " + win);
    }
}
