package com.garmeren.module.cupid.view;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * Item animator of the cupid deck: no change flicker when a card is rebound; the remove
 * duration is set by the deck.
 */
public class CardItemAnimator extends DefaultItemAnimator {

    public CardItemAnimator() {
        // Without this, rebinding a card after notifyDataSetChanged would play the change
        // cross-fade.
        setSupportsChangeAnimations(false);
    }
}
