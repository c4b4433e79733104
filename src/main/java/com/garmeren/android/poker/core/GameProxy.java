/*
 * Connects a local GameController to a peer over instant messaging. Local commands go out as text
 * and then into the controller, while text arriving on the Otto bus is parsed and fed to the same
 * controller. Commands the controller emits are sent to the peer unless they are internal OPERABLE
 * or FINISH ones. Every emitted command also reaches the GameProxyCallback, which must be set
 * before play starts.
 */
package com.garmeren.android.poker.core;

import android.content.Context;
import android.os.Handler;

import com.garmeren.android.EventBus;
import com.garmeren.android.events.IMMessageEvent;
import com.garmeren.android.poker.core.command.BaseCommand;
import com.garmeren.android.poker.core.command.FinishCommand;
import com.garmeren.android.poker.core.command.OperableCommand;
import com.garmeren.android.poker.core.command.ResultCommand;
import com.garmeren.android.poker.core.event.BackupMessageEvent;
import com.garmeren.android.poker.core.event.GameServerInitialEvent;
import com.garmeren.android.poker.core.model.Player;
import com.garmeren.android.poker.core.model.Table;
import com.garmeren.android.service.IMService;
import com.squareup.otto.Subscribe;

public class GameProxy {
    private Context mContext;
    private GameController mController;
    public GameProxyCallback mCallback;

    /**
     * Created without a Looper argument, so it posts to the looper of the thread that builds the
     * proxy. The controller callbacks use it to raise bus events on that thread.
     */
    private Handler mainHandler = new Handler();

    public GameProxy(Context context, int bet, String id1, int money1, String id2, int money2) {
        this.mContext = context;
        // Once registered, whenIMMessageComming receives events until dispose unregisters this
        // object.
        EventBus.getBus().register(this);
        mController = new GameController(bet, id1, money1, id2, money2);
        mController.setCallback(new GameController.GameCallback() {
            @Override
            public void initial(final String id1, final String id2) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getBus().post(new GameServerInitialEvent(id1, id2));
                    }
                });
            }
            @Override
            public void destroy() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
            @Override
            public void callback(BaseCommand command) {
                // OPERABLE和FINISH命令只用于内部控制，其他命令都发送出去
                if(!(command instanceof OperableCommand || command instanceof FinishCommand)) {
                    sendIMMessage(command);
                }
                // Runs after any send, and throws NullPointerException if setCallback was never
                // called.
                mCallback.commandCallback(command);
            }
        });
    }

    public void setCallback(GameProxyCallback callback) {
        this.mCallback = callback;
    }

    public Table getTable() {
        return mController.getTable();
    }

    public Player getPlayer(String id) {
        return mController.getTable().getTruePlayer(id);
    }

    /**
     * 处理本地命令：先发送出去，再交给控制器处理
     */
    public void sendCommand(BaseCommand command) {
        sendIMMessage(command);
        mController.onReceiveCommand(command);
    }

    // 发送命令，并通知备份本条指令
    public void sendIMMessage(BaseCommand command) {
        IMService.sendMessage(mContext, command.toString());
        // The flag marks result commands. The round is read when the message is sent, so the
        // backup records the controller's current round.
        EventBus.getBus().post(new BackupMessageEvent(command instanceof ResultCommand, mController.getRound(), command.toString()));
    }

    /**
     * 处理远端发来的命令
     */
    @Subscribe
    public void whenIMMessageComming(IMMessageEvent event) {
        BaseCommand command = BaseCommand.parseCommand(event.text);

        // The controller handles the remote command before the callback sees it. Any commands it
        // emits in response go through the controller callback above.
        mController.onReceiveCommand(command);
        mCallback.commandCallback(command);
    }

    public int getMaxBet() {
        return mController.getTable().maxBet;
    }

    public void dispose() {
        EventBus.getBus().unregister(this);
    }

    public interface GameProxyCallback {
        void commandCallback(BaseCommand command);
    }
}
