/*
 * Holds and shows pending call notices in a RecyclerView, and turns accept and cancel records into
 * bus events. appendData replaces the list with a new batch and removes records that are not to be
 * shown. For records whose PhotoID is the current account ID, it also posts CallRtcSuccessEvent or
 * CallRtcSuccessCancel. Each row has an accept button, which needs the floating window permission
 * and posts AcceptCallEvent, and an ignore button; both remove the row from the shared list.
 * Binding a call record starts a five-second timer that then empties the whole list.
 */
package com.garmeren.android.fragments.rtc;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.AcceptCallEvent;
import com.garmeren.android.events.CallRtcSuccessCancel;
import com.garmeren.android.events.CallRtcSuccessEvent;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.PeopleInfoPopup;
import com.garmeren.android.widget.BaseViewHolder;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

public class RtcCallListAdapter extends RecyclerView.Adapter<RtcCallListAdapter.CommentViewHolder> {
    /**
     * The only store of rows. The holders' click handlers and timers change it directly, and
     * getItems hands out this same list.
     */
    private List<Comment> comments = new ArrayList<>();
    private Activity mActivity;
    private Chat mChat;

    public RtcCallListAdapter(Activity act) {
        mActivity = act;
    }

    public void setActivity(Activity act) {
        mActivity = act;
    }

    /**
     * The batch replaces earlier rows instead of adding to them, and a null list changes nothing
     * but mChat. chat must be non-null when the batch holds a call record. The loop removes in
     * place and steps i back after each removal, so the record that slides into slot i is not
     * skipped. For example, with [CALL, ACCEPT, other] and a user who is not the chat's account,
     * CALL goes at i 0, ACCEPT is then at 0 and goes too, and only the other record is left.
     */
    public void appendData(List<Comment> list, Chat chat) {
        mChat = chat;
        if (list != null) {
            if (comments.size() > 0) {
                comments.clear();
            }
            comments.addAll(list);
            if (comments.size() > 0) {
                for (int i = 0; i < comments.size(); i++) {
                    // Call records are kept only for the account that owns the chat; everyone else
                    // drops them.
                    if (comments.get(i).CommentType.intValue() == Comment.COMMENTTYPE_COMMENT_IRC_CALL && AppConfiguration.get().ACCOUNT_ID.intValue() != chat.getAccountId().intValue()) {
                        comments.remove(i);
                        i--;
                        continue;
                    }
                    // Accept and cancel records are never shown; they only trigger an event when
                    // their PhotoID equals the current account ID.
                    if (comments.get(i).CommentType.intValue() == Comment.COMMENTTYPE_COMMENT_IRC_ACCEPT) {
                        if (comments.get(i).PhotoID.intValue() == AppConfiguration.get().ACCOUNT_ID.intValue()) {
                            EventBus.getBus().post(new CallRtcSuccessEvent(comments.get(i).Message));
                        }
                        comments.remove(i);
                        i--;
                        continue;
                    }
                    if (comments.get(i).CommentType.intValue() == Comment.COMMENTTYPE_COMMENT_IRC_CANCEL) {
                        if (comments.get(i).PhotoID.intValue() == AppConfiguration.get().ACCOUNT_ID.intValue()) {
                            EventBus.getBus().post(new CallRtcSuccessCancel());
                        }
                        comments.remove(i);
                        i--;
                    }
                }

            }
            notifyDataSetChanged();
        }
    }

    /**
     * Wraps one comment in a list, so it too replaces all current rows.
     */
    public void appendData(Comment comment, Chat chat) {
        List<Comment> list = new ArrayList<>();
        list.add(comment);
        appendData(list, chat);
    }

    public List<Comment> getItems() {
        return comments;
    }

    private void clearData() {
        comments.clear();
        notifyDataSetChanged();
    }

    /**
     * The only view type getItemViewType returns; both branches in onCreateViewHolder build the
     * same call row.
     */
    private static final int ITEM_TYPE_CALL = 5;

    @Override
    public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CommentViewHolder holder;
        switch (viewType) {
            case ITEM_TYPE_CALL:
                holder = new CallViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.broadcast_comment_item_call, parent, false));
                break;
            default:
                holder = new CallViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.broadcast_comment_item_call, parent, false));
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(CommentViewHolder holder, int position) {
        Comment comment = comments.get(position);
        holder.bindData(comment);
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    @Override
    public int getItemViewType(int position) {
        return ITEM_TYPE_CALL;
    }

    private class CallViewHolder extends CommentViewHolder {
        public ImageView messageView;
        private final ImageView ignoreView;
        private Comment data;
        /**
         * Bound to the looper of the thread that creates the holder. Any message it receives
         * clears every row, not just this holder's.
         */
        private Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                clearData();
            }
        };

        CallViewHolder(View itemView) {
            super(itemView);
            messageView = (ImageView) itemView.findViewById(R.id.message_view);
            ignoreView = (ImageView) itemView.findViewById(R.id.ignore_view);
            messageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row is accepted and removed only when requestFloatWindowPermission
                    // returns true; otherwise it stays.
                    boolean canOpen = SystemUtil.requestFloatWindowPermission(mActivity);
                    if (canOpen) {
                        EventBus.getBus().post(new AcceptCallEvent(data));
                        // data is the comment last bound to this holder, so the removed row is the
                        // one the button shows at click time.
                        comments.remove(data);
                        notifyDataSetChanged();
                    }
                }
            });
            ignoreView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    comments.remove(data);
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public void bindData(Comment data) {
            super.bindData(data);
            this.data = data;
            // Each bind of a call record starts its own thread, which messages the handler after
            // 5000 ms. The whole list is then cleared, so the notice disappears about five seconds
            // after it is shown unless it is accepted or ignored first. Timers from earlier binds
            // are not cancelled and still clear the list when they fire.
            if (data.CommentType.intValue() == Comment.COMMENTTYPE_COMMENT_IRC_CALL) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(5000);
                            handler.sendEmptyMessage(8);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }
    }

    abstract class CommentViewHolder extends BaseViewHolder<Comment> {
        public RoundedImageView iconView;
        public TextView nameView;
        public Comment comment;

        CommentViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.name_view);
            iconView = (RoundedImageView) itemView.findViewById(R.id.icon_view);
            // the holders' mActivity is BaseViewHolder's, not this adapter's: give it the activity
            setActivity(RtcCallListAdapter.this.mActivity);
        }

        @Override
        public void bindData(Comment data) {
            comment = data;
            if (nameView != null) {
                nameView.setText("From:" + data.getAccountName());
            }
            if (iconView != null) {
                // The avatar is loaded by account ID, with the short name built from first and
                // last name, a background color from the same ID, and the view's layout width as
                // size.
                String shortname = Util.getShortName(data.m_FirstName, data.m_LastName);
                FaceLoader.load(iconView.getContext(), data.AccountID, shortname, Util.getBackgroundColor(data.AccountID.longValue()),
                        iconView.getLayoutParams().width, iconView);
                iconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The profile card opens unless APP is "poollive" or the comment's account
                        // ID, taken as an absolute value, is the current user's.
                        if (!"poollive".equals(AppConfiguration.get().APP)
                                && Math.abs(comment.AccountID.longValue()) != AppConfiguration.get().ACCOUNT_ID.longValue()) {
                            PeopleInfoPopup.showCard(mActivity, comment.AccountID);
                        }
                    }
                });
            }
        }

        @Override
        public void setTileWidth(int width) {

        }
    }
}
