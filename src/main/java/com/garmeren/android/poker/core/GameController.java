/*
 * Runs a two-player poker hand by applying each incoming BaseCommand to a shared Table and its
 * Players, then calling checkNext to decide what happens next. The next step is another turn, the
 * deal of the next street, or a result. Everything this side emits goes out through
 * GameCallback.callback: card deals, whose turn it is (OperableCommand), results and finishes.
 * setCallback must therefore be called before any command arrives. A result schedules the next
 * hand five seconds later on mainHandler, and round counts hands.
 */
package com.garmeren.android.poker.core;

import android.os.Handler;

import com.garmeren.android.poker.core.command.BaseCommand;
import com.garmeren.android.poker.core.command.CallCommand;
import com.garmeren.android.poker.core.command.ConnectCommand;
import com.garmeren.android.poker.core.command.DealCommand;
import com.garmeren.android.poker.core.command.FinishCommand;
import com.garmeren.android.poker.core.command.OperableCommand;
import com.garmeren.android.poker.core.command.RaiseCommand;
import com.garmeren.android.poker.core.command.ResultCommand;
import com.garmeren.android.poker.core.model.Player;
import com.garmeren.android.poker.core.model.Table;

public class GameController {
    private static final String TAG = "GameController";

    /**
     * hostId is always id1; selfId is id2 when a second id is given, otherwise id1, so the local
     * player is the second seat whenever two ids are passed.
     */
    private String hostId, selfId;
    private Table mTable;

    private GameCallback mCallback;
    /**
     * Increases both in startGame and when a STATE_HANDS deal addressed to selfId arrives.
     */
    private int round = 0;

    /**
     * A Handler built without a Looper binds to the constructing thread, so the controller must be
     * created on a thread with a Looper; restart posts there.
     */
    private Handler mainHandler = new Handler();

    /**
     * With id2 null only one player is seated and the table stays free until a CONNECTED command
     * seats the second; with both ids the table is marked busy at once.
     */
    public GameController(int bet, String id1, int money1, String id2, int money2) {
        mTable = new Table(bet);
        Player p1 = new Player(id1, money1);
        p1.position = mTable.findEmptyPosition();
        mTable.players.add(p1);
        hostId = id1;

        if(id2 != null) {
            Player p2 = new Player(id2, money2);
            p2.position = mTable.findEmptyPosition();
            mTable.players.add(p2);
            mTable.isBusy = true;
            selfId = id2;
        }
        else {
            selfId = id1;
        }
    }

    public void setCallback(GameCallback callback) {
        this.mCallback = callback;
    }

