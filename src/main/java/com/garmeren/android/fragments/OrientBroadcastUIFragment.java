/*
 * Builds the info panel shown over a broadcast for one chat. It reads the chat and link ids from
 * the arguments, inflates the layout, sizes two views to a 16:9 area of the screen width, and
 * requests the chat asynchronously. When the chat arrives, setData fills the avatar, name and
 * viewer icon on the UI thread. It then requests the host's profile, which decides the follow
 * button's label and what its click does. Otto events from the player UI show or hide the comments
 * and open the item screen. mChat and mUser stay null until their callbacks run, and the handlers
 * that use them check for that.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.common.player.ClickMoreEventFromPlayerUI;
import com.garmeren.android.common.player.SwitchCommentEventFromPlayerUI;
import com.garmeren.android.events.broadcast.OpenFullScreenEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.AdvanceRecyclerView;
import com.garmeren.android.widget.CustomizedDialog;
import com.garmeren.android.widget.EmojiLayout;
import com.squareup.otto.Subscribe;

import java.util.List;

public class OrientBroadcastUIFragment extends MainBroadcastUIFragment {

    private ImageView headIconView;
    private TextView userNameView;
    private TextView viewerCountView;
    private ImageView liveCountImage;
    private Chat mChat;
    private AdvanceRecyclerView commentListView;
    private EmojiLayout emojiLayout;
    private Long chatId;
    private TextView followBtn;
    private Event mUser;
    private CustomizedDialog dialog;
    private long linkId;

    /**
     * putLong takes a primitive, so a null chatId throws NullPointerException here when it is
     * unboxed. Both ids are read back in initActionInfoView.
     */
    public static OrientBroadcastUIFragment newInstance(Long chatId,long linkId) {
        OrientBroadcastUIFragment fragment = new OrientBroadcastUIFragment();
        Bundle args = new Bundle();
        args.putLong("chatId",chatId);
        args.putLong("linkId",linkId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void initActionInfoView(LayoutInflater inflater,
                                   ViewGroup container) {
        // Bundle.getLong returns 0 for a missing key, so a fragment not built through newInstance
        // asks for chat 0.
        chatId = getArguments().getLong("chatId");
        linkId = getArguments().getLong("linkId");
        contentView = (RelativeLayout) inflater.inflate(R.layout.fragment_broadcast_orient_ui, container, false);
        commentListView = (AdvanceRecyclerView) contentView.findViewById(R.id.comment_list_view);
        emojiLayout = (EmojiLayout) contentView.findViewById(R.id.emojiLayout);

        View cardInfoView = contentView.findViewById(R.id.card_info_layout);
        if (cardInfoView != null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cardInfoView.getLayoutParams();
            // The card starts below a 16:9 band as wide as the screen. Multiplying before dividing
            // keeps the integer result close: a width of 1080 gives 9720/16 = 607.
            layoutParams.topMargin = SystemUtil.getScreenWidth(getActivity())*9/16;
        }
        View buttonLayoutView = contentView.findViewById(R.id.button_layout_container);
        if (buttonLayoutView != null) {
            // The button container gets the same 16:9 height, so it covers the same band that the
            // card sits beneath.
            buttonLayoutView.getLayoutParams().height = SystemUtil.getScreenWidth(getActivity())*9/16;

        }
        headIconView = (ImageView) contentView.findViewById(R.id.head_icon_view);
        userNameView = (TextView) contentView.findViewById(R.id.name_tv);
        viewerCountView = (TextView) contentView.findViewById(R.id.live_info_view);
        liveCountImage = (ImageView) contentView.findViewById(R.id.viewer_icon_view);
        followBtn = (TextView) contentView.findViewById(R.id.follow_button);
        // The comment list from the callback is ignored. Only the chat is kept, and setData moves
        // its UI work onto the UI thread itself, so this callback may run on any thread.
        ChatProxy.getInstance().getChat(chatId, new ChatCallback() {
            @Override
            public void callback(final Chat chat, final List<Comment> comments) {
                mChat = chat;
                setData(mChat);
            }
        });
    }

    @Subscribe
    public void whenSwitchCommentFromPlayerUI(SwitchCommentEventFromPlayerUI ev) {
        // true shows the comment list, emoji bar and comment action bar. false hides all three and
        // also posts OpenFullScreenEvent(true).
        if (ev.switchFlag) {
            commentListView.setVisibility(View.VISIBLE);
            emojiLayout.setVisibility(View.VISIBLE);
            showCommentActionBar(true);
        } else {
            commentListView.setVisibility(View.GONE);
            emojiLayout.setVisibility(View.GONE);
            showCommentActionBar(false);
            EventBus.getBus().post(new OpenFullScreenEvent(true));
        }
    }

    @Override
    public void refreshData(final Chat chat, final List<Comment> comments) {
        super.refreshData(chat, comments);
    }

    /**
     * The parameter shadows the field of the same name. The only caller passes the field itself,
     * so both refer to the same chat.
     */
    private void setData(final Chat mChat){
        realActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (headIconView != null) {
                    String shortname = Util.getShortName(mChat.m_FirstName, mChat.m_LastName);
                    // The account id's sign is dropped both for the face key and for the
                    // background colour, so ids of either sign load the same face and colour. The
                    // image is sized to the avatar view's layout width.
                    FaceLoader.load(OrientBroadcastUIFragment.this.getContext(), Math.abs(mChat.AccountID), shortname, Util.getBackgroundColor(Math.abs(mChat.AccountID)), headIconView.getLayoutParams().width, headIconView);

                }
                userNameView.setText(mChat.getAccountName());

                // SubType 21 selects the friends icon and any other value the viewer icon.
                // upDateLiveCount uses the same test to choose LiveCount over ViewerCount.
                if (mChat != null && mChat.SubType == 21) {
                    liveCountImage.setImageResource(R.mipmap.poollive_friends);
                } else {
                    liveCountImage.setImageResource(R.mipmap.poollive_viewer);
                }

            }
        });

        UserProxy.getInstance().getProfile(mChat.AccountID, true, new EventCallback() {
            @Override
            public void callback(final Event event) {
                // The profile is stored only when the callback's ret is 1 and an event came back.
                // Otherwise mUser stays null and the follow click does nothing.
                if (ret == 1 && event != null) {
                    mUser = event;
                    realActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The button is shown only when the chat's account, compared without
                            // its sign, is not the signed-in account. For one's own broadcast the
                            // button's visibility is left as the layout set it.
                            if (Math.abs(mChat.getAccountId()) != AppConfiguration.get().ACCOUNT_ID) {
                                followBtn.setVisibility(View.VISIBLE);
                                // A confirm flag of 2 is treated as already followed and gets the
                                // grey "ordered" style. Every other value gets the red follow
                                // style.
                                if (mUser.m_ConfirmFlag == 2) {
                                    followBtn.setText(realActivity.getString(R.string.poollive_ordered));
                                    followBtn.setBackgroundResource(R.drawable.rounder_light_grey);
                                } else {
                                    followBtn.setText(realActivity.getString(R.string.follow));
                                    followBtn.setBackgroundResource(R.drawable.rounder_light_red_1);
                                }
                            }
                        }
                    });
                }
            }
        });
        // The listener is attached before the profile request returns. Until mUser is set, taps do
        // nothing.
        followBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(mUser != null){
                    final boolean mIsFollowed;
                    if(mUser.m_ConfirmFlag  == 2){
                        mIsFollowed = true;
                    }else{
                        mIsFollowed = false;
                    }
                    dialog = new CustomizedDialog();
                    // The dialog's text is "unfollow" or "follow" followed by the account name,
                    // chosen by the same flag-2 test.
                    dialog.initView(getActivity(), followBtn.getContext().getResources().getString(mIsFollowed ? R.string.unfollow : R.string.follow) + " " + mUser.getAccountName());
                    dialog.getSureBtn().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Asks for the opposite of the current state. On ret 1 the dialog
                            // closes and the button flips. On any other ret the dialog stays open
                            // and nothing changes.
                            UserProxy.getInstance().confirmFollow(mUser.ID, !mIsFollowed, new BaseCallback() {
                                @Override
                                public void callback() {
                                    if (ret == 1) {
                                        dialog.cancleDialog();
                                        final Activity activity = getActivity();
                                        // If the fragment has already left its activity, the flag
                                        // and button are not updated, even though the server call
                                        // succeeded.
                                        if (activity == null) {
                                            return;
                                        }
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Example: a flag of 2 means followed, so it becomes
                                                // 0 and the button returns to the red follow style.
                                                // Any other value becomes 2 and the button turns
                                                // grey.
                                                mUser.m_ConfirmFlag = mIsFollowed ? 0 : 2;
                                                if (mUser.m_ConfirmFlag == 2) {
                                                    followBtn.setText(activity.getString(R.string.poollive_ordered));
                                                    followBtn.setBackgroundResource(R.drawable.rounder_light_grey);
                                                } else {
                                                    followBtn.setText(activity.getString(R.string.follow));
                                                    followBtn.setBackgroundResource(R.drawable.rounder_light_red_1);
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    });
                    dialog.getCancleBtn().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Cancel only closes the dialog and sends no request.
                            dialog.cancleDialog();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void showCommentActionBar(boolean isShow) {
        super.showCommentActionBar(isShow);
    }

    @Subscribe
    public void whenClickMoreFromPlayerUI(ClickMoreEventFromPlayerUI ev) {

        // The tap is ignored until getChat has returned a chat.
        if (mChat == null) {
            return;
        }
        // Opens the item screen with the chat's FollowingID and ID plus the linkId from the
        // arguments.
        ItemActivity.goActivity(realActivity, mChat.FollowingID,mChat.ID,linkId);

    }

    @Override
    public void upDateLiveCount(final Chat chat) {
        realActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (viewerCountView != null) {
                    if (chat != null && chat.SubType == 21) {
                        // Concatenating with "" turns the numeric count into text. Friends-type
                        // chats show LiveCount, and all others show ViewerCount.
                        viewerCountView.setText("" + chat.LiveCount);
                    } else {
                        viewerCountView.setText("" + chat.ViewerCount);
                    }
                }

            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }
}
