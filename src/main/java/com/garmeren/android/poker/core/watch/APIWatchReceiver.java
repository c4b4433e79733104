/*
 * Replays a stored poker game from the server's chat log, one page at a time. load resets the
 * paging state and requests the chats of one photo id that are newer than lastitemtime. Each
 * non-empty page goes to a PostThread, which parses each chat into a command and posts it to
 * mainHandler, one every three seconds. When a page is drained, the thread moves lastitemtime past
 * the last chat and posts what 1, which requests the next page. An empty page yields a
 * FinishCommand that shows the game-over dialog. The shared running flag, cleared by destroy or
 * the finish dialog, and each thread's stopped flag end the replay.
 */
package com.garmeren.android.poker.core.watch;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;

import com.garmeren.android.EventBus;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.callback.ChatListCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Like;
import com.garmeren.android.poker.core.command.BaseCommand;
import com.garmeren.android.poker.core.command.ConnectCommand;
import com.garmeren.android.poker.core.command.FinishCommand;
import com.garmeren.android.poker.core.event.PlayFinishEvent;

import java.util.Iterator;
import java.util.List;

public class APIWatchReceiver extends WatchReceiver {

	public APIWatchReceiver(Context context, Like room) {
		super(context, room);
	}

	/**
	 * Lower time bound for the next page request; null asks from the start. The worker thread sets
	 * it to one past the last chat taken, so that chat is not fetched again.
	 */
	public Long lastitemtime;
	/**
	 * Read by the network callback, the worker thread and the main handler; once false, no new
	 * page starts a thread and the current thread quits at its next check.
	 */
	public boolean running = true;

	@Override
	public void init() {
	}

	@Override
	public void load(int photoId) {
		// Resetting both flags before loading restarts the replay from the first chat of the given
		// photo, even after an earlier replay has finished.
		running = true;
		lastitemtime = null;
		loadByPhotoId(photoId);
	}

	private PostThread mThread = null;

	private Integer photoId;

	private void loadByPhotoId(int photoId) {
		this.photoId = photoId;
		// The thread replaying the previous page is flagged to stop before the next request, so it
		// quits at its next check instead of posting alongside the new thread.
		if (mThread != null) {
			mThread.stopped = true;
		}
		LikeProxy.getInstance().getChatsFromServerByPhotoId(room.FollowingID, room.ID, Chat.TYPE_POKER, lastitemtime, photoId,
				new ChatListCallback() {
					@Override
					public void callback(List<Chat> chats) {
						// Only a response with ret 1 and a non-null list is acted on; anything
						// else ends the paging without any message.
						if (ret == 1 && chats != null) {
							if (running) {
								if (chats.size() > 0) {
									mThread = new PostThread(chats);
									mThread.start();
								} else {
									// An empty page means the log is exhausted, so a FinishCommand
									// with empty text is posted to trigger the game-over dialog.
									Message msg = mainHandler.obtainMessage(0, new FinishCommand(""));
									mainHandler.sendMessage(msg);
								}
							}
						}
					}
				});
	}

	@Override
	public void destroy() {
		running = false;
	}

	private class PostThread extends Thread {
		List<Chat> chats;
		private Chat preChat;
		public volatile boolean stopped = false;

		private PostThread(List<Chat> cs) {
			chats = cs;
		}

		@Override
		public void run() {
			Chat chat = null;
			Iterator<Chat> it = chats.iterator();
			while (it.hasNext() && running && stopped == false) {
				chat = it.next();
				it.remove();
				BaseCommand baseCommand = BaseCommand.parseCommand(chat.Message);
				// Connect commands are dropped without the delay, so they take no time in the
				// replay.
				if (baseCommand instanceof ConnectCommand) {
					continue;
				}
				if (preChat != null) {
					try {
						long l = chat.ModifyTime - preChat.ModifyTime;
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
				}
				preChat = chat;
				try {
					// The fixed pause before each command sets the replay pace; it does not follow
					// the chats' own times.
					sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Either flag quits here, so a stopped or torn-down thread does not post the
				// command it just slept on.
				if (running == false || stopped == true) {
					return;
				}
				Message msg = mainHandler.obtainMessage(0, baseCommand);
				mainHandler.sendMessage(msg);
			}
			// A stopped thread exits without moving lastitemtime or asking for another page.
			if (running == false || stopped == true) {
				return;
			}
			if (chat != null) {
				// chat is the last one taken, even if it was a skipped connect command. Example:
				// CreateTime 1000 makes the next request start at 1001.
				lastitemtime = chat.CreateTime + 1;
			}
			mainHandler.sendEmptyMessage(1);
		}
	}

	/**
	 * Delivers replayed commands on the main thread (what == 0) and loads the next page (what == 1).
	 */
	private Handler mainHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				BaseCommand baseCommand = (BaseCommand) msg.obj;
				// The dialog appears only while running, and clearing running stops any thread
				// still posting commands; the dialog's button posts PlayFinishEvent.
				if (baseCommand instanceof FinishCommand && running) {
					new AlertDialog.Builder(context).setTitle("Tips").setMessage("Game over").setPositiveButton("Finish", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							EventBus.getBus().post(new PlayFinishEvent());
							dialog.dismiss();
						}
					}).show();
					running = false;
				} else {
					mCallback.onReceive(baseCommand);
				}
			} else if (msg.what == 1) {
				// photoId stays null until load has run once.
				if(photoId != null) {
					loadByPhotoId(photoId);
				}
			}
		}
	};
}
