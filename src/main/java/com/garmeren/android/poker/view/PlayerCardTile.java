/*
 * Builds and updates one player's panel: name, money, state text, bet, dealer marker and two hand
 * cards. createTile must be called first; it inflates the panel into the container and creates
 * both cards. renderCommand then refreshes the panel from a Player after each game command, and
 * clear resets it between hands. setshowCardFlag decides whether the player's dealt cards appear
 * face up, and a result command turns them face up either way.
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
import com.garmeren.android.poker.core.model.Player;
import com.garmeren.android.poker.core.model.Table;

public class PlayerCardTile {

    private Context mContext;
    private LinearLayout mContainer;

    private View dealerFlagView;
    private TextView nameView;
    private TextView moneyView;
    private TextView stateView;
    private TextView betView;

    private PokerCardTile handView1;
    private PokerCardTile handView2;

    /**
     * Defaults to false, so unless setshowCardFlag(true) is called before the deal, the hand cards
     * arrive face down.
     */
    private boolean showCard = false;

    public PlayerCardTile(Context context, LinearLayout container){
        this.mContext = context;
        this.mContainer = container;
    }

    public PlayerCardTile createTile(){
        View converView = LayoutInflater.from(mContext).inflate(R.layout.player_card_layout, mContainer, false);
        // Weight 1 with MATCH_PARENT makes this panel share the container's space equally with
        // other weight-1 children; for example, two such tiles get half each.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        param.weight = 1;
        mContainer.addView(converView, param);

        dealerFlagView = converView.findViewById(R.id.dealer_flag_view);
        nameView = (TextView) converView.findViewById(R.id.player_name_view);
        moneyView = (TextView) converView.findViewById(R.id.player_money_view);
        stateView = (TextView) converView.findViewById(R.id.state_text_view);
        betView = (TextView) converView.findViewById(R.id.bet_view);

        LinearLayout handCardLayout = (LinearLayout) converView.findViewById(R.id.hand_card_layout);
        // Both hand cards are added to the same hand layout in this order.
        handView1 = new PokerCardTile(mContext, handCardLayout).createTile();
        handView2 = new PokerCardTile(mContext, handCardLayout).createTile();

        return this;
    }

    public void setshowCardFlag(boolean flag){
        showCard = flag;
    }

    /**
     * Leaves the name unchanged; the dealer marker becomes INVISIBLE so it keeps its space, and
     * both cards go back to face down.
     */
    public void clear() {
        dealerFlagView.setVisibility(View.INVISIBLE);
        moneyView.setText("0");
        stateView.setText("Waiting");
        betView.setText("0");
        handView1.clearCard();
        handView2.clearCard();
    }

    /**
     * Unknown command types change nothing, and a connect command only sets the ready state text.
     * For a deal, money, state, bet and dealer marker are refreshed whatever the table state,
     * while the hand cards change only when the rest of this branch matches. A result refreshes
     * the info and then turns both hand cards face up.
     */
    public void renderCommand(Player player, BaseCommand command) {
        if(command instanceof ConnectCommand){
            stateView.setText(Player.STATES[Player.STATE_READY]);
        }else if(command instanceof DealCommand){
            DealCommand dealCommand = (DealCommand) command;
            if(dealCommand.tableState == Table.STATE_HANDS){
                // Only a deal in the hands state whose belongId equals this player's id sets the
                // two cards, taking the first two cards of the command; belongId must not be null.
                if(dealCommand.belongId.equals(player.id)){
                    handView1.setCard(showCard, dealCommand.cards.get(0));
                    handView2.setCard(showCard, dealCommand.cards.get(1));
                }
            }
            setInfo(player);
        }else if(command instanceof CallCommand){
            setInfo(player);
        }else if(command instanceof CheckCommand){
            setInfo(player);
        }else if(command instanceof FoldCommand){
            setInfo(player);
        }else if(command instanceof RaiseCommand){
            setInfo(player);
        }else if(command instanceof ResultCommand){
            setInfo(player);
            handView1.showCard();
            handView2.showCard();
        }
    }

    public void setInfo(Player player) {
        moneyView.setText(""+player.money);
        // player.state is used as an index into Player.STATES, so a value outside that array
        // throws.
        stateView.setText(Player.STATES[player.state]);
        betView.setText(""+player.bet);
        dealerFlagView.setVisibility(player.isDealer?View.VISIBLE:View.INVISIBLE);
    }

    /**
     * The money shown here is replaced at the next setInfo.
     */
    public void setPlayerInfo(String name, int money) {
        nameView.setText(name);
        moneyView.setText(""+money);
    }
}