    public void onReceiveCommand(BaseCommand command) {
        Player currentPlayer = mTable.getTruePlayer(command.fromId);
        Player oppositePlayer = mTable.getFalsePlayer(command.fromId);

        switch(command.action) {
            case BaseCommand.CONNECTED: { // 当其他玩家连入，加入牌桌并开始游戏
                // A CONNECTED that arrives once two players are seated is ignored, so duplicates
                // cannot add a third seat.
                if(mTable.players.size() < 2) {
                    ConnectCommand connectCommand = (ConnectCommand) command;
                    currentPlayer = new Player(connectCommand.fromId, connectCommand.money);
                    currentPlayer.position = mTable.findEmptyPosition();
                    mTable.players.add(currentPlayer);
                    mCallback.initial(hostId, command.fromId);
                    // The joiner is passed as firstPlayer, so after the hands are dealt, checkNext
                    // starts from the joiner.
                    startGame(currentPlayer);
                }
                break;
            }
            case BaseCommand.DEAL: { // 处理发牌过程中的Deal命令
                DealCommand dealCommand = (DealCommand) command;

                // Each hand produces one STATE_HANDS deal per player, but only the one for selfId
                // bumps round and resets the table, so a hand is counted once.
                if(dealCommand.tableState == Table.STATE_HANDS && dealCommand.belongId.equals(selfId)) {
                    // 只在pre-flop状态开始时，round才进行自增
                    round++;
                    mTable.reset(); // 每次发牌前，重置底牌库
                }
                mTable.state = dealCommand.tableState;

                if(dealCommand.tableState == Table.STATE_HANDS) {
                    if(currentPlayer.id.equals(dealCommand.belongId)) {
                        currentPlayer.hands.addAll(dealCommand.cards);
                    }
                    else {
                        oppositePlayer.hands.addAll(dealCommand.cards);
                    }

                    // 如果是自己的命令，则从对方发的牌开始，向自己正式启动发牌流程
                    if(selfId.equals(dealCommand.belongId)) {
                        checkNext(oppositePlayer);
                    }
                }
                else {
                    // Bets reset at each new street, so a call or raise compares against the
                    // current street only.
                    currentPlayer.bet = 0; // 下一个状态开始时，玩家前一个状态的下注数量就失效
                    oppositePlayer.bet = 0;
                    // findStartPlayer(0) picks who acts first on this street; the OperableCommand
                    // flag is true only when that player is local.
                    Player dealer = mTable.findStartPlayer(0);

                    if(dealCommand.tableState == Table.STATE_FLOPS) {
                        mTable.flops.addAll(dealCommand.cards);
                        mCallback.callback(new OperableCommand(selfId, dealer.id.equals(selfId)));
                    }
                    else if(dealCommand.tableState == Table.STATE_TURN) {
                        // Turn and river deals carry a single card, read at index 0.
                        mTable.turn = dealCommand.cards.get(0);
                        mCallback.callback(new OperableCommand(selfId, dealer.id.equals(selfId)));
                    }
                    else if(dealCommand.tableState == Table.STATE_RIVER) {
                        mTable.river = dealCommand.cards.get(0);
                        mCallback.callback(new OperableCommand(selfId, dealer.id.equals(selfId)));
                    }
                }
                break;
            }
            case BaseCommand.CALL: { /* 跟注命令record */
                CallCommand callCommand = (CallCommand) command;
                // Example: money 1000 and bet 50, then a call of 50, gives money 950, bet 100 and
                // pool plus 50.
                currentPlayer.money -= callCommand.bet;
                currentPlayer.bet += callCommand.bet;
                currentPlayer.state = Player.STATE_CALL;
                mTable.pool += callCommand.bet;

                checkNext(currentPlayer);
                break;
            }
            case BaseCommand.CHECK: { /* 过牌命令record */
                currentPlayer.state = Player.STATE_CHECK;
                checkNext(currentPlayer);
                break;
            }
            case BaseCommand.RAISE: { /* 加注命令record */
                RaiseCommand raiseCommand = (RaiseCommand) command;
                currentPlayer.bet += raiseCommand.bet;
                currentPlayer.money -= raiseCommand.bet;
                currentPlayer.state = Player.STATE_RAISE;
                // maxBet takes the raiser's running street total, not the increment: bet 50 plus a
                // raise of 100 sets maxBet to 150.
                mTable.maxBet = currentPlayer.bet;
                mTable.pool += raiseCommand.bet;

                checkNext(currentPlayer);
                break;
            }
            case BaseCommand.FOLD: { /* 弃牌命令record */
                currentPlayer.state = Player.STATE_FOLD;
                checkNext(currentPlayer);
                break;
            }
            case BaseCommand.OUT: { /* 认输命令record */
                currentPlayer.state = Player.STATE_WAIT;
                // Passing null means that if findNextPlayer returns no one, judgeResult(true) ends
                // the game with a FinishCommand rather than a hand result.
                checkNext(null);
                break;
            }
            case BaseCommand.RESULT: { /* 处理局结果公告 */
                ResultCommand resultCommand = (ResultCommand) command;

                // The pool goes to whichever side the command names as winner; maxBet and pool are
                // then cleared so the next hand starts empty.
                if(currentPlayer.id.equals(resultCommand.winnerId)) {
                    currentPlayer.money += mTable.pool;
                    currentPlayer.state = Player.STATE_WINNER;
                    oppositePlayer.state = Player.STATE_LOSER;
                }
                else {
                    oppositePlayer.money += mTable.pool;
                    oppositePlayer.state = Player.STATE_WINNER;
                    currentPlayer.state = Player.STATE_LOSER;
                }

                mTable.maxBet = 0; // 收池后重置maxBet
                mTable.pool = 0;

                restart();
                break;
            }
            case BaseCommand.DISCONNECT: { /* 玩家存在时按认输处理 */
                // A disconnect from an id not seated at the table changes nothing.
                if(currentPlayer != null) {
                    currentPlayer.state = Player.STATE_WAIT;
                    checkNext(null);
                }
                break;
            }
        }
    }

    // 玩家加入将开始游戏！
    private void startGame(final Player firstPlayer) {
        mTable.isBusy = true;
        round++;
        mTable.reset(); // 每次开始前，重置发牌池
        dealCard(firstPlayer);
    }

