/*
 * Shows one comment on a job entry: the author's avatar, name, text and a relative post time, plus
 * a delete button offered only to accounts allowed to remove it. The constructor wires the click
 * handlers once. bindData is then called for each comment the row shows and records it in the
 * comment field, which those handlers read later. Deleting goes through a confirm dialog, a server
 * call and, on success, a refresh event posted on the app's event bus. Permission to delete
 * depends on the entry's event, which is fetched again on every bind.
 */
package com.garmeren.module.job;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;

public class ItemJobCommentViewHolder extends BaseViewHolder<Comment> {
    private ImageView senderHeadView;
    private TextView senderNameView;
    /**
     * Holds the comment last passed to bindData. The click handlers read it when clicked, so they
     * act on the row's current comment, not on the one bound when they were created.
     */
    public Comment comment;
    private final TextView commentMsg;
    private final TextView postTime;
    private final TextView delComment;
    /**
     * The entry these comments belong to, fixed for the life of the holder. Its following id
     * selects the event to fetch, and its author may delete any comment under it.
     */
    private final Entry mItem;
    public ImageView imageView;
    public int flag;

    public ItemJobCommentViewHolder(View itemView, Entry item) {
        super(itemView);
        mItem = item;
        senderHeadView = (ImageView)itemView.findViewById(R.id.sender_head_view);
        senderNameView = (TextView)itemView.findViewById(R.id.sender_name_view);

        commentMsg = (TextView)itemView.findViewById(R.id.comment_msg);
        postTime = (TextView)itemView.findViewById(R.id.post_time);
        delComment = (TextView)itemView.findViewById(R.id.del_comment);
        senderHeadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Account ids go through Math.abs here as everywhere in this class, so a negative
                // stored id opens the same profile as its positive value.
                ActivityHelper.goProfile(v.getContext(), Math.abs(comment.AccountID));
            }
        });

        delComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(mActivity).setTitle(R.string.delete)
                        .setMessage(R.string.delete_this_item)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletion is keyed by the comment's following id and its own id.
                                // The dialog stays open until the server answers.
                                CommentProxy.getInstance().deleteComment(comment.getFollowingId(), comment.getId(), new BaseCallback() {
                                    @Override
                                    public void callback() {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // A result of 1 counts as success: bus listeners get
                                                // a refresh event carrying the removed comment and
                                                // false, and only then is the dialog closed. Any
                                                // other result leaves the dialog open and shows a
                                                // short failure notice anchored on the delete
                                                // button.
                                                if (ret == 1) {
                                                    EventBus.getBus().post(new JobCommentDataRefreshEvent(comment, false));
                                                    dialog.dismiss();
                                                } else {
                                                    Snackbar.make(delComment, R.string.tip_del_failed, Snackbar.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                    }
                                });

                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        });
    }

    @Override
    public void setTileWidth(int itemWidth) {
    }

    @Override
    public void bindData(final Comment data) {
        comment = data;
        // The delete button stays hidden until the channel is fetched and an owner matches; an
        // answer that comes after the row was bound to another comment is ignored.
        delComment.setVisibility(View.GONE);
        EventProxy.getInstance().getEvent(mItem.getFollowingId(), new EventCallback() {
            @Override
            public void callback(Event mChannel) {
                // A failed fetch or a null event never posts to the UI thread, so the button keeps
                // the hidden state set above.
                if (ret == 1 && mChannel != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (comment != data) {
                                return;
                            }
                            // Delete is offered when the signed-in account, compared by absolute
                            // value, wrote the comment, wrote the entry or owns the fetched event.
                            // Example: with ACCOUNT_ID 42, a comment by account -42 shows the
                            // button.
                            if (Math.abs(data.getAccountId()) == AppConfiguration.get().ACCOUNT_ID
                                    || Math.abs(mItem.getAccountId()) == AppConfiguration.get().ACCOUNT_ID
                                    || Math.abs(mChannel.getAccountId()) == AppConfiguration.get().ACCOUNT_ID) {
                                delComment.setVisibility(View.VISIBLE);
                            } else {
                                delComment.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }
        });
        String name = Util.getShortName(data.m_FirstName, data.m_LastName);
        // The avatar fallback uses the author's short name and a color derived from the absolute
        // account id, drawn at the view's laid-out width.
        FaceLoader.load(senderHeadView.getContext(), Math.abs(data.AccountID), name, Util.getBackgroundColor(Math.abs(data.AccountID)),
                senderHeadView.getLayoutParams().width, senderHeadView);
        senderNameView.setText(data.getAccountName());
        commentMsg.setText(!TextUtils.isEmpty(comment.getContent()) ? comment.getContent() : "");
        // A missing taken time shows an empty label.
        postTime.setText(comment.getTakenTime() == null || TextUtils.isEmpty(comment.getTakenTime().toString()) ? "" : DateUtil.getDateTimeAgo24(mActivity, comment.getTakenTime()));
    }
}
