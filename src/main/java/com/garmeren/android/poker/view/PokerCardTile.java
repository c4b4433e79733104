/*
 * Controls one playing-card view. createTile inflates it into a container with an 8dp left gap.
 * setCard shows a card face up, sliding in from the left, or face down; clearCard resets it to a
 * visible back; showCard flips it face up with the last number and suit set; hideCard makes it
 * invisible while it keeps its space. The number appears at the top and bottom and is black or red
 * by suit.
 */
package com.garmeren.android.poker.view;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.poker.R;
import com.garmeren.android.poker.core.model.Card;
import com.garmeren.android.utils.Util;

public class PokerCardTile {

    private Context mContext;
    private LinearLayout mContainer;
    private View cardView;

    private TextView numberUpView;
    private TextView numberDownView;
    private ImageView suitView;
    private ImageView backgroundView;

    /**
     * Indexed by card.suit, so valid suits are 0 to 3 in this order.
     */
    public final static int[] RES_SUITS = new int[]{R.mipmap.card_spade, R.mipmap.card_heart, R.mipmap.card_club, R.mipmap.card_diamond};

    public PokerCardTile(Context context, LinearLayout container){
        this.mContext = context;
        this.mContainer = container;
    }

    public PokerCardTile createTile(){
        cardView = LayoutInflater.from(mContext).inflate(R.layout.poker_card_tile, mContainer, false);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        param.leftMargin = Util.dip2px(mContext, 8);
        mContainer.addView(cardView, param);

        numberUpView = (TextView) cardView.findViewById(R.id.number_up_view);
        numberDownView = (TextView) cardView.findViewById(R.id.number_down_view);
        suitView = (ImageView) cardView.findViewById(R.id.suit_view);
        backgroundView = (ImageView) cardView.findViewById(R.id.background_view);

        return this;
    }

    /**
     * The number and suit are filled in even when the card is face down, so a later showCard
     * reveals this card without another setCard; Card.NUMBERS is indexed by card.num.
     */
    public void setCard(boolean isFront, Card card) {
        if(isFront) {
            startCardAnimation();
        }else{
            cardView.setVisibility(View.VISIBLE);
        }
        numberUpView.setVisibility(isFront?View.VISIBLE:View.GONE);
        numberDownView.setVisibility(isFront?View.VISIBLE:View.GONE);
        suitView.setVisibility(isFront?View.VISIBLE:View.GONE);
        backgroundView.setImageResource(isFront? R.mipmap.card_front:R.mipmap.card_back);
        numberUpView.setText(Card.NUMBERS[card.num]);
        numberDownView.setText(Card.NUMBERS[card.num]);
        // spades (0) and clubs (2) are black, the other suits red
        if(card.suit==0||card.suit==2) {
            numberUpView.setTextColor(Color.BLACK);
            numberDownView.setTextColor(Color.BLACK);
        }else{
            numberUpView.setTextColor(Color.RED);
            numberDownView.setTextColor(Color.RED);
        }
        suitView.setImageResource(RES_SUITS[card.suit]);
    }

    public void clearCard() {
        cardView.setVisibility(View.VISIBLE);
        numberUpView.setVisibility(View.GONE);
        numberDownView.setVisibility(View.GONE);
        suitView.setVisibility(View.GONE);
        backgroundView.setImageResource(R.mipmap.card_back);
    }

    /**
     * Shows whatever number and suit were last set; clearCard does not reset them, so after a
     * clear this shows the values from before it.
     */
    public void showCard(){
        cardView.setVisibility(View.VISIBLE);
        numberUpView.setVisibility(View.VISIBLE);
        numberDownView.setVisibility(View.VISIBLE);
        suitView.setVisibility(View.VISIBLE);
        backgroundView.setImageResource(R.mipmap.card_front);
    }

    /**
     * INVISIBLE rather than GONE keeps the card's slot, so the cards next to it do not shift.
     */
    public void hideCard() {
        cardView.setVisibility(View.INVISIBLE);
    }

    /**
     * The card is made visible first so the slide can be seen even if it was hidden.
     * TranslateAnimation deltas are relative to the laid-out position: the X delta starts left by
     * the view's x and the layout-params width term, then reaches 0 after 250 ms.
     */
    private void startCardAnimation() {
        cardView.setVisibility(View.VISIBLE);
        float x = cardView.getX();
        float y = cardView.getY();
        TranslateAnimation animation = new TranslateAnimation(-x-cardView.getLayoutParams().width, 0, y, y);
        animation.setDuration(250);
        cardView.startAnimation(animation);
    }
}
