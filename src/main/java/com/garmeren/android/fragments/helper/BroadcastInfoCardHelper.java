/*
 * Fills a broadcast header card with the host's avatar and name, the like count, a viewer and
 * live-count line, the host's coin balance and an elapsed-time label. initView must run before
 * bindData, which dereferences the views it looks up. bindData stores the chat, may rewrite the
 * playlist URL, decides liveState from the activity type and the URL, and then refreshes the info
 * line and requests the host profile. liveCountChanged folds a running delta into the displayed
 * counts. Text set from callbacks or other threads is routed through runOnUiThread.
 */
package com.garmeren.android.fragments.helper;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.HLSRecorderActivity;
import com.garmeren.android.events.broadcast.SwitchLiveReplayEvent;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.service.IMService;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.PeopleInfoPopup;

public class BroadcastInfoCardHelper {
	private Activity mActivity;
	private View mContentView;

	private ImageView userHeadView;
	private TextView userNameView;
	private TextView timeView;
	private TextView likeCountView;
	private TextView coinsCountView;
	private Chat mChat;

	private Event host;
	private RadioGroup liveReplyRadio;
	/**
	 * True for the recorder activity, for "-.m3u8" URLs and for URLs containing rtsp or rtmp; it
	 * selects which info-line format is used.
	 */
	private boolean liveState = false;
	/**
	 * Running sum of every liveCountChanged delta, added to both ViewerCount and LiveCount;
	 * bindData does not reset it.
	 */
	private Integer immediateLive = 0;
	private TextView infoView;

	public BroadcastInfoCardHelper(Activity act, View contentView) {
		mActivity = act;
		mContentView = contentView;
	}

	public void initView() {
		timeView = (TextView) mContentView.findViewById(R.id.time_view);
		userHeadView = (ImageView) mContentView.findViewById(R.id.user_head_view);
		userHeadView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The viewer's own chat opens no card, including one stored with a negative
				// AccountID, because the comparison uses Math.abs.
				if (mChat != null
						&& !AppConfiguration.get().ACCOUNT_ID.equals(Math.abs(mChat.AccountID))) {
					PeopleInfoPopup.showCard(mActivity, mChat.AccountID);

				}
			}
		});

		liveReplyRadio = (RadioGroup) mContentView.findViewById(R.id.live_or_replay_radio);
		liveReplyRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Posts 0 when the live radio is checked and 1 for any other choice.
				EventBus.getBus().post(new SwitchLiveReplayEvent(checkedId==R.id.live_radio?0:1));
			}
		});
		userNameView = (TextView) mContentView.findViewById(R.id.user_name_view);
		infoView = (TextView) mContentView.findViewById(R.id.live_info_view);
		likeCountView = (TextView) mContentView.findViewById(R.id.like_count_view);
		coinsCountView = (TextView) mContentView.findViewById(R.id.coins_count_view);
	}

	public void bindData(Chat c) {
		mChat = c;

		// Example: "x-.m3u8" whose ModifyTime is more than Constant.FIVE_MINUTES old becomes
		// "x-event.m3u8". The chat object itself is changed, so the check below no longer sees
		// "-.m3u8" and the chat is shown as not live unless the URL contains rtsp or rtmp.
		if (mChat.PageUrl != null && mChat.PageUrl.endsWith("-.m3u8") && System.currentTimeMillis() - mChat.ModifyTime > Constant.FIVE_MINUTES) {
			mChat.PageUrl = mChat.PageUrl.replaceAll("-.m3u8", "-event.m3u8");
		}

		// The selected flag marks the avatar and name as already loaded; later binds, even with
		// another chat, keep the first avatar and name.
		if (!userHeadView.isSelected()) {
			String shortname = Util.getShortName(mChat.m_FirstName, mChat.m_LastName);
			FaceLoader.load(userHeadView.getContext(), Math.abs(mChat.AccountID), shortname,
					Util.getBackgroundColor(Math.abs(mChat.AccountID)), userHeadView.getLayoutParams().width, userHeadView);
			userHeadView.setSelected(true);
			userNameView.setText(mChat.getAccountName());
		}

		likeCountView.setText("" + mChat.VoteNumber);

		if (mActivity instanceof HLSRecorderActivity){
			timeView.setVisibility(View.VISIBLE);
		}else {
			timeView.setVisibility(View.GONE);
		}
		if (mActivity instanceof HLSRecorderActivity) {
			liveState = true;
			liveReplyRadio.setVisibility(View.GONE);
			userNameView.setVisibility(View.VISIBLE);
		}else if (!TextUtils.isEmpty(mChat.PageUrl)){
			if (mChat.PageUrl.endsWith("-.m3u8")){
				liveState = true;
				liveReplyRadio.setVisibility(View.VISIBLE);
				userNameView.setVisibility(View.GONE);
			}else if (mChat.PageUrl.contains("rtsp") ||
					mChat.PageUrl.contains("rtmp")){
				liveState = true;
				liveReplyRadio.setVisibility(View.GONE);
				userNameView.setVisibility(View.VISIBLE);
			}else {
				liveState = false;
				liveReplyRadio.setVisibility(View.GONE);
				userNameView.setVisibility(View.VISIBLE);
			}
		}else {
			liveState = false;
			liveReplyRadio.setVisibility(View.GONE);
			userNameView.setVisibility(View.VISIBLE);
		}

		setInfoText();

		loadHostInfo(false);
	}

	/**
	 * Example: ViewerCount 10, LiveCount 3 and immediateLive 2, with IM connected, give "12 • 5 "
	 * followed by the here_now string. When not live, the line shows the view count with tag_view,
	 * then the separator, the time since CreateTime and ago. The separator becomes " - " when
	 * IMService is disconnected.
	 */
	private synchronized void setInfoText(){
		if (mActivity != null && mChat!= null && infoView != null) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String split;
					if (IMService.isConnected()){
						split = " \u2022 ";
					}else {
						split = " - ";
					}

					if (liveState){
						infoView.setText(String.format("%s%s%s", mChat.ViewerCount+immediateLive
								, split, (mChat.LiveCount+immediateLive) + " "+mActivity.getString(R.string.here_now)));
					}else {
						infoView.setText(String.format("%s %s%s%s %s", mChat.ViewerCount+immediateLive
								, mActivity.getString(R.string.tag_view), split, DateUtil.getDateTimeAgo(infoView.getContext(), mChat.CreateTime),mActivity.getString(R.string.ago)));
					}
				}
			});
		}
	}

	/**
	 * count may be negative to report viewers leaving; the info line is rebuilt at once.
	 */
	public void liveCountChanged(int count){
		immediateLive += count;
		setInfoText();
	}

	public void syncHostCoins() {
		loadHostInfo(true);
	}

	private void loadHostInfo(boolean force) {
		// force is passed through unchanged: bindData uses false and syncHostCoins uses true. The
		// coin view is updated only when ret is 1 and a profile event is returned.
		UserProxy.getInstance().getProfile(Math.abs(mChat.AccountID), force, new EventCallback() {
			@Override
			public void callback(Event event) {
				if (ret == 1 && event != null) {
					host = event;
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							coinsCountView.setText("" + host.m_Coins);
						}
					});
				}
			}
		});
	}

	/**
	 * Safe to call from a background timer, because the text is set on the UI thread.
	 */
	public void refreshTime(final int time) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				timeView.setText(DateUtil.getDurationTime(time));
			}
		});
	}
}