    // 开始下一轮比赛
    private void restart() {
        // After 5000 ms the hand restarts with getFalsePlayer(selfId) as first player, passed on
        // to dealCard and then checkNext.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Player firstPlayer = mTable.getFalsePlayer(selfId);
                startGame(firstPlayer);
            }
        }, 5000);
    }

    public Table getTable() {
        return mTable;
    }

    public int getRound() {
        return round;
    }

    /**
     * 按当前牌桌状态发牌，并通知下一个操作的玩家。
     */
    private void dealCard(Player firstPlayer) {
        // In STATE_HANDS each seated player gets two cards and one DealCommand whose belongId is
        // that player's id. The cards are copied from hands after dealing, so the command holds
        // the full hand.
        if(mTable.state == Table.STATE_HANDS) {
            for(Player player : mTable.players) {
                DealCommand dealCmd = new DealCommand(selfId, player.id, mTable.state);
                player.hands.add(mTable.dealCard());
                player.hands.add(mTable.dealCard());
                dealCmd.cards.addAll(player.hands);

                mCallback.callback(dealCmd);
            }
        }
        else if(mTable.state == Table.STATE_FLOPS) {
            // Board deals carry a null belongId; the flop adds three cards and sends all of
            // mTable.flops.
            DealCommand dealCmd = new DealCommand(selfId, null, mTable.state);
            mTable.flops.add(mTable.dealCard());
            mTable.flops.add(mTable.dealCard());
            mTable.flops.add(mTable.dealCard());
            dealCmd.cards.addAll(mTable.flops);

            mCallback.callback(dealCmd);
        }
        else if(mTable.state == Table.STATE_TURN) {
            DealCommand dealCmd = new DealCommand(selfId, null, mTable.state);
            mTable.turn = mTable.dealCard();
            dealCmd.cards.add(mTable.turn);

            mCallback.callback(dealCmd);
        }
        else if(mTable.state == Table.STATE_RIVER) {
            DealCommand dealCmd = new DealCommand(selfId, null, mTable.state);
            mTable.river = mTable.dealCard();
            dealCmd.cards.add(mTable.river);

            mCallback.callback(dealCmd);
        }

        // With a firstPlayer the turn order comes from checkNext; with null, as on a new street,
        // the start player is announced directly.
        if(firstPlayer != null) {
            checkNext(firstPlayer);
        }
        else {
            // 每一轮发牌开始时，判定谁是首先操作的玩家
            Player startPlayer = mTable.findStartPlayer(0);
            mCallback.callback(new OperableCommand(selfId, startPlayer.id.equals(selfId)));
        }
    }

    /**
     * 此方法为流程节点方法，判断下一步的操作由谁响应。
     */
    private void checkNext(Player currentPlayer) {
        // 查找下一个执行操作的玩家
        Player nextPlayer = mTable.findNextPlayer(currentPlayer, currentPlayer);
        Player startPlayer = mTable.findStartPlayer(0);

        // No next player means the betting can't continue. A null current player, from OUT or
        // DISCONNECT, ends the game; otherwise only the start player's side judges, so one
        // ResultCommand is produced per hand.
        if(nextPlayer == null) {
            // 找不到下一个玩家时，进入结果判定
            if(currentPlayer == null) {
                judgeResult(true);
            }
            else if(startPlayer.id.equals(selfId)) {
                judgeResult(false);
            }
        }
        else if(nextPlayer.id.equals(currentPlayer.id) && nextPlayer.state != Player.STATE_READY) {
            // 本轮下注结束，进入下一个发牌阶段
            mTable.state++;

            if(mTable.state <= Table.STATE_RIVER) {
                Player player = mTable.getTruePlayer(selfId);

                // Only the local dealer deals the next street; the other side receives it as a
                // DEAL command handled in onReceiveCommand.
                if(player.isDealer) {
                    // 本地玩家是dealer，执行发牌命令
                    dealCard(null);
                }

                // 进入下一轮，玩家下注额度归零，操作状态重置
                for(Player p : mTable.players) {
                    p.bet = 0;
                    // Folded and waiting players keep their state, so the new street does not
                    // bring them back into play.
                    if(p.state != Player.STATE_FOLD && p.state != Player.STATE_WAIT) {
                        p.state = Player.STATE_READY;
                    }
                }

                // 进入下一轮，最大下注额归零
                mTable.maxBet = 0;

                mCallback.callback(new OperableCommand(selfId, startPlayer.id.equals(selfId)));
            }
            else {
                // 牌已发完，由起始玩家执行胜负判定
                if(startPlayer.id.equals(selfId)) {
                    judgeResult(false);
                }
            }
        }
        else {
            // 根据轮到的玩家，发送OPERATE命令，通知所有玩家此时需要执行操作的用户是谁
            mCallback.callback(new OperableCommand(selfId, nextPlayer.id.equals(selfId)));
        }
    }

    private void judgeResult(boolean giveup) {
        // The winner from findWinner takes the pool, and pool, maxBet and every bet are cleared.
        // giveup picks FinishCommand, which ends the game, over ResultCommand, which leads to
        // restart on receipt.
        Player victor = mTable.findWinner();

        victor.money += mTable.pool;
        mTable.pool = 0;
        mTable.maxBet = 0;

        for(Player player : mTable.players) {
            player.bet = 0;
        }

        if(!giveup) {
            ResultCommand resultCmd = new ResultCommand(selfId);
            resultCmd.winnerId = victor.id;

            mCallback.callback(resultCmd);
        }
        else {
            FinishCommand finishCmd = new FinishCommand(selfId);
            finishCmd.winnerId = victor.id;

            mCallback.callback(finishCmd);
        }
    }

    /**
     * initial is called once with the host and joiner ids when the joiner connects; callback
     * receives every command this controller emits.
     */
    public interface GameCallback {
        void initial(String id1, String id2);
        void callback(BaseCommand command);
        void destroy();
    }
}
