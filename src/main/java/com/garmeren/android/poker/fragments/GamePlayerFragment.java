/*
 * Shows a two-seat poker table, for the host and one opponent, and drives it from game commands
 * that a WatchReceiver delivers. Each command first updates the Table and Player models in
 * updateContext and then redraws the matching card tiles in renderCommand, so the tiles always
 * draw values that have already changed for that command. The room's SubType decides which
 * receiver is built and what the out button does. playRecord resets the models and tiles and asks
 * the receiver to load one record. A PlayFinishEvent from the shared event bus, and the out button
 * in a completed room, both report back through OnPlayFinishListener.
 */
package com.garmeren.android.poker.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garmeren.android.EventBus;
import com.garmeren.android.model.Like;
import com.garmeren.android.poker.R;
import com.garmeren.android.poker.core.command.BaseCommand;
import com.garmeren.android.poker.core.command.CallCommand;
import com.garmeren.android.poker.core.command.CheckCommand;
import com.garmeren.android.poker.core.command.ConnectCommand;
import com.garmeren.android.poker.core.command.DealCommand;
import com.garmeren.android.poker.core.command.FoldCommand;
import com.garmeren.android.poker.core.command.RaiseCommand;
import com.garmeren.android.poker.core.command.ResultCommand;
import com.garmeren.android.poker.core.event.PlayFinishEvent;
import com.garmeren.android.poker.core.model.Player;
import com.garmeren.android.poker.core.model.Table;
import com.garmeren.android.poker.core.watch.APIWatchReceiver;
import com.garmeren.android.poker.core.watch.IRCWatchReceiver;
import com.garmeren.android.poker.core.watch.WatchReceiver;
import com.garmeren.android.poker.view.PlayerCardTile;
import com.garmeren.android.poker.view.TableCardTile;
import com.squareup.otto.Subscribe;

public class GamePlayerFragment extends Fragment {
    private View                outBtn;
    /**
     * Pool model shared by updateContext and renderCommand; replaced in onViewCreated and reset in
     * playRecord.
     */
    private Table               mTable;
    private Player              mHostPlayer;
    private Player              mOpponentPlayer;
    private WatchReceiver mReceiver;
    private TableCardTile       tableTile;
    private PlayerCardTile      hostTile;
    private PlayerCardTile      otherTile;
    private Like                room;
    /**
     * IRC id of the host, read from the room; every command whose sender equals it is applied to
     * mHostPlayer, and any other sender goes to mOpponentPlayer.
     */
    private String              hostIrcId;
    /**
     * May be null; every call through it here is guarded.
     */
    private OnPlayFinishListener mListener;

