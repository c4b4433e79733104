/*
 * Builds and updates the board panel, which holds the pot amount and five shared cards (three
 * flop, turn and river) in one row. createTile must run first; it adds the panel with weight 1 and
 * creates all five cards hidden. renderCommand reveals cards as deal commands arrive for each
 * table state, and refreshes the pot after every deal, betting and result command. clear resets
 * the whole board for a new hand.
 */
package com.garmeren.android.poker.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.poker.R;
import com.garmeren.android.poker.core.command.BaseCommand;
import com.garmeren.android.poker.core.command.CallCommand;
import com.garmeren.android.poker.core.command.CheckCommand;
import com.garmeren.android.poker.core.command.ConnectCommand;
import com.garmeren.android.poker.core.command.DealCommand;
import com.garmeren.android.poker.core.command.FoldCommand;
import com.garmeren.android.poker.core.command.RaiseCommand;
import com.garmeren.android.poker.core.command.ResultCommand;
import com.garmeren.android.poker.core.model.Table;

public class TableCardTile {

    private Context mContext;
    private LinearLayout mContainer;

    private PokerCardTile flopView1;
    private PokerCardTile flopView2;
    private PokerCardTile flopView3;
    private PokerCardTile turnView;
    private PokerCardTile riverView;
    private TextView poolView;

    public TableCardTile(Context context, LinearLayout container){
        this.mContext = context;
        this.mContainer = container;
    }

    public TableCardTile createTile(){
        View converView = LayoutInflater.from(mContext).inflate(R.layout.table_card_layout, mContainer, false);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        param.weight = 1;
        mContainer.addView(converView, param);

        poolView = (TextView) converView.findViewById(R.id.pool_money_view);
        LinearLayout tableCardLayout = (LinearLayout) converView.findViewById(R.id.table_card_layout);
        flopView1 = new PokerCardTile(mContext, tableCardLayout).createTile();
        // Each card is hidden right after it is created; INVISIBLE keeps all five slots, so each
        // card later appears in its fixed position without the row shifting.
        flopView1.hideCard();
        flopView2 = new PokerCardTile(mContext, tableCardLayout).createTile();
        flopView2.hideCard();
        flopView3 = new PokerCardTile(mContext, tableCardLayout).createTile();
        flopView3.hideCard();
        turnView = new PokerCardTile(mContext, tableCardLayout).createTile();
        turnView.hideCard();
        riverView = new PokerCardTile(mContext, tableCardLayout).createTile();
        riverView.hideCard();

        return this;
    }

    /**
     * The pot is read from table, so the caller must pass a table that already reflects this
     * command; connect commands and unknown types change nothing.
     */
    public void renderCommand(Table table, BaseCommand command) {
       if(command instanceof ConnectCommand){

        }else if(command instanceof DealCommand){
           DealCommand dealCommand = (DealCommand) command;

           // table states: 0 waiting, 1 flop, 2 turn, 3 river
           if(dealCommand.tableState == Table.STATE_HANDS){
               flopView1.hideCard();
               flopView2.hideCard();
               flopView3.hideCard();
               turnView.hideCard();
               riverView.hideCard();
           }else if(dealCommand.tableState == Table.STATE_FLOPS){
               // A hands-state deal clears the board for a new hand. The flop takes the first
               // three cards of the command, and the turn and river each take only the first card;
               // all of them are shown face up with the slide animation.
               flopView1.setCard(true, dealCommand.cards.get(0));
               flopView2.setCard(true, dealCommand.cards.get(1));
               flopView3.setCard(true, dealCommand.cards.get(2));
           }else if(dealCommand.tableState == Table.STATE_TURN){
               turnView.setCard(true, dealCommand.cards.get(0));
           }else if(dealCommand.tableState == Table.STATE_RIVER){
               riverView.setCard(true, dealCommand.cards.get(0));
           }
           // The pot text is refreshed for every deal, including hand deals that show no board
           // card.
           poolView.setText(""+table.pool);
        }else if(command instanceof CallCommand){
            poolView.setText(""+table.pool);
        }else if(command instanceof CheckCommand){
            poolView.setText(""+table.pool);
        }else if(command instanceof FoldCommand){
            poolView.setText(""+table.pool);
        }else if(command instanceof RaiseCommand){
            poolView.setText(""+table.pool);
        }else if(command instanceof ResultCommand){
            poolView.setText(""+table.pool);
        }
    }

    public void clear(){
        poolView.setText("0");

        // clearCard makes the view visible and turns it face down, so hideCard must come after it
        // to leave the card hidden but ready for the next setCard.
        flopView1.clearCard();
        flopView1.hideCard();
        flopView2.clearCard();
        flopView2.hideCard();
        flopView3.clearCard();
        flopView3.hideCard();
        turnView.clearCard();
        turnView.hideCard();
        riverView.clearCard();
        riverView.hideCard();
    }
}
