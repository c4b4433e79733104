/*
 * Binds a Chat to a match row: title, formatted start time, icon, and one action button whose
 * text, colour and visibility depend on who owns the chat and on the stream address. For another
 * account's chat the button shows live, finished, or order/ordered. The ordered check makes up to
 * two CommentProxy list requests in sequence: first event-level comments, then, only if none
 * match, this chat's own comments. Each result updates the button on the UI thread. The chat field
 * set in bindData is read by the listeners installed once in the constructor, so each click acts
 * on the most recently bound chat.
 */
package com.garmeren.android.view.timeline;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.events.RefreshChatItemListEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.transfer.StreamEntry;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.CustomizedDialog;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.List;

public class MatchReserveHolder extends BaseViewHolder<Chat> {
    private final TextView titleView;
    private final TextView timeView;
    private final TextView matchReserve;
    private final LinearLayout llCurrentState;
    private final ImageView matchIcon;
    /**
     * Set by bindData and read by every click listener built in the constructor, so the row must
     * be bound before any of them can fire.
     */
    private Chat chat;
    /**
     * Kept as a field so the cancel button, the sure button and the chat request callback all
     * close the dialog created on the latest click.
     */
    private CustomizedDialog dialog;
    /**
     * Both flags are reset to false on every bind. They become true when the current account has a
     * match-offer comment on this chat (hasOffer) or on its event (hasYearOffer).
     */
    private boolean hasOffer = false;
    private boolean hasYearOffer= false;
    public MatchReserveHolder(View itemView) {
        super(itemView);

        titleView = (TextView) itemView.findViewById(R.id.match_title);
        timeView = (TextView) itemView.findViewById(R.id.match_time);
        matchReserve = (TextView) itemView.findViewById(R.id.match_reserve);
        llCurrentState = (LinearLayout) itemView.findViewById(R.id.ll_current_state);
        matchIcon = (ImageView) itemView.findViewById(R.id.match_icon);
        // The button's action depends on ownership. Math.abs drops the sign of the chat's account
        // id before it is compared with the configured account id.
        matchReserve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                        // Owner case: a confirmation dialog is built. Any other account goes
                        // straight to ItemActivity for this chat.
                        if(Math.abs(chat.getAccountId()) == AppConfiguration.get().ACCOUNT_ID) {
                            // A fresh dialog replaces the field on each click. Its cancel button
                            // only closes it.
                            dialog = new CustomizedDialog();
                            dialog.initView(mActivity, mActivity.getString(R.string.info_sure_reserve));
                            dialog.getCancleBtn().setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.cancleDialog();

                                }
                            });
                            dialog.getSureBtn().setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The request carries a single subtype parameter of 22 and
                                    // targets this chat's following id and chat id.
                                    List<NameValue> nameValues = NameValue.list();
                                    nameValues.add(new NameValue("subtype", Integer.valueOf(22)));
                                    ChatProxy.getInstance().chatApi(chat.getFollowingId(), chat.getId(), nameValues, new ChatCallback() {
                                        @Override
                                        public void callback(Chat chat, List<Comment> comments) {
                                            // Only a ret of 1 closes the dialog and posts
                                            // RefreshChatItemListEvent. Any other result leaves
                                            // the dialog open. The work is posted to the UI thread
                                            // because it touches the dialog.
                                            if (ret == 1) {
                                                mActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        dialog.cancleDialog();
                                                        EventBus.getBus().post(new RefreshChatItemListEvent());
                                                    }
                                                });
                                            }
                                        }
                                    });


                                }
                            });
                        }else{
                            ItemActivity.goActivity(mActivity, channel.ID, chat.ID);
                        }
            }
        });
        // The current-state area opens the item screen for any account, without the ownership
        // test.
        llCurrentState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ItemActivity.goActivity(mActivity, channel.ID, chat.ID);
            }
        });


    }


    @Override
    public void bindData(final Chat data) {
        chat = data;
        hasOffer = false;
        hasYearOffer = false;
        matchReserve.setVisibility(View.VISIBLE);

        if(Math.abs(chat.getAccountId()) != AppConfiguration.get().ACCOUNT_ID){

            // The time extra must be a decimal millisecond count, because Long.parseLong throws on
            // anything else.
            if (!TextUtils.isEmpty(data.getExtraInfo("time")) && System.currentTimeMillis() >= Long.parseLong(data.getExtraInfo("time")) && data.PageUrl.startsWith("rtmp://")) {
                matchReserve.setText(R.string.lives);
                matchReserve.setTextColor(Color.WHITE);
                matchReserve.setBackgroundResource(R.drawable.rounder_light_red_1);
            }else if(data.PageUrl.endsWith(".m3u8")){
                matchReserve.setText(R.string.poollive_finished);
                matchReserve.setTextColor(Color.WHITE);
                matchReserve.setBackgroundResource(R.drawable.rounder_light_grey);
            }else{
                //本赛事包年入口测试
                CommentProxy.getInstance().getList(data.getFollowingId(), data.getFollowingId(), Comment.TYPE_EVENT, null, true, null, null, new CommentListCallback() {
                    @Override
                    public void callback(List<Comment> comments) {
                        // If the event comment request does not return ret 1, the button keeps
                        // whatever text it had before this bind.
                        if (ret == 1) {
                            // The loop stops at the first comment that is a match offer whose
                            // account id, ignoring sign, is the current account. It runs inside
                            // the callback, before anything is posted to the UI thread.
                            for (int i = 0; i < comments.size(); i++) {
                                if ((comments.get(i).CommentType == Comment.COMMENTTYPE_COMMENT_MATCH_OFFER) && (Math.abs(comments.get(i).getAccountId()) == AppConfiguration.get().ACCOUNT_ID)) {
                                    hasYearOffer = true;
                                    break;
                                }
                            }
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // An event-level offer shows ordered at once. Otherwise a
                                    // second request lists the chat-type comments for the
                                    // following id and this chat's id.
                                    if(hasYearOffer) {
                                        matchReserve.setText(R.string.ordered);
                                        matchReserve.setTextColor(Color.WHITE);
                                        matchReserve.setBackgroundResource(R.drawable.rounder_light_grey);
                                    }else{
                                        CommentProxy.getInstance().getList(chat.getFollowingId(), chat.getId(), Comment.TYPE_CHAT, null, true, null, null, new CommentListCallback() {
                                            @Override
                                            public void callback(List<Comment> comments) {
                                                if (ret == 1) {
                                                    mActivity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // This loop runs inside the posted runnable, on the
                                                            // UI thread. With no matching comment the button
                                                            // falls back to the red order state.
                                                            for (int i = 0; i < comments.size(); i++) {
                                                                if ((comments.get(i).CommentType == Comment.COMMENTTYPE_COMMENT_MATCH_OFFER) && (Math.abs(comments.get(i).getAccountId()) == AppConfiguration.get().ACCOUNT_ID)) {
                                                                    hasOffer = true;
                                                                    break;
                                                                }
                                                            }
                                                            // Ordered uses white text on rounder_light_grey.
                                                            // Order uses red text on rounder_light_red.
                                                            if (hasOffer) {
                                                                matchReserve.setText(R.string.ordered);
                                                                matchReserve.setTextColor(Color.WHITE);
                                                                matchReserve.setBackgroundResource(R.drawable.rounder_light_grey);
                                                            } else {
                                                                matchReserve.setText(R.string.order);
                                                                matchReserve.setTextColor(Color.RED);
                                                                matchReserve.setBackgroundResource(R.drawable.rounder_light_red);
                                                            }

                                                        }
                                                    });

                                                }
                                            }
                                        });

                                    }
                                }
                            });

                        }
                    }
                });

            }
        }else{
            if(Math.abs(chat.getAccountId()) == AppConfiguration.get().ACCOUNT_ID && data.PageUrl.startsWith("rtmp://")){
                matchReserve.setVisibility(View.GONE);

            }else {
                matchReserve.setText(R.string.to_the_playback);
                matchReserve.setTextColor(Color.RED);
                matchReserve.setBackgroundResource(R.drawable.rounder_light_red);
            }


        }


        titleView.setText(data.getTitle());
        // The time view is empty when there is no time extra. Otherwise the millisecond value is
        // formatted as yyyy-MM-dd HH:mm.
        timeView.setText(TextUtils.isEmpty(data.getExtraInfo("time")) ? "" : DateUtil.formatTime(Long.parseLong(data.getExtraInfo("time")), "yyyy-MM-dd HH:mm"));


        // The icon source comes from FileUrl. An http or https URL is signed by TransferMgr. A
        // value accepted by Util.validateNumber is looked up as a StreamEntry id and its path is
        // used, or the raw string as a file path if no entry exists. Anything else is treated as a
        // file path.
        if (!TextUtils.isEmpty(data.FileUrl)) {

            Picasso picasso = Picasso.with(matchIcon.getContext());
            RequestCreator creator;
            if (data.FileUrl.startsWith("http://") || data.FileUrl.startsWith("https://")) {
                creator = picasso.load(TransferMgr.signUrl(data.FileUrl));
            } else {
                if (Util.validateNumber(data.FileUrl)) {
                    StreamEntry streamEntry = StreamEntry.load(StreamEntry.class, Long.parseLong(data.FileUrl));
                    creator = picasso.load(new File(streamEntry != null ? streamEntry.path : data.FileUrl));
                } else {
                    creator = picasso.load(new File(data.FileUrl));
                }
            }

            // A failed load shows the photolib_white mipmap. With an empty FileUrl this whole
            // block is skipped, and the icon keeps its current image and visibility.
            creator.error(R.mipmap.photolib_white);
            creator.into(matchIcon);
            matchIcon.setVisibility(View.VISIBLE);
        }

        // The row listener is reset on every bind so that it captures this bind's data id when
        // opening the item screen.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                        ItemActivity.goActivity(mActivity, channel.ID, data.ID);
            }
        });


    }

    /**
     * The tile width has no effect on this row.
     */
    @Override
    public void setTileWidth(int width) {

    }
}