    /**
     * Stores room and listener straight in fields rather than in arguments; onViewCreated returns
     * early when room is null.
     */
    public static GamePlayerFragment newInstance(Like room, OnPlayFinishListener listener) {
        GamePlayerFragment fragment = new GamePlayerFragment();
        fragment.room = room;
        fragment.mListener = listener;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Gives the table a value before the view exists; onViewCreated builds the one used for
        // play.
        mTable = new Table(0);
        // Registered here and unregistered in onDestroy, so whenPlayFinish gets PlayFinishEvent
        // for the whole life of the fragment.
        EventBus.getBus().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View rootView = inflater.inflate(R.layout.fragment_game_player, container, false);
        outBtn = rootView.findViewById(R.id.out_btn);
        outBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In a completed room the button hands control to the listener instead of closing
                // the activity; with no listener it does nothing.
                if(room.SubType >= Like.SUBTYPE_POKER_COMPLETED){
                    if(mListener != null){
                        mListener.onFinish();
                    }
                    return;
                }
                getActivity().finish();
            }
        });

        LinearLayout content = (LinearLayout) rootView.findViewById(R.id.table_layout);
        // Each tile is built against the table_layout container; the two player tiles get
        // setshowCardFlag(true) and the table tile does not.
        otherTile = new PlayerCardTile(getContext(), content).createTile();
        otherTile.setshowCardFlag(true);
        tableTile = new TableCardTile(getContext(), content).createTile();
        hostTile = new PlayerCardTile(getContext(), content).createTile();
        hostTile.setshowCardFlag(true);

        return  rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // A copy the system recreates has no room; the activity adds a new one.
        if(room == null) return;
        hostIrcId = room.getExtraInfo("pokerIrcHostId");
        hostTile.setPlayerInfo(room.getAccountName(), 0);
        otherTile.setPlayerInfo(room.getExtraInfo("opponentUserName"), 0);

        // Models are rebuilt for each new view, so values from an earlier view are dropped.
        mTable = new Table(0);
        mHostPlayer = new Player(hostIrcId, 0);
        mOpponentPlayer = new Player(room.getExtraInfo("opponentIrcId"), 0);

        // Must run after the players and hostIrcId are set, since the callback it installs reads
        // them.
        configDataReceiver();
    }

    private void configDataReceiver(){
        WatchReceiver.DataCallback dataCallback = new WatchReceiver.DataCallback() {
            @Override
            public void onReceive(BaseCommand cmd) {
                // Models are updated before rendering so the tiles draw the values after this
                // command.
                updateContext(cmd);
                renderCommand(cmd);
            }

            @Override
            public void onLoad(BaseCommand cmd) {
                // Loaded commands all update the models, but only DealCommand is drawn, so checks,
                // calls, raises, folds and results from a load change the numbers without their
                // own redraw.
                updateContext(cmd);
                if(cmd instanceof DealCommand){
                    renderCommand(cmd);
                }
            }
        };

        // Completed rooms use APIWatchReceiver and any other room uses IRCWatchReceiver; the same
        // SubType test drives the out button.
        if(room.SubType >= Like.SUBTYPE_POKER_COMPLETED){
            mReceiver = new APIWatchReceiver(getContext(), room);
        }else{
            mReceiver = new IRCWatchReceiver(getContext(), room);
        }
        mReceiver.init();
        mReceiver.setCallback(dataCallback);
    }

    /**
     * Applies one command to the table and player models without touching any view; ConnectCommand
     * changes nothing.
     */
    private void updateContext(BaseCommand cmd){
        if (cmd instanceof ConnectCommand){
        }else if(cmd instanceof DealCommand){
            DealCommand dealCommand = (DealCommand) cmd;
            // The sender of the deal is taken as the dealer.
            if(dealCommand.fromId.equals(hostIrcId)){
                mHostPlayer.isDealer = true;
                mOpponentPlayer.isDealer = false;
                // In the hands state the dealer posts one CashPoints and the other player two.
                // With CashPoints 10, a host deal gives host bet 10 and money -10, opponent bet 20
                // and money -20, and pool 30. money is assigned here, not added, so it restarts at
                // each hand.
                if(dealCommand.tableState == Table.STATE_HANDS){
                    mHostPlayer.bet = room.CashPoints;
                    mHostPlayer.money = -room.CashPoints;
                    mOpponentPlayer.bet = room.CashPoints * 2;
                    mOpponentPlayer.money = -room.CashPoints * 2;
                    mTable.pool = room.CashPoints * 3;
                }else{
                    // In any later state only the bets are cleared for the new round; pool and
                    // money carry over.
                    mHostPlayer.bet = 0;
                    mOpponentPlayer.bet = 0;
                }
            }else{
                mHostPlayer.isDealer = false;
                mOpponentPlayer.isDealer = true;
                if(dealCommand.tableState == Table.STATE_HANDS){
                    mHostPlayer.bet = room.CashPoints * 2;
                    mHostPlayer.money = -room.CashPoints * 2;
                    mOpponentPlayer.bet = room.CashPoints;
                    mOpponentPlayer.money = -room.CashPoints;
                    mTable.pool = room.CashPoints * 3;
                }else{
                    mHostPlayer.bet = 0;
                    mOpponentPlayer.bet = 0;
                }
            }
            // Every deal puts both players back to STATE_READY.
            mHostPlayer.state = Player.STATE_READY;
            mOpponentPlayer.state = Player.STATE_READY;
        }else if(cmd instanceof CheckCommand){
            if(cmd.fromId.equals(hostIrcId)){
                mHostPlayer.state = Player.STATE_CHECK;
            }else{
                mOpponentPlayer.state = Player.STATE_CHECK;
            }
        }else if(cmd instanceof CallCommand){
            CallCommand callCommand = (CallCommand) cmd;
            // A call moves its bet out of the caller's money and into both their bet and the pool;
            // from pool 30, an opponent call of 10 gives pool 40, opponent bet 30 and money -30.
            mTable.pool += callCommand.bet;
            if(callCommand.fromId.equals(hostIrcId)){
                mHostPlayer.state = Player.STATE_CALL;
                mHostPlayer.money -= callCommand.bet;
                mHostPlayer.bet += callCommand.bet;
            }else{
                mOpponentPlayer.state = Player.STATE_CALL;
                mOpponentPlayer.money -= callCommand.bet;
                mOpponentPlayer.bet += callCommand.bet;
            }
        }else if(cmd instanceof RaiseCommand){
            RaiseCommand raiseCommand = (RaiseCommand) cmd;
            // A raise is booked the same way as a call; only the state differs.
            mTable.pool += raiseCommand.bet;
            if(raiseCommand.fromId.equals(hostIrcId)){
                mHostPlayer.state = Player.STATE_RAISE;
                mHostPlayer.money -= raiseCommand.bet;
                mHostPlayer.bet += raiseCommand.bet;

            }else{
                mOpponentPlayer.state = Player.STATE_RAISE;
                mOpponentPlayer.money -= raiseCommand.bet;
                mOpponentPlayer.bet += raiseCommand.bet;

            }
        }else if(cmd instanceof FoldCommand){
            if(cmd.fromId.equals(hostIrcId)){
                mHostPlayer.state = Player.STATE_FOLD;
                // Folding clears the folder's bet but leaves the pool unchanged, so those chips
                // stay for the winner.
                mHostPlayer.bet = 0;
            }else{
                mOpponentPlayer.state = Player.STATE_FOLD;
                mOpponentPlayer.bet = 0;
            }
        }else if(cmd instanceof ResultCommand){
            ResultCommand resCommand = (ResultCommand) cmd;
            // The whole pool goes to the winner's money; with pool 40, a host at money -10 ends at
            // 30. Any winnerId other than hostIrcId counts as an opponent win.
            if(resCommand.winnerId.equals(hostIrcId)){
                mHostPlayer.money += mTable.pool;
                mHostPlayer.bet = 0;
                mHostPlayer.state = Player.STATE_WINNER;
                mOpponentPlayer.bet = 0;
                mOpponentPlayer.state = Player.STATE_LOSER;
            }else{
                mOpponentPlayer.money += mTable.pool;
                mOpponentPlayer.bet = 0;
                mOpponentPlayer.state = Player.STATE_WINNER;
                mHostPlayer.bet = 0;
                mHostPlayer.state = Player.STATE_LOSER;
            }
            // Clearing the pool after the payout stops a later result from paying it again.
            mTable.pool = 0;
        }
    }

    /**
     * Redraws only the tiles a command affects, reading the models that updateContext has just
     * changed.
     */
    private void renderCommand(BaseCommand cmd){
        if (cmd instanceof ConnectCommand){
        }else if(cmd instanceof DealCommand){
            DealCommand dealCommand = (DealCommand) cmd;
            tableTile.renderCommand(mTable, cmd);
            // Hands are drawn from the deal command only in STATE_HANDS; later deals just refresh
            // the player info, where the bets are now 0.
            if(dealCommand.tableState == Table.STATE_HANDS){
                hostTile.renderCommand(mHostPlayer, dealCommand);
                otherTile.renderCommand(mOpponentPlayer, dealCommand);
            }else{
                hostTile.setInfo(mHostPlayer);
                otherTile.setInfo(mOpponentPlayer);
            }

        }else if(cmd instanceof CheckCommand){
            if(cmd.fromId.equals(hostIrcId)){
                hostTile.renderCommand(mHostPlayer, cmd);
            }else{
                otherTile.renderCommand(mOpponentPlayer, cmd);
            }
        }else if(cmd instanceof CallCommand){
            CallCommand callCommand = (CallCommand) cmd;
            if(callCommand.fromId.equals(hostIrcId)){
                hostTile.renderCommand(mHostPlayer, callCommand);
            }else{
                otherTile.renderCommand(mOpponentPlayer, callCommand);
            }
            // Call and raise also change the pool, so the table tile is redrawn too.
            tableTile.renderCommand(mTable, cmd);
        }else if(cmd instanceof RaiseCommand){
            RaiseCommand raiseCommand = (RaiseCommand) cmd;
            if(raiseCommand.fromId.equals(hostIrcId)){
                hostTile.renderCommand(mHostPlayer, raiseCommand);
            }else{
                otherTile.renderCommand(mOpponentPlayer, raiseCommand);
            }
            tableTile.renderCommand(mTable, cmd);
        }else if(cmd instanceof FoldCommand){
            if(cmd.fromId.equals(hostIrcId)){
                hostTile.renderCommand(mHostPlayer, cmd);
            }else{
                otherTile.renderCommand(mOpponentPlayer, cmd);
            }
        }else if(cmd instanceof ResultCommand){
            ResultCommand resCommand = (ResultCommand) cmd;
            // A result changes both players and the pool, so all three tiles are redrawn.
            tableTile.renderCommand(mTable, resCommand);
            hostTile.renderCommand(mHostPlayer, resCommand);
            otherTile.renderCommand(mOpponentPlayer, resCommand);
        }
    }

    @Override
    public void onDestroy() {
        // mReceiver stays null when onViewCreated returned early for a missing room.
        if(mReceiver != null) {
            mReceiver.destroy();
        }
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void whenPlayFinish(PlayFinishEvent ev){
        if(mListener != null){
            mListener.onFinish();
        }
    }

    /**
     * Clears the models and tiles before asking the receiver to load the record for photoId, so
     * the loaded commands start from an empty table; needs onViewCreated to have created the
     * players and receiver.
     */
    public void playRecord(int photoId){
        mTable.reset();
        mHostPlayer.reset();
        mOpponentPlayer.reset();
        tableTile.clear();
        hostTile.clear();
        otherTile.clear();
        mReceiver.load(photoId);
    }

    public interface OnPlayFinishListener{
        void onFinish();
    }
}
