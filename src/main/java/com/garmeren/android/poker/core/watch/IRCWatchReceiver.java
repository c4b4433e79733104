/*
 * Follows a live game as a spectator by joining stored history from the server with messages
 * arriving over the IM channel. init joins the room's channel. load finds the highest PhotoID
 * among the chats from getChatsFromServerBySubtype, then pages through the chats of the next photo
 * id into itemHistory. Live messages that arrive before the history is complete are held in
 * itemCache. When an empty page ends the paging, history and cache are replayed on the handler's
 * thread: each item except the last goes through onLoad and the last through onReceive. Setting
 * historyReady then sends live messages straight to the callback.
 */
package com.garmeren.android.poker.core.watch;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v7.app.AlertDialog;

import com.garmeren.android.EventBus;
import com.garmeren.android.events.IMMessageEvent;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.callback.ChatListCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Like;
import com.garmeren.android.poker.core.command.BaseCommand;
import com.garmeren.android.poker.core.command.FinishCommand;
import com.garmeren.android.poker.core.command.ResultCommand;
import com.garmeren.android.poker.core.event.PlayFinishEvent;
import com.garmeren.android.service.IMService;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class IRCWatchReceiver extends WatchReceiver {

    /**
     * Live messages received while historyReady is false, in arrival order; they are appended to
     * the history when it is replayed.
     */
    private List<MessageItem> itemCache = new ArrayList<MessageItem>();

    private List<MessageItem> itemHistory = new ArrayList<MessageItem>();

    /**
     * Set by the replay runnable, or early by a live ResultCommand; decides whether a live message
     * is delivered or cached.
     */
    private boolean historyReady = false;

    public IRCWatchReceiver(Context context, Like room) {
        super(context, room);
        // Because the bus registration happens here, live messages can reach whenIMMessageComming
        // before load finishes; they are cached until the history is ready.
        EventBus.getBus().register(this);
    }

    @Override
    public void init() {
        IMService.joinChannel(context, "#pir" + room.ID);
    }

    @Override
    public void load(int photoId) {
        LikeProxy.getInstance().getChatsFromServerBySubtype(room.FollowingID, room.ID, Chat.TYPE_POKER, null, 1, new ChatListCallback() {
            @Override
            public void callback(List<Chat> chats) {
                if (ret == 1 && chats != null) {
                    // Example: PhotoIDs 2 and 5 give maxIndex 5, raised to 6, so the history of
                    // photo 6 is loaded; an empty list loads photo 1.
                    int maxIndex = 0;
                    for (Chat chat : chats) {
                        if (chat.PhotoID > maxIndex) {
                            maxIndex = chat.PhotoID;
                        }
                    }
                    maxIndex ++;
                    loadByPhotoId(maxIndex, null);
                }
            }
        });
    }

    private void loadByPhotoId(final int photoId, final Long lastItemTime) {
        LikeProxy.getInstance().getChatsFromServerByPhotoId(room.FollowingID, room.ID, Chat.TYPE_POKER, lastItemTime, photoId,
                new ChatListCallback() {
                    @Override
                    public void callback(List<Chat> chats) {
                        if (ret == 1 && chats != null) {
                            if (chats.size() > 0) {
                                Long lastTime = null;
                                for (Chat chat : chats) {
                                    itemHistory.add(new MessageItem(chat.Message, chat.ModifyTime));
                                    lastTime = chat.ModifyTime + 1;
                                }
                                // Paging goes on until an empty page comes back. Each call starts
                                // just after the ModifyTime of the last chat loaded.
                                loadByPhotoId(photoId, lastTime);
                            } else {
                                // If a live ResultCommand already set historyReady, the collected
                                // history is not replayed.
                                if(!historyReady) {
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The cached live messages are added after the stored
                                            // history, so the replay ends with the newest message.
                                            // This runs on the main thread, where live messages are
                                            // cached, so none comes between this and historyReady.
                                            itemHistory.addAll(itemCache);
                                            for(int i = 0; i < itemHistory.size(); i++) {
                                                MessageItem item = itemHistory.get(i);
                                                // Example with three items: onLoad, onLoad, then
                                                // onReceive for the newest. An empty history and
                                                // cache produce no callback at all.
                                                if(i == itemHistory.size() - 1) {
                                                    mCallback.onReceive(BaseCommand.parseCommand(item.message));
                                                } else {
                                                    mCallback.onLoad(BaseCommand.parseCommand(item.message));
                                                }
                                            }
                                            historyReady = true;
                                        }
                                    });
                                }
                            }
                        }
                    }
                });
    }

    @Subscribe
    public void whenIMMessageComming(IMMessageEvent messageEvent) {
        BaseCommand baseCommand = BaseCommand.parseCommand(messageEvent.text);
        if (historyReady) {
            // Before the history is ready, a live FinishCommand is cached like any other message;
            // after it, a FinishCommand shows the dialog and does not reach the callback.
            if (baseCommand instanceof FinishCommand) {
                new AlertDialog.Builder(context).setTitle("Tips").setMessage("Game over").setPositiveButton("Finish", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventBus.getBus().post(new PlayFinishEvent());
                        dialog.dismiss();
                    }
                }).show();
            } else {
                mCallback.onReceive(baseCommand);
            }
        } else {
            // A ResultCommand marks the history ready at once and is neither cached nor delivered;
            // later live messages then go straight to the callback.
            if(baseCommand instanceof ResultCommand) {
                historyReady = true;
                return;
            }
            // The time recorded is the local receive time, not a server time.
            itemCache.add(new MessageItem(messageEvent.text, System.currentTimeMillis()));
        }
    }

    @Override
    public void destroy() {
        IMService.partChannel(context);
        EventBus.getBus().unregister(this);
    }

    class MessageItem {
        String message;
        Long time;
        MessageItem(String msg, Long t) {
            message = msg;
            time = t;
        }
    }

    /**
     * Created with the constructing thread's looper, so the replay runnable runs on that thread.
     */
    private Handler mHandler = new Handler();

}
