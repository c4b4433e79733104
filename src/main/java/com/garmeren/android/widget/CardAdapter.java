package com.garmeren.android.widget;

import android.support.v7.widget.CardView;

/**
 * A pager adapter of cards, as ShadowTransformer lifts them: each card's resting elevation, and
 * the card shown at a position (null when it is not built).
 */
public interface CardAdapter {
    /** How many times its resting elevation the card in the middle is lifted to. */
    int MAX_ELEVATION_FACTOR = 8;

    float getBaseElevation();

    /**
     * May return null; ShadowTransformer skips such cards.
     */
    CardView getCardViewAt(int position);

    int getCount();
}
