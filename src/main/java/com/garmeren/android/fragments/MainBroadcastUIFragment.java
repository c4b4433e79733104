/*
 * Runs the on-screen layer of a live broadcast: the comment list, a call-request list, floating
 * emoji and gift animations, a media player queue, the info card and button bar, and the bottom
 * comment bar. onCreateView must run first, because it inflates contentView, builds the helpers
 * and adapters that later callbacks touch, and registers with the event bus. refreshData takes
 * each batch of comments and routes them: emoji and gift comments to animations, media comments to
 * the player or a host-photo event, call-related comments to the call list or button bar, and the
 * rest to the comment list. Comments the user sends come back through afterSendComment, and a set
 * of comment IDs stops an emoji or gift from being animated twice. All view work is posted to the
 * UI thread because batches can arrive on other threads.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.HLSRecorderActivity;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.events.StopBackgroundMusic;
import com.garmeren.android.events.broadcast.HostPhotoCommentEvent;
import com.garmeren.android.fragments.helper.BroadcastButtonBarHelper;
import com.garmeren.android.fragments.helper.BroadcastCommentListAdapter;
import com.garmeren.android.fragments.helper.BroadcastInfoCardHelper;
import com.garmeren.android.fragments.helper.RtcCallRoomHelper;
import com.garmeren.android.fragments.rtc.RtcCallListAdapter;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.utils.ResConstant;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.CommentActionBar;
import com.garmeren.android.view.GiftPopupWindow;
import com.garmeren.android.view.GiftShowView;
import com.garmeren.android.view.InnerCameraRecorder;
import com.garmeren.android.view.PeopleInfoPopup;
import com.garmeren.android.view.PictureWaitingPopupWindow;
import com.garmeren.android.view.timeline.InnerPlayer;
import com.garmeren.android.widget.AdvanceRecyclerView;
import com.garmeren.android.widget.EmojiLayout;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainBroadcastUIFragment extends AbstractBroadcastUIFragment {

    private final static String TAG = MainBroadcastUIFragment.class.getSimpleName();
    protected RelativeLayout contentView;
    private BroadcastButtonBarHelper buttonHelper;
    private BroadcastInfoCardHelper infoHelper;
    private RtcCallRoomHelper rtcCallHelper;
    private InnerCameraRecorder recorder;
    private int totalDuration = 0;
    private EmojiLayout emojiLayout;
    /**
     * Running count for the gift shown most recently, keyed by the gift chat's ID; showGift keeps
     * at most one entry.
     */
    private Map<Long, Integer> giftCountMap = new HashMap<>();
    /**
     * IDs of emoji and gift comments already animated, so a comment that shows up again in a later
     * batch is skipped; emptied by clearForSwitch.
     */
    private Set<Long> giftAndEmojiCollections = new HashSet<>();
    private BroadcastCommentListAdapter commentListAdapter;
    private RtcCallListAdapter rtcCallListAdapter;
    private AdvanceRecyclerView commentListView;
    private AdvanceRecyclerView rtcListView;
    private LinearLayoutManager mListLayoutManager;
    private TextView pendingCountView;
    /**
     * Created when the fragment is constructed, so it posts to the looper of that thread;
     * scrollToBottom uses it for its delayed scroll.
     */
    private Handler uiHandler = new Handler();
    /**
     * Written by the scroll listener on each scroll-state change; nothing in this class reads
     * them.
     */
    private int firstVisibleIndex = 0;
    private int lastVisibleIndex = 0;
    private CommentActionBar commentActionBar;
    private GiftPopupWindow giftPopupWindow;
    private InnerPlayer innerPlayer;

    /**
     * Reused buffer of call comments split out of the latest batch; cleared and refilled each
     * time, then handed to rtcCallListAdapter.
     */
    private List<Comment> rtcData;

    public static MainBroadcastUIFragment newInstance() {
        return new MainBroadcastUIFragment();
    }

    @Override
    public void onCreate(Bundle saveInstanceBundle) {
        super.onCreate(saveInstanceBundle);
    }

    @Override
    public void onResume() {
        super.onResume();
        // innerPlayer is created only in onCreateView, so it stays null if the fragment resumes
        // before its view exists.
        if(innerPlayer != null){
            innerPlayer.triggerPlay();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if(innerPlayer != null){
            innerPlayer.stopCurrent();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Must come first: it inflates contentView, and every findViewById below reads from it.
        initActionInfoView(inflater, container);
        // Registration is matched by the unregister at the start of onDestroy, so whenFinishAudio
        // gets events only while the view can exist.
        EventBus.getBus().register(this);
        pendingCountView = (TextView) contentView.findViewById(R.id.pending_count_view);
        innerPlayer = new InnerPlayer(getActivity(), contentView);
        commentListView = (AdvanceRecyclerView) contentView.findViewById(R.id.comment_list_view);
        rtcListView = (AdvanceRecyclerView) contentView.findViewById(R.id.rtc_list_view);
        // Sizes the list width for the current orientation; it needs commentListView, so it must
        // stay after that lookup.
        configCommentListViewLayout(getActivity().getResources().getConfiguration());
        mListLayoutManager = (LinearLayoutManager) commentListView.getLayoutManager();
        // Stacking from the end keeps a short list pinned to the bottom, so new comments appear
        // next to the comment bar.
        mListLayoutManager.setStackFromEnd(true);
        commentListAdapter = new BroadcastCommentListAdapter(getActivity());
        commentListView.setAdapter(commentListAdapter);
        rtcCallListAdapter = new RtcCallListAdapter(getActivity());
        rtcListView.setAdapter(rtcCallListAdapter);
        commentListView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // When scrolling stops at the last item, the user has caught up, so the unread
                // counter is cleared and hidden.
                firstVisibleIndex = mListLayoutManager.findFirstVisibleItemPosition();
                lastVisibleIndex = mListLayoutManager.findLastVisibleItemPosition();
                if (mListLayoutManager.findLastVisibleItemPosition() == commentListAdapter.getItemCount() - 1) {
                    pendingCountView.setText("");
                    pendingCountView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        // top area
        emojiLayout = (EmojiLayout) contentView.findViewById(R.id.emojiLayout);
        // bottom comment action layout
        commentActionBar = CommentActionBar.factory(getActivity(), mEvent, mChat, new CommentActionBar.ActionCallback() {
            @Override
            public void callback(int action, int index, String text) {
                // Actions are ignored once the fragment is torn down. Codes: 0 records a video
                // clip, 1 picks photos, 2 opens the gift picker, 4 sends the typed text, and any
                // other value sends emoji number index.
                if (!isDestroy) {
                    if (action == 0) {
                        // Video recording needs API 18 or later; older devices get a snackbar
                        // instead of the recorder.
                        if (android.os.Build.VERSION.SDK_INT < 18) {
                            Snackbar.make(emojiLayout, R.string.tip_android_version_too_low_to_broadcast, Snackbar.LENGTH_LONG).show();
                        } else {
                            showRecorder();
                        }
                    } else if (action == 1) {
                        // The chat owner (AccountID compared by absolute value) in an audio chat
                        // may pick up to nine photos; everyone else picks one.
                        if (AppConfiguration.get().ACCOUNT_ID == Math.abs(mChat.AccountID)
                                && mChat.hasExtraInfo("audio")) {
                            PickPhotoActivity.pickPhoto(getActivity(), 9);
                        } else {
                            PickPhotoActivity.pickPhoto(getActivity(), 1);
                        }
                    } else if (action == 2) {
                        giftPopupWindow = GiftPopupWindow.show(getActivity(), new GiftPopupWindow.Callback() {
                            @Override
                            public void onSeleted(Chat gift) {
                                // A positive gift ID sends a type 17 comment carrying the gift ID
                                // as reference and its CashPoints; any other ID opens the cash
                                // top-up screen with an admire title naming the host.
                                if (gift.getId() > 0) {
                                    sendComment(17, gift.ID, photoid, gift.ID + "", null, gift.CashPoints);
                                } else {
                                    ContainerActivity.goForCash(getActivity(), getString(R.string.for_admire) + " " + mChat.getAccountName());
                                }
                            }

                            @Override
                            public void onDismiss() {
                                // Clearing the reference lets afterSendComment and onDestroy skip
                                // a popup that is already closed.
                                giftPopupWindow = null;
                            }
                        });
                    } else if (action == 4) {
                        sendComment(Comment.COMMENTTYPE_GENERIC, null, photoid, text, null, null);
                    } else {
                        sendComment(Comment.COMMENTTYPE_EMOJI, (long) index, photoid, index + "", null, null);
                    }
                }
            }
        });
        // The comment bar fills the width of the bottom container and takes its own height.
        FrameLayout.LayoutParams actionLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ((FrameLayout) contentView.findViewById(R.id.bottom_layout_container)).addView(commentActionBar.getView(),
                actionLayoutParams
        );
        View separatorView = new View(getContext());
        separatorView.setBackgroundColor(getResources().getColor(R.color.white_50));
        RelativeLayout.LayoutParams seperatorLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        seperatorLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        seperatorLayoutParams.bottomMargin = Util.dip2px(getContext(), 60f);
        seperatorLayoutParams.leftMargin = Util.dip2px(getContext(), 8f);
        seperatorLayoutParams.rightMargin = Util.dip2px(getContext(), 8f);
        contentView.addView(separatorView, seperatorLayoutParams);
        contentView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Each layout pass passes the new and old bottom edges to the comment bar, so it
                // can react when the visible area grows or shrinks.
                commentActionBar.outLayoutChanged(bottom, oldBottom);
            }
        });

        configView(contentView);
        commentListView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
        return contentView;
    }


    /**
     * Inflates the main layout without attaching it to container (the fragment returns it from
     * onCreateView) and builds the info card and button bar helpers around it.
     */
    public void initActionInfoView(LayoutInflater inflater, ViewGroup container) {
        contentView = (RelativeLayout) inflater.inflate(R.layout.fragment_broadcast_main_ui, container, false);
        infoHelper = new BroadcastInfoCardHelper(getActivity(), contentView);
        infoHelper.initView();
        buttonHelper = new BroadcastButtonBarHelper(getActivity(), contentView);
        buttonHelper.initView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Checks the orientation of the screen
        configCommentListViewLayout(newConfig);
    }

    /**
     * In the poollive app the list fills the width in portrait and takes two sevenths of the
     * screen in landscape (1920 px wide gives 3840 / 7 = 548 px with integer division); other apps
     * always use three quarters, for example 810 px on a 1080 px screen.
     */
    protected void configCommentListViewLayout(Configuration newConfig) {
        if ("poollive".equals(AppConfiguration.get().APP)) {
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                commentListView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                commentListView.getLayoutParams().width = SystemUtil.getScreenWidth(getActivity()) * 2 / 7;
            }
        } else {
            commentListView.getLayoutParams().width = SystemUtil.getScreenWidth(getActivity()) * 3 / 4;
        }
    }

    @Override
    public void updateLiveCount(int action) {
        if (infoHelper != null) {
            infoHelper.liveCountChanged(action);
        }
    }

    @Override
    public List<Comment> getShownCommentList() {
        // Returns the adapter's current items, which hold only the comments left in the list after
        // refreshData filtered each batch.
        return commentListAdapter.getItems();
    }

    @Override
    public void onDestroy() {
        // Teardown order: stop receiving bus events, then close the recorder, the gift popup, any
        // profile card, the player, and finally stop button-bar audio with true, unlike the false
        // used by whenFinishAudio.
        EventBus.getBus().unregister(this);
        if (recorder != null) {
            recorder.close();
            recorder = null;
        }
        if (giftPopupWindow != null) {
            giftPopupWindow.dismiss();
        }
        PeopleInfoPopup.dismissCard();
        if(innerPlayer != null){
            innerPlayer.dispose();
        }
        if (buttonHelper != null){
            buttonHelper.stopAudio(true);
        }
        super.onDestroy();
    }

    @Override
    public void setChatId(Context ctx, Long cid) {
        super.setChatId(ctx, cid);
    }

    @Override
    public void setParams(boolean withLocation, boolean canComment, int filter,
                          int recordMode) {
        // Before onCreateView the helper does not exist, so these parameters are dropped rather
        // than stored.
        if (buttonHelper != null) {
            buttonHelper.setParams(withLocation, canComment, filter, recordMode);
        }
    }

    @Override
    public void afterSendComment(Comment comment) {
        // Gives quick local feedback for the user's own comment: like state on the button bar,
        // emoji and gift animations, and plain text without a media URL added to the list right
        // away.
        if (comment.CommentType == Comment.COMMENTTYPE_LIKE) {
            if (buttonHelper != null) {
                buttonHelper.updateLikeState(true);
            }
        } else if (comment.CommentType == Comment.COMMENTTYPE_DISLIKE) {
            if (buttonHelper != null) {
                buttonHelper.updateLikeState(false);
            }
        } else if (comment.CommentType == Comment.COMMENTTYPE_EMOJI) {
            showEmoji(comment);
        } else if (comment.CommentType == Comment.COMMENTTYPE_GIFT) {
            showGift(comment);
            if (giftPopupWindow != null) {
                // The cost is passed as a negative number so the popup lowers the cash balance it
                // shows.
                giftPopupWindow.updateCashPoint(-comment.t_CashPoint);
            }
        } else if (comment.CommentType == Comment.COMMENTTYPE_GENERIC && TextUtils.isEmpty(comment.PageUrl)) {
            commentListAdapter.appendData(comment, mChat);
            scrollToBottom();
        }
        // When hosted by the HLS recorder in record mode 1, a sent photo (.jpg URL) is also
        // reported to the chat API as fileurl; the reply is ignored.
        if (this.getActivity() != null
                && getActivity() instanceof HLSRecorderActivity
                && ((HLSRecorderActivity) getActivity()).recordMode == 1
                && !TextUtils.isEmpty(comment.PageUrl)
                && comment.PageUrl.endsWith(".jpg")) {
            List<NameValue> paras = NameValue.list();
            paras.add(new NameValue("fileurl", comment.PageUrl));
            ChatProxy.getInstance().chatApi(this.mChat.FollowingID, this.mChat.ID, paras, new ChatCallback() {
                @Override
                public void callback(Chat chat, List<Comment> comments) {
                }
            });
        }
    }

    @Override
    public void clearForSwitch() {
        if (this.getActivity() != null) {
            // Both collections are touched on the UI thread, matching refreshData's posted work,
            // so a switch cannot interleave with a half-applied batch.
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    giftAndEmojiCollections.clear();
                    commentListAdapter.clearData();
                }
            });
        }
    }

    @Override
    public void refreshTime(int sec, int photoid) {
        // The photo ID goes to the parent and the seconds to totalDuration; only the HLS recorder
        // host updates the info card's clock.
        super.setPhotoId(photoid);
        totalDuration = sec;
        if (getActivity() != null && getActivity() instanceof HLSRecorderActivity) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (infoHelper != null) {
                        infoHelper.refreshTime(totalDuration);
                    }
                }
            });
        }
    }

    @Override
    public synchronized void refreshData(Chat c, final List<Comment> comments) {
        super.refreshData(c, comments);
        if(comments != null && comments.size() > 0) {
            Iterator<Comment> it = comments.iterator();
            // Only a flag for this batch: one or more gift comments causes a single syncHostCoins
            // call after the loop.
            AtomicBoolean hasGift = new AtomicBoolean(false);
            while (it.hasNext()) {
                final Comment comment = it.next();
                if(comment.CommentType == Comment.COMMENTTYPE_GIFT){
                    hasGift.set(true);
                }
                if (comment.CommentType == Comment.COMMENTTYPE_EMOJI
                        || comment.CommentType == Comment.COMMENTTYPE_GIFT
                        || !TextUtils.isEmpty(comment.PageUrl)) {
                    // The dedupe check runs inside the posted block, on the UI thread where
                    // showEmoji and showGift add IDs to the set.
                    if (MainBroadcastUIFragment.this.getActivity() != null) {
                        MainBroadcastUIFragment.this.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (comment.CommentType == Comment.COMMENTTYPE_EMOJI) {
                                    if (giftAndEmojiCollections.contains(comment.ID)) return;
                                    showEmoji(comment);
                                } else if (comment.CommentType == Comment.COMMENTTYPE_GIFT) {
                                    if (giftAndEmojiCollections.contains(comment.ID)) return;
                                    showGift(comment);
                                } else if (!TextUtils.isEmpty(comment.PageUrl)) {
                                    // photos posted by the host go to the host photo view, other media to the player queue
                                    if ((mChat.hasExtraInfo("audio")
                                            || (TextUtils.isEmpty(mChat.PageUrl))) && comment.PageUrl.endsWith(".jpg")
                                            && Math.abs(mChat.AccountID) == Math.abs(comment.AccountID)) {
                                        // A .jpg from the chat owner (compared by absolute account
                                        // ID) in an audio chat, or a chat without a page URL, goes
                                        // out as a host photo event; other media go to the player
                                        // queue, except match comments in the poollive app.
                                        EventBus.getBus().post(new HostPhotoCommentEvent(comment.PageUrl));
                                    } else if (MainBroadcastUIFragment.this.innerPlayer != null
                                            && (!"poollive".equals(AppConfiguration.get().APP)
                                            || comment.CommentType != Comment.COMMENTTYPE_COMMENT_MATCH)) {
                                        MainBroadcastUIFragment.this.innerPlayer.addToQueue(comment);
                                    }
                                }
                            }
                        });
                    }
                    // Removed even when no activity is attached, so these comments never reach the
                    // comment list.
                    it.remove();
                }
            }
            if (hasGift.get() && infoHelper != null) {
                infoHelper.syncHostCoins();
            }
        }

        if (this.getActivity() != null) {
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if ("poollive".equals(AppConfiguration.get().APP)) {
                        // Only for poollive: fetches the chat again and hands it to
                        // upDateLiveCount on realActivity's UI thread.
                        ChatProxy.getInstance().getChat(mChat.ID, new ChatCallback() {
                            @Override
                            public void callback(final Chat chat, List<Comment> comments) {
                                realActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        upDateLiveCount(chat);
                                    }
                                });
                            }
                        });
                    }

                    if (infoHelper != null) {
                        infoHelper.bindData(mChat);
                    }
                    if (buttonHelper != null) {
                        buttonHelper.bindData(mChat);
                    }
                    // The adapter is given the current activity on every batch.
                    commentListAdapter.setActivity(getActivity());
                    if (comments != null && comments.size() > 0) {
                        List<Comment> list = new ArrayList<>();
                        // This check is endsWith rather than equals: match-offer and match
                        // comments are dropped when the app name is a suffix of "poollive",
                        // including "poollive" itself; otherwise list is the same object as
                        // comments.
                        if ("poollive".endsWith(AppConfiguration.get().APP)) {
                            for (int i = 0; i < comments.size(); i++) {
                                if (comments.get(i).CommentType != Comment.COMMENTTYPE_COMMENT_MATCH_OFFER
                                        && comments.get(i).CommentType != Comment.COMMENTTYPE_COMMENT_MATCH) {
                                    list.add(comments.get(i));
                                }
                            }
                        } else {
                            list = comments;
                        }
                        if (rtcData == null){
                            rtcData = new ArrayList<>();
                        }
                        rtcData.clear();
                        for (int position = 0; position < list.size(); position ++){
                            // Call, accept and cancel comments update the button bar's call state.
                            // When the current account owns the chat, they move to the call list
                            // instead of the comment list.
                            if (list.get(position).CommentType == Comment.COMMENTTYPE_COMMENT_IRC_CALL || list.get(position).CommentType == Comment.COMMENTTYPE_COMMENT_IRC_ACCEPT
                                    || list.get(position).CommentType == Comment.COMMENTTYPE_COMMENT_IRC_CANCEL ) {
                                if (buttonHelper != null) {
                                    if (list.get(position).CommentType == Comment.COMMENTTYPE_COMMENT_IRC_ACCEPT) {
                                        buttonHelper.isCallCancel(false, list.get(position).PhotoID);
                                    } else if (list.get(position).CommentType == Comment.COMMENTTYPE_COMMENT_IRC_CANCEL) {
                                        buttonHelper.isCallCancel(true, list.get(position).PhotoID);
                                    }
                                }
                                if (mChat.getAccountId().intValue() == AppConfiguration.get().ACCOUNT_ID) {
                                    rtcData.add(list.get(position));
                                    list.remove(list.get(position));
                                    // Stepping back after a removal makes the loop look again at
                                    // the item that moved into this slot; for example, removing
                                    // index 2 of five brings the old index 3 to index 2, which is
                                    // checked next.
                                    position--;
                                }
                            } else if (list.get(position).CommentType == Comment.COMMENTTYPE_COMMENT_IRC_CALL_ALLOW) {
                                // Call-permission comments are removed from the list only when the
                                // button bar exists; without it they stay in the comment list.
                                if (buttonHelper != null) {
                                    buttonHelper.isAllowCallIn(list.get(position).PhotoID);
                                    list.remove(list.get(position));
                                    position--;
                                }
                            }
                        }

                        if (rtcData.size() > 0){
                            // Call comments are appended only when the batch held some, so an
                            // empty batch adds nothing to the call list.
                            rtcCallListAdapter.appendData(rtcData, mChat);
                        }
                        commentListAdapter.appendData(list, mChat);
                        scrollToBottom();
                    }
                }
            });
        }
    }

    private void scrollToBottom() {
        // The 100 ms delay gives the adapter time to lay out newly appended rows before the list
        // scrolls to the last one.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // With an empty adapter this targets position -1, which the list ignores.
                commentListView.smoothMoveToPosition(commentListAdapter.getItemCount() - 1);
            }
        }, 100);
    }

    private void showRecorder() {
        // While the recorder is open the button bar, comment bar and list are hidden; onClose
        // shows them again and drops the recorder reference that onDestroy would close.
        recorder = new InnerCameraRecorder(getActivity(), new InnerCameraRecorder.RecordCallback() {

            @Override
            public void onRecord(String videoPath) {
                // A clip finished after teardown is thrown away instead of uploaded.
                if (isDestroy) return;
                uploadComment(videoPath);
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onClose() {
                recorder = null;
                setPartVisible(View.VISIBLE);
            }
        });
        recorder.popup();
        setPartVisible(View.GONE);
    }

    private void showEmoji(Comment comment) {
        // The ID is recorded before the heart animation starts, so a later batch carrying the same
        // comment is skipped.
        giftAndEmojiCollections.add(comment.ID);
        emojiLayout.addHeart(ResConstant.getEmojiRes(comment.ReferenceID));
    }

    private void showGift(final Comment comment) {
        // The gift's details are fetched by the comment's ReferenceID. Nothing is shown unless ret
        // is 1 and a chat came back, and the animation runs on the UI thread.
        ChatProxy.getInstance().getChat(comment.ReferenceID, new ChatCallback() {
            @Override
            public void callback(final Chat chat, List<Comment> comments) {
                if (ret != 1 || chat == null) return;
                if (MainBroadcastUIFragment.this.getActivity() != null) {
                    MainBroadcastUIFragment.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Repeats of the same gift count up; a different gift starts again at
                            // 1. Gift A twice shows 1 then 2; gift B then shows 1 and replaces A
                            // in the map, so A next shows 1 again.
                            int count = 0;
                            if (MainBroadcastUIFragment.this.giftCountMap.containsKey(chat.ID)){
                                count = MainBroadcastUIFragment.this.giftCountMap.get(chat.ID);
                            }
                            // The ID is recorded only when the gift is shown, after the fetch
                            // returns.
                            giftAndEmojiCollections.add(comment.ID);
                            GiftShowView.show(MainBroadcastUIFragment.this.getActivity(),
                                    comment.AccountID, Util.getShortName(comment.m_FirstName, comment.m_LastName),
                                    comment.getAccountName(), ++count, chat.FileUrl,
                                    MainBroadcastUIFragment.this.contentView);

                            MainBroadcastUIFragment.this.giftCountMap.clear();
                            MainBroadcastUIFragment.this.giftCountMap.put(chat.ID, count);
                        }
                    });
                }
            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (isDestroy) return;
        if (resultCode == Activity.RESULT_OK) {
            // Request 2 returns picked photo paths: one path is uploaded directly, several go
            // through a waiting popup that calls back with each path to upload, and an empty array
            // does nothing.
            if (requestCode == 2) {
                String[] pathes = data.getStringArrayExtra("photos");
                if (pathes.length == 1) {
                    String path = pathes[0];
                    uploadComment(path);
                } else if (pathes.length > 1) {
                    PictureWaitingPopupWindow.show(getActivity(), pathes, new PictureWaitingPopupWindow.Callback() {
                        @Override
                        public void callback(String text) {
                            uploadComment(text);
                        }
                    });
                }
            } else if (requestCode == 37) {
                // Request 37 returns a comment as JSON; its PhotoID is placed in a type 1 comment
                // text reading "have donated $" followed by that value.
                String commentJson = data.getStringExtra("COMMENT_JSON");
                Comment comment = new Gson().fromJson(commentJson, Comment.class);
                sendComment(1, null, photoid, "have donated $" + comment.PhotoID + ".", null, null);
            }
        }
    }

    /**
     * Shows or hides the button bar, comment bar and comment list together; used to clear the
     * screen while the recorder popup is open.
     */
    private void setPartVisible(int visibility) {
        if (buttonHelper != null) {
            buttonHelper.setVisible(visibility);
        }
        if (commentActionBar != null){
            commentActionBar.setVisible(visibility);
        }
        commentListView.setVisibility(visibility);
    }

    /**
     * Unlike setPartVisible, this toggles only the comment bar's view and leaves the list and
     * buttons as they are.
     */
    public void showCommentActionBar(boolean isShow){
        if (isShow){
            commentActionBar.getView().setVisibility(View.VISIBLE);
        }else {
            commentActionBar.getView().setVisibility(View.GONE);
        }
    }

    /**
     * Receives the chat fetched in refreshData for the poollive app; the body here is empty.
     */
    public void upDateLiveCount(Chat chat){
    }

    @Override
    public void callRtcRoom(String roomId){
        // An empty room ID is ignored. Each non-empty ID builds a new call-room helper on
        // contentView, replacing any earlier reference.
        if (!TextUtils.isEmpty(roomId)){
            rtcCallHelper = new RtcCallRoomHelper(getActivity(), contentView, mChat);
            rtcCallHelper.initView();
            rtcCallHelper.bindData(roomId);
        }
    }

    @Override
    public void rtcCallCancel(){
        // Hangs up through the current helper with true; does nothing if no call room was ever
        // opened.
        if (rtcCallHelper != null){
            rtcCallHelper.onCallHangUp(true);
        }
    }

    /**
     * Otto delivers StopBackgroundMusic here while the fragment is registered; it stops the button
     * bar's audio with false, unlike the true used in onDestroy.
     */
    @Subscribe
    public void whenFinishAudio(StopBackgroundMusic ev){
        if (buttonHelper != null){
            buttonHelper.stopAudio(false);
        }
    }

    @Override
    public void changeCallState() {
        // After the parent's handling, the button bar is told to refresh its call state.
        super.changeCallState();
        buttonHelper.changeCallState();
    }
}
