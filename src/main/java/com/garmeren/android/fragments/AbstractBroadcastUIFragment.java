/*
 * Base class for the overlay fragments drawn over a live broadcast. It posts comments, likes, tips
 * and photo or video uploads to the chat through the HTTP proxies, then echoes each result to
 * other viewers as JSON over IMService. An inner EventBus receiver turns player, IM and call
 * events into these sends. Incoming IM text goes through refreshData, which also counts refreshes
 * and, after the first three, may offer a monster-catching popup whose callbacks move the `state`
 * field between video, capture and result. The orient subclass also gets a sensor listener that
 * rotates the activity and honours manual close and fullscreen taps.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.BrowserActivity;
import com.garmeren.android.activities.HLSRecorderActivity;
import com.garmeren.android.common.pay.PayCallback;
import com.garmeren.android.common.pay.PayEntry;
import com.garmeren.android.common.pay.PayProxy;
import com.garmeren.android.common.player.ClickCloseEventFromPlayerUI;
import com.garmeren.android.common.player.ClickShareEventFromPlayerUI;
import com.garmeren.android.common.player.FullScreenEventFromPlayerUI;
import com.garmeren.android.common.player.SwitchCommentEventFromPlayerUI;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.events.AcceptCallEvent;
import com.garmeren.android.events.AllowCallInEvent;
import com.garmeren.android.events.CallCancelCommentEvent;
import com.garmeren.android.events.CallRtcSuccessCancel;
import com.garmeren.android.events.CallRtcSuccessEvent;
import com.garmeren.android.events.IMJoinPartEvent;
import com.garmeren.android.events.IMMessageEvent;
import com.garmeren.android.events.SendCallComment;
import com.garmeren.android.events.broadcast.CloseBtnActionEvent;
import com.garmeren.android.events.broadcast.LikeBroadcastEvent;
import com.garmeren.android.events.broadcast.OpenFullScreenEvent;
import com.garmeren.android.events.broadcast.SwitchMuteEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;
import com.garmeren.android.service.IMService;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.GiftResultPopup;
import com.garmeren.android.view.MonsterDropPopup;
import com.garmeren.android.view.MonsterResultPopup;
import com.garmeren.android.view.MonsterTrapPopup;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractBroadcastUIFragment extends Fragment {

	protected Long chatId;

	/**
	 * Subclass hook. Nothing in this class calls it.
	 */
	public abstract void setParams(boolean hideFocus, boolean called, int permNum, int publishNum);

	public abstract void clearForSwitch();

	/**
	 * Keeps the event and chat used by the later sends. `irc` is replaced only when the event's
	 * "irc" transfer info is a valid long. Otherwise it keeps its earlier value (0 at first), and
	 * refreshData's irc branch stays off.
	 */
	public void setData(Event event, Chat chat) {
		mEvent = event;
		mChat = chat;
		if (mEvent != null) {
			String ircString = mEvent.getTransferInfo("irc");
			if (Util.isLong(ircString)) {
				irc = Long.parseLong(ircString);
			}
		}
	}

	public abstract void updateLiveCount(int count);

	public abstract List<Comment> getShownCommentList();

	public abstract void refreshTime(int remain, int duration);

	protected Chat mChat;
	protected Event mEvent;
	/**
	 * Sent as the photoid parameter of every comment from this fragment: likes, tips and uploads.
	 */
	protected int photoid = 0;
	private View fullScreen;

	protected boolean isDestroy = false;
	private int mCallerId;
	/**
	 * Orientation the listener last applied or recorded: 0 portrait, 1 landscape, 2 reverse
	 * landscape.
	 */
	private int mIsLand;
	private OrientationEventListener orientationEventListener;
	/**
	 * if is Trigger click system ui in LAND
	 */
	private boolean mClickLand;
	/**
	 * if is Trigger click system ui in PORTRAIT
	 */
	private boolean mClickPort;
	public Activity realActivity;
	private View closeBtn;

	protected SendCommentCache sendCache;
	private TransferMgr transferMgr;
	private int mSystemUiVisibility;

	@Override
	public void onCreate(Bundle saveInstanceBundle) {
		CLog.e("BroadcastUI", "------- onCreate --------");
		super.onCreate(saveInstanceBundle);

		// Kept so the popups and the join/part sender can reach the activity from callbacks.
		realActivity = getActivity();
		// Registered here and unregistered in onDestroy, so bus events reach this fragment only
		// between those two calls.
		mReceiver = new EventBusReceiver();
		EventBus.getBus().register(mReceiver);

		// SendCommentCache reads getActivity() in its constructor, so it can only be built once
		// the fragment is attached. Starting it here begins the 4-second flush loop.
		sendCache = new SendCommentCache();
		sendCache.start();
		
		mSystemUiVisibility = getActivity().getWindow().getDecorView().getSystemUiVisibility();
		// Only the orient subclass follows the device sensor. Other subclasses keep whatever
		// orientation the activity requests.
		if (this instanceof OrientBroadcastUIFragment) {
			enableOrientListener();
		}
	}

	private void enableOrientListener() {
		orientationEventListener = new OrientationEventListener(getActivity()) {
			@Override
			public void onOrientationChanged(int rotation) {
				// The system auto-rotate setting is read on every sensor callback. When it is off,
				// every reading is ignored.
				boolean isAutoRotateOn = (Settings.System.getInt(getActivity().getContentResolver(),
						Settings.System.ACCELEROMETER_ROTATION, 0) == 1);
				if (isAutoRotateOn == true) {

					// Sensor angles map to bands: 0–30 or 330 and up gives portrait, 230–310 gives
					// landscape, and 31–94 gives reverse landscape. Other angles, and the -1
					// reported for an unknown angle, change nothing. So a reading of 250 requests
					// landscape, but 150 is ignored.
					if ((rotation >= 0 && rotation <= 30) || (rotation >= 330)) {
						// 设置竖屏
						if (mClick) {
							if (mIsLand > 0 && !mClickLand) {
								return;
							}
							mClickPort = true;
							mClick = false;
							mIsLand = 0;
							return;
						}
						// Requests portrait only when not already there, so repeated readings in
						// one band don't re-request the orientation.
						if (mIsLand > 0) {
							getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
							mIsLand = 0;
							mClick = false;
						}
					} else if (((rotation >= 230) && (rotation <= 310))) {
						// 设置横屏
						if (mClick) {
							// Sensor-driven landscape is held back while mClick is set, unless a
							// portrait reading since the click has set mClickPort.
							if (mIsLand != 1 && !mClickPort)
								return;
							
							mClickLand = true;
							mClick = false;
							mIsLand = 1;
							return;
						}
						if (mIsLand != 1) {
							getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
							mIsLand = 1;
							mClick = false;
						}
					} else if ((rotation > 30 && rotation < 95)) {
						// 反向横屏
						if (mClick) {
							if (mIsLand != 2 && !mClickPort) {
								return;
							}
							
							mClickLand = true;
							mClick = false;
							mIsLand = 2;
							return;
						}
						// mIsLand 2 separates reverse landscape from plain landscape, so turning
						// from one side to the other still requests a new orientation.
						if (mIsLand != 2) {
							getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
							mIsLand = 2;
							mClick = false;
						}
					}
				}
			}
		};
		orientationEventListener.enable();
	}

	/**
	 * Handles everything this fragment hears on the shared Otto bus. Many handlers start a network
	 * call and post the UI part of the result back with runOnUiThread.
	 */
	public class EventBusReceiver {

		@Subscribe
		public void whenSwitchCommentFromPlayerUI(SwitchCommentEventFromPlayerUI ev) {
			// The comment-panel switch from the player is sent back out as the opposite fullscreen
			// flag.
			EventBus.getBus().post(new OpenFullScreenEvent(!ev.switchFlag));
		}

		@Subscribe
		public void whenClickShareFromPlayerUI(ClickShareEventFromPlayerUI ev) {
			// A share item is created on the server first, because the link shared comes from the
			// returned chat (getShareUrl) and not from mChat.
			ChatProxy.getInstance().newShareItem(Event.EVENT_SHARE, mChat.ID, mChat.Title, mChat.Message, Chat.SUBTYPE_LINK_CHAT,
					new ChatCallback() {
						@Override
						public void callback(Chat c, List<Comment> comments) {

							if (ret == 1 && c != null) {
								// The title falls back to the chat message when it has no title.
								// The image URL is signed only when the chat has a file.
								final ShareEntry entry = new ShareEntry(5,
										"From " + c.getAccountName() + " (" + getContext().getResources().getString(R.string.app_name) + ")",
										(!TextUtils.isEmpty(mChat.Title)) ? mChat.Title : mChat.Message,
										c.getShareUrl(),
										!TextUtils.isEmpty(mChat.FileUrl) ? TransferMgr.signUrl(mChat.FileUrl) : null,
										c.getAccountName(), "");

										getActivity().runOnUiThread(new Runnable() {
											@Override
											public void run() {
												ShareHelper.sendShare(getActivity(), entry);
											}
										});
							}
						}
					});
		}

		@Subscribe
		public void whenClickCloseFromPlayerUI(ClickCloseEventFromPlayerUI ev) {
			// In landscape, close first returns to
			// portrait and sets mClick so the sensor listener does not rotate back. It only closes
			// when already in portrait.
			if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				mIsLand = 0;
				mClick = true;
				mClickPort = false;
			} else {
				EventBus.getBus().post(new CloseBtnActionEvent(getActivity().hashCode()));
			}
		}

		@Subscribe
		public void whenFullScreenFromPlayerUI(FullScreenEventFromPlayerUI ev) {
			// This only goes fullscreen from portrait.
			if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				realActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				mIsLand = 1;
				mClick = false;
				mClickPort = false;
			}
		}


		@Subscribe
		public void whenLike(LikeBroadcastEvent ev) {
			// A like and an unlike send different comment types with the same localized text.
			sendComment(ev.liked  ? Comment.COMMENTTYPE_LIKE : Comment.COMMENTTYPE_DISLIKE, null, photoid, getString(R.string.like_it), null, null);
		}

		@Subscribe
		public void whenLiveJoinPart(IMJoinPartEvent ev) {
			// Only this device's own joins (action 1) are rebroadcast. Other accounts' join/part
			// events and own parts are ignored here, and onDestroy sends the part.
			if (ev.accountId.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue() && ev.action == 1) {
				sendJoinPartMessage(ev.action, ev.accountId);
			}
		}

		@Subscribe
		public void whenLiveComment(IMMessageEvent ev) {
			try {
				JSONObject jsonObject = new JSONObject(ev.text);
				// Two payload shapes arrive. A batched gift or emoji message from SendCommentCache
				// has a JSON array in ReferenceID, whose string form starts with "[". Anything
				// else is one Gson-encoded Comment.
				if (jsonObject.has("ReferenceID") && jsonObject.getString("ReferenceID").startsWith("[")) {
					JSONArray referenceArray = jsonObject.getJSONArray("ReferenceID");
					Long referenceId;
					List<Comment> comments = new ArrayList<>();
					Comment comment;
					for (int i = 0; i < referenceArray.length(); i++) {
						referenceId = referenceArray.getLong(i);
						// Each referenced item becomes its own comment sharing the sender fields.
						// The IDs come from the clock, so items built in the same millisecond
						// share an ID.
						comment = new Comment();
						comment.ID = System.currentTimeMillis();
						comment.ReferenceID = referenceId;
						if (jsonObject.has("m_FirstName")) {
							comment.m_FirstName = jsonObject.getString("m_FirstName");
						}

						if (jsonObject.has("m_LastName")) {
							comment.m_LastName = jsonObject.getString("m_LastName");
						}

						// executeSend writes CommentType and AccountID as strings such as "17".
						// getInt and getLong parse those numeric strings.
						comment.CommentType = jsonObject.getInt("CommentType");

						comment.AccountID = jsonObject.getLong("AccountID");

						comments.add(comment);
					}
					refreshData(mChat, comments);
				} else {
					Comment comment = new Gson().fromJson(ev.text, Comment.class);
					// Join/part bot messages change only the viewer count, by +1 for JOIN and -1
					// for PART. Any other ReferenceID is dropped.
					if (comment.CommentType == Comment.COMMENTTYPE_BOT_INOUT) {
						int action;
						if (comment.ReferenceID == JOIN) {
							action = 1;
						} else if (comment.ReferenceID == PART) {
							action = -1;
						} else {
							return;
						}
						updateLiveCount(action);
					} else {
						List<Comment> comments = new ArrayList<>();
						comments.add(comment);
						refreshData(mChat, comments);
					}
				}
			} catch (Exception e) {
				// Malformed IM text is logged and skipped, so one bad message doesn't stop later
				// ones.
				e.printStackTrace();
			}
		}

		@Subscribe
		public void sendCallCommentIRC(SendCallComment ev) {
			// The profile is fetched first so the outgoing call request carries the current user's
			// first and last name.
			UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID,
					new EventCallback() {

						@Override
						public void callback(Event event) {
							if (ret == 1) {
								Activity activity = getActivity();
								// The profile callback can arrive after the fragment is detached.
								// In that case the request is dropped.
								if (activity == null) {
									return;
								}
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										final Comment comment = new Comment();
										comment.ID = System.currentTimeMillis();
										comment.AccountID = AppConfiguration.get().ACCOUNT_ID;
										comment.CommentType = Comment.COMMENTTYPE_COMMENT_IRC_CALL;
										comment.CreateTime = System.currentTimeMillis();
										comment.m_LastName = event.LastName;
										comment.m_FirstName = event.FirstName;
										comment.Message = "Apply Call";
										sendIRCMessage(comment);
									}
								});
							}
						}
					});
		}

		@Subscribe
		public void sendAllowCallCommentIRC(AllowCallInEvent ev) {
			UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID,
					new EventCallback() {

						@Override
						public void callback(Event event) {
							if (ret == 1) {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Comment comment = new Comment();
										comment.ID = System.currentTimeMillis();
										comment.AccountID = AppConfiguration.get().ACCOUNT_ID;
										comment.CommentType = Comment.COMMENTTYPE_COMMENT_IRC_CALL_ALLOW;
										comment.CreateTime = System.currentTimeMillis();
										comment.m_LastName = event.LastName;
										comment.m_FirstName = event.FirstName;
										comment.Message = "Allow CallIn";
										// PhotoID carries the allow flag, 1 or 0, not a photo.
										comment.PhotoID = ev.isAllowCallIn ? 1 : 0;
										sendIRCMessage(comment);
									}
								});
							}
						}
					});
		}

		@Subscribe
		public void sendCallCancelComment(CallCancelCommentEvent ev) {
			// When this device owns the chat, the call slot must be cleared on the server before
			// the cancel is announced. A viewer only announces the cancel and then resets its
			// local call state through changeCallState.
			if (mChat.getAccountId().intValue() == AppConfiguration.get().ACCOUNT_ID.longValue()) {
				List<NameValue> params = NameValue.list();
				Map<String, String> info = new HashMap<>();
				// The chat's current extra info is rewritten with callaccountid set to "0". Each
				// entry becomes "#key=value " or, when empty, "#key ". For example {shopurl:x,
				// callaccountid:0} gives "#shopurl=x #callaccountid=0 ". HashMap sets the key
				// order.
				info.putAll(mChat.parseExtraInfo());
				info.put("callaccountid", "0");
				StringBuffer sb = new StringBuffer();
				for (String key : info.keySet()) {
					String value = info.get(key);
					if (!TextUtils.isEmpty(value)) {
						sb.append("#" + key + "=" + value);
					} else {
						sb.append("#" + key);
					}
					sb.append(" ");
				}
				params.add(new NameValue("extrainfo", sb.toString()));
				// A fresh timestamp parameter makes every update request differ from the last.
				params.add(new NameValue("tmp", System.currentTimeMillis()));
				ChatProxy.getInstance().chatApi(mChat.getFollowingId(), mChat.getId(), params, new ChatCallback() {
					@Override
					public void callback(Chat chat, List<Comment> comments) {
						if (ret == 1) {
							UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {

								@Override
								public void callback(final Event event) {
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (ret == 1) {
												sendCancelComment(event);
											}
										}
									});
								}
							});
						}
					}
				});
			} else {
				UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {

					@Override
					public void callback(final Event event) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (ret == 1) {
									sendCancelComment(event);
									changeCallState();
								}
							}
						});
					}
				});
			}
		}

		private void sendCancelComment(Event event) {
			Comment comment = new Comment();
			comment.ID = System.currentTimeMillis();
			comment.AccountID = AppConfiguration.get().ACCOUNT_ID;
			comment.CommentType = Comment.COMMENTTYPE_COMMENT_IRC_CANCEL;
			comment.CreateTime = System.currentTimeMillis();
			comment.m_LastName = event.LastName;
			comment.m_FirstName = event.FirstName;
			comment.Message = "Call Over";
			// PhotoID names the other side of the call: the remembered caller if there is one who
			// isn't this account, otherwise the chat owner.
			if (mCallerId != 0 && mCallerId != AppConfiguration.get().ACCOUNT_ID) {
				comment.PhotoID = mCallerId;
			} else {
				comment.PhotoID = mChat.getAccountId().intValue();
			}
			sendIRCMessage(comment);
		}

		@Subscribe
		public void sendAcceptCallIRC(AcceptCallEvent ev) {
			// The chat is reloaded before its extra info is rewritten, so the update starts from
			// the server's current values and not from a stale mChat.
			ChatProxy.getInstance().getChat(mChat.getId(), true, new ChatCallback() {
				@Override
				public void callback(Chat chat, List<Comment> comments) {
					if (ret == 1) {
						mChat = chat;
						// The room id is a random number from 0 to 99,999,999 in decimal text. It
						// goes to the caller in the accept comment's Message so both sides join
						// the same room.
						final String roomId = Integer.toString(new SecureRandom().nextInt(100000000));
						UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
							@Override
							public void callback(final Event event) {
								if (ret == 1) {
									List<NameValue> params = NameValue.list();
									Map<String, String> info = new HashMap<>();
									info.putAll(mChat.parseExtraInfo());
									// Records the accepted caller's account in the chat's extra
									// info. The cancel path later writes "0" here.
									info.put("callaccountid", "" + ev.data.AccountID);
									StringBuffer sb = new StringBuffer();
									for (String key : info.keySet()) {
										String value = info.get(key);
										if (!TextUtils.isEmpty(value)) {
											sb.append("#" + key + "=" + value);
										} else {
											sb.append("#" + key);
										}
										sb.append(" ");
									}
									params.add(new NameValue("extrainfo", sb.toString()));
									params.add(new NameValue("tmp", System.currentTimeMillis()));
									ChatProxy.getInstance().chatApi(mChat.getFollowingId(), mChat.getId(), params,
											new ChatCallback() {
										@Override
										public void callback(final Chat chat,
												final List<Comment> comments) {
											getActivity().runOnUiThread(new Runnable() {
												@Override
												public void run() {
													if (ret == 1) {
														// Unmute is posted before joining the RTC room. The
														// caller is remembered in mCallerId so a later
														// cancel comment can name them.
														EventBus.getBus().post(new SwitchMuteEvent(false));

														callRtcRoom(roomId);
														final Comment comment = new Comment();
														comment.ID = System.currentTimeMillis();
														mCallerId = ev.data.AccountID.intValue();
														comment.AccountID = AppConfiguration.get().ACCOUNT_ID;
														comment.CommentType = Comment.COMMENTTYPE_COMMENT_IRC_ACCEPT;
														comment.CreateTime = System.currentTimeMillis();
														comment.m_LastName = event.LastName;
														comment.m_FirstName = event.FirstName;
														comment.Message = roomId;
														comment.PhotoID = ev.data.AccountID.intValue();
														sendIRCMessage(comment);
													}
												}
											});
										}
									});
								}
							}
						});
					}
				}
			});
		}

		@Subscribe
		public void callRtcBack(CallRtcSuccessEvent ev) {
			callRtcRoom(ev.roomId);
		}

		@Subscribe
		public void callCancelBack(CallRtcSuccessCancel ev) {
			rtcCallCancel();
		}
	}

	/**
	 * Subclass hooks for call state. They do nothing by default: changeCallState runs after a
	 * viewer cancels, callRtcRoom when a room is accepted or joined, and rtcCallCancel on a cancel
	 * event.
	 */
	public void changeCallState() {

	}

	public void callRtcRoom(String roomId) {

	}

	public void rtcCallCancel() {

	}

	@Override
	public void onDestroy() {
		// isDestroy is set first so popup result callbacks that run later skip touching the views.
		isDestroy = true;
		dropPopup = null;
		trapPopup = null;
		if (sendCache != null) {
			// Stopping the cache only clears its loop flag. The thread ends after its current
			// sleep of up to 4 seconds, without a final flush.
			sendCache.running = false;
			sendCache = null;
		}
		// Announces this account leaving. The ReferenceID is PART because the action is not 1.
		sendJoinPartMessage(-1, AppConfiguration.get().ACCOUNT_ID);
		
		if (mReceiver != null) {
			EventBus.getBus().unregister(mReceiver);
		}

		if (orientationEventListener != null) {
			orientationEventListener.disable();
		}

		super.onDestroy();
	}

	private EventBusReceiver mReceiver;

	/**
	 * Values of `state`: VIDEO lets refreshData offer a monster, CAPTURE is set while a popup is
	 * prepared or shown, and RESULT is set after a catch.
	 */
	protected static final int STATE_VIDEO = 0, STATE_CAPTURE = 1, STATE_RESULT = 2, STATE_LEAVE = 3;

	/**
	 * Stores the id only. The context argument isn't used.
	 */
	public void setChatId(Context ctx, Long cid) {
		chatId = cid;
	}

	protected void sendIRCMessage(Comment comment) {
		// Gifts and emojis are queued and sent in 4-second batches. Every other comment type goes
		// out at once as its own Gson JSON.
		if (comment.CommentType != Comment.COMMENTTYPE_GIFT && comment.CommentType != Comment.COMMENTTYPE_EMOJI) {
			String json = new Gson().toJson(comment);
			IMService.sendMessage(getContext(), json);
		} else {
			sendCache.send(comment);
		}
	}

	/**
	 * This collects gift and emoji comments and flushes one batched IM message per type every 4
	 * seconds. send runs on the caller's thread while run flushes on this thread, and both hold
	 * this object's lock while touching the lists.
	 */
	protected class SendCommentCache extends Thread {

		/**
		 * Loop flag for run(), cleared by onDestroy.
		 */
		boolean running;
		List<String> giftIds;

		/**
		 * IDs of every queued comment, gift or emoji, sent as the "ID" array of a flushed batch.
		 */
		List<String> itemIds;
		List<String> emojiIds;
		String firstName;
		String lastName;
		Long accountId;
		Context baseContext;

		Gson gson;

		public SendCommentCache() {
			running = true;
			giftIds = new ArrayList<>();
			itemIds = new ArrayList<>();
			emojiIds = new ArrayList<>();
			gson = new Gson();
			baseContext = getActivity().getApplicationContext();
		}

		/**
		 * The sender name and account come from the first queued comment, and later comments don't
		 * change them. The comment's ReferenceID goes to the gift or emoji list by type.
		 */
		public synchronized void send(Comment comment) {
			if (TextUtils.isEmpty(firstName)) {
				firstName = comment.m_FirstName;
			}
			if (TextUtils.isEmpty(lastName)) {
				lastName = comment.m_LastName;
			}
			if (accountId == null) {
				accountId = comment.AccountID;
			}
			if (comment.CommentType == Comment.COMMENTTYPE_GIFT) {
				giftIds.add("" + comment.ReferenceID);
			}
			if (comment.CommentType == Comment.COMMENTTYPE_EMOJI) {
				emojiIds.add("" + comment.ReferenceID);
			}
			itemIds.add("" + comment.ID);
		}

		@Override
		public void run() {
			while (running) {
				try {
					// Waits first and then flushes gifts, then emojis. A comment queued just after
					// a flush waits up to about 4 seconds.
					sleep(4000);
					executeSend(17, giftIds);
					executeSend(18, emojiIds);
				} catch (InterruptedException ire) {
					ire.printStackTrace();
				}
			}
		}

		/**
		 * Both lists are cleared only after the JSON is built. If the activity is gone, the batch
		 * is still cleared and is not sent.
		 */
		protected synchronized void executeSend(int commentType, List<String> ids) {
			if (ids.size() == 0) {
				return;
			}
			try {
				final JSONObject json = new JSONObject();
				// Example: gifts "5","7" with item IDs "100","101" become
				// {"CommentType":"17","ReferenceID":["5","7"],"Message":["5","7"],"ID":["100","101"],...}.
				// whenLiveComment reads this back as a batch.
				json.put("CommentType", "" + commentType);
				json.put("m_FirstName", firstName);
				json.put("m_LastName", lastName);
				json.put("AccountID", "" + accountId);
				JSONArray jsonArray = new JSONArray();
				for (String idString : ids) {
					jsonArray.put(idString);
				}
				json.put("ReferenceID", jsonArray);
				json.put("Message", jsonArray);
				JSONArray jsonArray1 = new JSONArray();
				for (String idString : itemIds) {
					jsonArray1.put(idString);
				}
				json.put("ID", jsonArray1);
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The application context is used because the fragment may have
							// detached by the time this runs.
							IMService.sendMessage(baseContext, json.toString());
						}
					});
				}
				itemIds.clear();
				ids.clear();
			} catch (JSONException je) {
				je.printStackTrace();
			}
		}
	}

	public void onActivityTouched() {

	}

	/**
	 * Set by a manual close from landscape. It tells the sensor listener to hold off until the
	 * device actually reaches portrait.
	 */
	private boolean mClick = false;

	public void configView(View view) {
		buyBtn = view.findViewById(R.id.buy_it_btn);
		// Both the click target and the visibility follow the chat's "shopurl" extra info.
		// refreshData repeats the visibility check when the chat changes.
		if (buyBtn != null && mChat != null) {
			buyBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BrowserActivity.goActivity(buyBtn.getContext(), buyBtn.getContext().getResources().getString(R.string.shop_now), mChat.getExtraInfo("shopurl"));
				}
			});
			String shopUrl = mChat.getExtraInfo("shopurl");
			if (!TextUtils.isEmpty(shopUrl)) {
				buyBtn.setVisibility(View.VISIBLE);
			} else {
				buyBtn.setVisibility(View.GONE);
			}
		}
		closeBtn = view.findViewById(R.id.close_btn);
		if (closeBtn != null) {
			closeBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// In the orient subclass, a close tap in landscape only returns to portrait. A
					// second tap in portrait posts the close event, tagged with the activity's
					// hash code.
					if (AbstractBroadcastUIFragment.this instanceof OrientBroadcastUIFragment) {
						if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
							getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
							mIsLand = 0;
							mClick = true;
							mClickPort = false;
						} else {
							EventBus.getBus().post(new CloseBtnActionEvent(getActivity().hashCode()));
						}
					}else {
						EventBus.getBus().post(new CloseBtnActionEvent(getActivity().hashCode()));
					}
				}
			});
		}
	}

	private View buyBtn;

	private MonsterTrapPopup trapPopup;

	private MonsterTrapPopup.MonsterCallback trapCallback = new MonsterTrapPopup.MonsterCallback() {

		@Override
		public void callback(boolean isCatched, List<Long> catchedIds, List<Chat> monsters) {
			// With a shop URL, a catch opens the shop page instead of submitting catches and
			// showing results. Otherwise each monster whose ID is in catchedIds is reported before
			// the result popup appears.
			if (isCatched) {
				String shopUrl = mChat.getExtraInfo("shopurl");
				if (!TextUtils.isEmpty(shopUrl)) {
					BrowserActivity.goActivity(buyBtn.getContext(), buyBtn.getContext().getResources().getString(R.string.shop_now), shopUrl);
				} else {
					for (Chat mm : monsters) {
						if (catchedIds.contains(mm.ID)) {
							submitCatchResult(mm);
						}
					}
					new MonsterResultPopup(realActivity, catchedIds, monsters, resultCallback).config().show();
				}
				state = STATE_RESULT;
				// Records a catch time for this chat. refreshData offers a monster only while
				// CacheMap.hasMonster is false for the chat.
				CacheMap.saveMonster(getActivity(), mChat.ID, System.currentTimeMillis());
			} else {
				state = STATE_VIDEO;
			}
			// Leaves the fullscreen mode that trapMonster entered. The close button hidden during
			// capture comes back on both catch and miss.
			EventBus.getBus().post(new OpenFullScreenEvent(false));
			closeBtn.setVisibility(View.VISIBLE);
		}
	};

	private MonsterDropPopup dropPopup;

	private MonsterDropPopup.MonsterCallback dropCallback = new MonsterDropPopup.MonsterCallback() {

		@Override
		public void callback(boolean isCatched, Chat monster) {
			if (isCatched) {
				String shopUrl = mChat.getExtraInfo("shopurl");
				if (!TextUtils.isEmpty(shopUrl)) {
					BrowserActivity.goActivity(buyBtn.getContext(), buyBtn.getContext().getResources().getString(R.string.shop_now), shopUrl);
				} else {
					new GiftResultPopup(realActivity, monster, giftResultCallback).config().show();
				}
				state = STATE_RESULT;
				// Unlike the trap callback, this reports the catch even when the shop page opens.
				submitCatchResult(monster);
				CacheMap.saveMonster(getActivity(), mChat.ID, System.currentTimeMillis());
			} else {
				state = STATE_VIDEO;
			}
			closeBtn.setVisibility(View.VISIBLE);
		}
	};

	private MonsterResultPopup.ResultCallback resultCallback = new MonsterResultPopup.ResultCallback() {

		@Override
		public void callback(List<Chat> catched) {
			// Closing the result popup reopens the way to the next monster offer.
			state = STATE_VIDEO;
			if (!isDestroy) {
				closeBtn.setVisibility(View.VISIBLE);
			}
		}
	};

	private GiftResultPopup.ResultCallback giftResultCallback = new GiftResultPopup.ResultCallback() {

		@Override
		public void callback(Chat gift) {
			state = STATE_VIDEO;
			if (!isDestroy) {
				closeBtn.setVisibility(View.VISIBLE);
			}
		}
	};

	private boolean flag1 = false;

	/**
	 * Event id for the non-geo monster commands. It comes from the event's "irc" transfer info in
	 * setData.
	 */
	private Long irc = 0l;

	/**
	 * Counts refreshes before any monster offer. The first three only increment it.
	 */
	private int triggerCount = 0;

	private int state = STATE_VIDEO;

	private Random random = new Random(System.currentTimeMillis());

	public void refreshData(Chat chat, List<Comment> comments) {
		// Replaces the current chat even when called with the same mChat, as whenLiveComment does.
		this.mChat = chat;

		if (mChat != null && buyBtn != null) {
			String shopUrl = mChat.getExtraInfo("shopurl");
			if (!TextUtils.isEmpty(shopUrl)) {
				buyBtn.setVisibility(View.VISIBLE);
			} else {
				buyBtn.setVisibility(View.GONE);
			}
		}
		if (mEvent == null) {
			return;
		}
		// No monsters are offered while this fragment is visible inside the recorder activity.
		if (getActivity() != null && isVisible() && getActivity() instanceof HLSRecorderActivity) {
			return;
		}

		if (triggerCount < 3) {
			triggerCount++;
		} else if (!CacheMap.hasMonster(realActivity, mChat.ID) && state == STATE_VIDEO) {
			// From the fourth refresh on, each refresh in video state with no recorded catch has a
			// one-in-three chance (r == 0).
			final int r = random.nextInt(3);
			if (r == 0) {
				// A positive geoId with a valid chat location sends a geo drop. Otherwise a
				// positive irc gives a trap with several monsters when the event has "gg" transfer
				// info, or a single drop without it.
				if (AppConfiguration.get().geoId != null && AppConfiguration.get().geoId > 0
						&& Util.validateLocation(mChat.Lat, mChat.Log)) {
					dropMonster(AppConfiguration.get().geoId, mChat.Lat, mChat.Log);
				} else if (irc != null && irc > 0) {
					if (mEvent.hasTransferInfo("gg")) {
						trapMonster();
					} else {
						dropMonster(irc, null, null);
					}
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (isDestroy) {
			return;
		}

		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		// Request 24 returns a tip amount in "cash_amount". A missing or non-positive amount ends
		// here.
		if (requestCode == 24) {
			final float amount = intent.getFloatExtra("cash_amount", 0f);
			if (amount <= 0) {
				return;
			}
			// When payment plugin 1 isn't installed, the tip goes straight to plugin 0 in USD and
			// no choice is shown.
			if (!new PayProxy().beInstalled(1, getActivity())) {
				goPay(0, amount, "USD");
				return;
			}

			final CharSequence[] items = {"PayPal", getString(R.string.wechat)};
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
					.setTitle("Choose appreicate method");
			// The list position picks both the plugin and the currency: choosing the second item
			// calls goPay(1, amount, "CNY").
			final int[] plugins = {0, 1};
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					goPay(plugins[which], amount, which == 0 ? "USD" : "CNY");
					dialog.dismiss();
				}
			}).setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
		} else if (requestCode == 22 && mPayProxy != null) {
			mPayProxy.onActivityResult(requestCode, resultCode, intent);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Resuming always returns to video state, so a capture cut short by onPause (which
		// dismisses the popups) doesn't block later offers.
		state = STATE_VIDEO;
	}

	@Override
	public void onPause() {
		super.onPause();
		if (dropPopup != null) {
			dropPopup.dismiss();
		}
		if (trapPopup != null) {
			trapPopup.dismiss();
		}
	}

	private void trapMonster() {
		EventProxy.getInstance().command(irc, ":", null, null, new CommandCallback() {
			@Override
			public void callback() {
				// The command fills `chats` with the candidate monsters. An empty or failed result
				// offers nothing and leaves state unchanged.
				if (ret != 1 || chats.size() <= 0) {
					return;
				}
				List<Chat> tempList = new ArrayList<>();
				// Up to three distinct monsters are picked by removing random entries: five
				// candidates yield three, two yield two.
				for (int i = 0; i < 3; i++) {
					if (chats.size() <= 0) {
						break;
					}
					int index = random.nextInt(chats.size());
					Chat monster = chats.remove(index);
					tempList.add(monster);
				}
				// Set on the callback's thread before the popup is posted, so refreshData stops
				// offering while the popup is pending.
				state = STATE_CAPTURE;
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							closeBtn.setVisibility(View.GONE);
							EventBus.getBus().post(new OpenFullScreenEvent(true));
							trapPopup = new MonsterTrapPopup(realActivity, mEvent.HostPhotoUrl, tempList,
									trapCallback).config().show();
						}
					});
				}
			}
		});
	}

	private void dropMonster(Long eventId, Double lat, Double lng) {
		// Location is sent as "lat,lng" text. A lat of 1.5 and lng of 2.0 gives "1.5,2.0".
		EventProxy.getInstance().command(eventId, ":", lat + "," + lng, null, new CommandCallback() {
			@Override
			public void callback() {
				if (ret != 1 || chats.size() <= 0) {
					return;
				}
				int index = random.nextInt(chats.size());
				final Chat monster = chats.get(index);
				// A monster with no file is skipped before state changes, so a later refresh can
				// try again.
				if (TextUtils.isEmpty(monster.FileUrl)) {
					return;
				}
				state = STATE_CAPTURE;
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							closeBtn.setVisibility(View.GONE);
							dropPopup = new MonsterDropPopup(realActivity, monster, dropCallback).config()
									.show();
						}
					});
				}
			}
		});
	}

	public void submitCatchResult(Chat monster) {
		List<NameValue> paras = NameValue.list();
		// Reports one caught monster as a monster-type comment on the current chat.
		paras.add(new NameValue("referenceid", monster.ID));
		CommentProxy.getInstance().sendComment(monster.FollowingID, mChat.ID, Comment.TYPE_CHAT,
				Comment.COMMENTTYPE_MONSTER, paras, new CommentCallback() {
					@Override
					public void callback(Comment comment) {
					}
				});
	}

	protected void setPhotoId(int photoid){
		this.photoid = photoid;
	}

	private void goPay(int plugin, float amount, String currency) {
		mPayProxy = new PayProxy();
		final PayEntry payEntry = new PayEntry();

		payEntry.description = getString(R.string.app_name) + " appreicate";
		payEntry.amount = amount;

		// Order ID is the account ID, an underscore and the current millisecond time, so repeated
		// tips from one account get different IDs.
		payEntry.orderID = AppConfiguration.get().ACCOUNT_ID + "_" + System.currentTimeMillis();
		payEntry.currency = currency;
		payEntry.productID = "temporder";

		mPayProxy.pay(plugin, getActivity(), payEntry, new PayCallback() {

			@Override
			public void payCallback(int ret, String message, Bundle extra) {
				if (ret == 1) {
					// Success posts a comment of type 24 whose text is currency plus the float
					// amount. A 5-unit USD tip reads "USD5.0".
					sendComment(24, null, photoid, payEntry.currency + payEntry.amount, null, null);
				} else {
					Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
				}
				// The proxy is released on success and failure alike, which also stops later
				// request-22 results from being forwarded.
				if (mPayProxy != null) {
					mPayProxy.destroy();
					mPayProxy = null;
				}
			}
		});
	}

	protected PayProxy mPayProxy;

	public void uploadComment(String path) {
		if (transferMgr == null) {
			transferMgr = new TransferMgr(getContext());
		}
		final File file = new File(path);
		// Storage key layout: account id -42, chat 7 and file a.jpg give "flash/42/7/42-7-a.jpg".
		// The absolute value keeps a minus sign out of the path.
		final String key = "flash/" + Math.abs(mChat.AccountID) + "/" + mChat.ID + "/"
				+ Math.abs(mChat.AccountID) + "-" + mChat.ID + "-" + file.getName();

		transferMgr.upload(key, path, new TransferUploadListener() {
			@Override
			public void onSuccess(Long id, String path, String key) {
				// Only ".vod" and ".mp4" paths count as video. Anything else is labelled a photo
				// comment.
				boolean isVideo = path.endsWith(".vod") || path.endsWith(".mp4");
				sendComment(1, null, photoid, isVideo ? getString(R.string.video_comment) :
						getString(R.string.photo_comment), "http://" + TransferConfig.get().getS3Domain() + "/" + key, null);
				if (file.exists()) {
					// The local file is deleted after both success and failure, so the path passed
					// in must be a disposable copy.
					file.delete();
				}
			}

			@Override
			public void onFailure(Long id) {
				if (file.exists()) {
					file.delete();
				}
			}
		});
	}

	public abstract void afterSendComment(Comment comment);

	public void sendComment(final int commentType, Long referenceId, int photoId, final String text,
			String pageUrl,final Integer cashPoint) {
		final List<NameValue> params = NameValue.list();
		params.add(new NameValue("message", text));
		params.add(new NameValue("photoid", photoId));
		params.add(new NameValue("referenceid", referenceId));
		params.add(new NameValue("pageurl", pageUrl));
		// Every send targets the current chat's owner and ID, so mChat must be set before any
		// comment, like or tip is sent.
		CommentProxy.getInstance().sendComment(mChat.FollowingID, mChat.ID, Comment.TYPE_CHAT, commentType,
				params, new CommentCallback() {
					@Override
					public void callback(final Comment comment) {
						// Failures and sends finishing after detach are dropped without notice.
						if (ret == 1 && getActivity() != null) {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (comment != null) {
										// t_CashPoint is set first, so the open gift popup's
										// balance goes down by it.
										comment.t_CashPoint = cashPoint;
										afterSendComment(comment);
										sendIRCMessage(comment);
										if (commentType == Comment.COMMENTTYPE_LIKE) {
											CacheMap.saveLikeItemId(getActivity(), mChat.getId());
										}
									} else {
										// A null result for an unlike still updates the UI and
										// records the unlike locally, through a synthetic comment
										// carrying only its type.
										if (commentType == Comment.COMMENTTYPE_DISLIKE) {
											Comment comment1 = new Comment();
											comment1.CommentType = Comment.COMMENTTYPE_DISLIKE;
											afterSendComment(comment1);
											CacheMap.dislikeItemId(getActivity(), mChat.getId());
										}
									}
								}
							});
						}
					}
				});
	}

	/**
	 * ReferenceID values in join/part messages. whenLiveComment maps JOIN to +1 viewer and PART to
	 * -1.
	 */
	static final long JOIN = 1l;
	static final long PART = 2l;

	private void sendJoinPartMessage(int action, Long accountId) {
		try {
			final User host = UserProxy.getInstance().getHostUser();
			final JSONObject json = new JSONObject();
			json.put("AccountID", accountId);
			json.put("CommentType", 62);
			// The name fields come from the host user, while AccountID is the account passed in.
			json.put("m_FirstName", host.FirstName);
			json.put("m_LastName", host.LastName);
			// Only action 1 maps to JOIN. Every other action, including the -1 used by onDestroy,
			// is sent as PART.
			json.put("ReferenceID", action == 1 ? JOIN : PART);
			IMService.sendMessage(realActivity, json.toString());
		} catch (JSONException je) {
			je.printStackTrace();
		}
	}

}
