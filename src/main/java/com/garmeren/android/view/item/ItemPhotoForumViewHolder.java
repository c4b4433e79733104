/*
 * Binds one comment of an entry's forum into a list row: sender avatar, name and time, the message
 * with an optional quoted part, an optional media thumbnail and a delete button. The constructor
 * looks up the views and attaches the click handlers, and bindData fills them in and stores the
 * comment. The handlers all read the stored comment, so the holder must be bound before any click.
 * The delete button's visibility is decided after an asynchronous event lookup, and a confirmed
 * deletion is announced on the EventBus as a CommentDataRefreshEvent. Tapping the quote posts a
 * ScrollToItemEvent.
 */
package com.garmeren.android.view.item;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.ReplyChatActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.events.CommentDataRefreshEvent;
import com.garmeren.android.events.ScrollToItemEvent;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;

public class ItemPhotoForumViewHolder extends BaseViewHolder<Comment> {

	public ImageView  senderHeadView;
	public TextView senderNameView;
	public TextView sendTimeView;
	public ImageView  imageView;
    private final TextView commentMsg;
    private final LinearLayout llQuoteLayout;
    private final TextView quoteContext;
    private final LinearLayout quoteItemIcon;
    private final TextView postTime;
    private final TextView delComment;

	public static final int FRAGMENT_IMAGE = 1;

	public static final int FRAGMENT_VIDEO = 2;

	private final Entry mItem;

	public int flag;

	public Comment comment;

	/**
	 * mItem is the entry these comments belong to. Its following id and id go into replies, and
	 * its owner counts when bindData decides who may delete.
	 */
	public ItemPhotoForumViewHolder(View itemView, Entry mItem) {
		super(itemView);
		this.mItem = mItem;
		senderHeadView = (ImageView) itemView.findViewById(R.id.sender_head_view);
		senderNameView = (TextView) itemView.findViewById(R.id.sender_name_view);
		sendTimeView = (TextView) itemView.findViewById(R.id.send_time_view);
		imageView = (ImageView) itemView.findViewById(R.id.image_content_view);
        commentMsg = (TextView) itemView.findViewById(R.id.comment_msg);
        llQuoteLayout = (LinearLayout) itemView.findViewById(R.id.ll_quote_layout);
        quoteContext = (TextView) itemView.findViewById(R.id.quote_context);
        quoteItemIcon = (LinearLayout) itemView.findViewById(R.id.quote_item_icon);
        postTime = (TextView) itemView.findViewById(R.id.post_time);
        delComment = (TextView) itemView.findViewById(R.id.del_comment);

		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public synchronized void onClick(View v) {
                // The thumbnail only opens a viewer when signing PageUrl gives a non-empty string.
                // The suffix then picks the viewer: "clip.mp4" or "clip.vod" open the video viewer
                // with the raw URL, a URL ending in "m3u8" opens the large-image viewer with the
                // signed URL, and anything else opens the large-image viewer with the raw URL.
                if (!TextUtils.isEmpty(TransferMgr.signUrl(comment.PageUrl))){
                    if (comment.PageUrl.endsWith(".mp4") || comment.PageUrl.endsWith(".vod")) {
                        ContainerActivity.go(imageView.getContext(), ContainerActivity.TYPE_VIDEO, comment.PageUrl);
                    } else if (comment.PageUrl.endsWith("m3u8")) {
                        ContainerActivity.go(imageView.getContext(), ContainerActivity.TYPE_LARGE_IMAGE, TransferMgr.signUrl(comment.PageUrl));
                    } else {
                        ContainerActivity.go(imageView.getContext(), ContainerActivity.TYPE_LARGE_IMAGE, comment.PageUrl);
                    }
                }
			}
		});
		senderHeadView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The account id goes through Math.abs, so a negative AccountID opens the same
				// profile as its positive value.
				ActivityHelper.goProfile(v.getContext(), Math.abs(comment.AccountID));
			}
		});
        quoteItemIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reply screen gets this comment's text, author name and id together with the
                // entry's following id and id, which ties the reply to both the comment and the
                // entry.
                ReplyChatActivity.goChat(mActivity, comment.getContent(), comment.getAccountName(), comment.getId(),mItem.getFollowingId(),mItem.getId());
            }
        });
        delComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The server call is only made from the positive button, so a tap on the delete
                // button alone never deletes anything.
                new AlertDialog.Builder(mActivity)
                        .setTitle(R.string.delete)
                        .setMessage(R.string.delete_this_comment)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The result arrives in the callback and is moved to the UI thread
                                // before any view is touched. A ret of 1 counts as success: the
                                // refresh event carries the removed comment so the list owner can
                                // update. Any other value shows a snackbar anchored to the delete
                                // button.
                                CommentProxy.getInstance().deleteComment(comment.getFollowingId(), comment.getId(), new BaseCallback() {
                                    @Override
                                    public void callback() {
                                        mActivity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                if (ret == 1) {
                                                    EventBus.getBus().post(new CommentDataRefreshEvent(comment, false));
                                                    dialog.dismiss();
                                                } else {
                                                    Snackbar.make(delComment, R.string.tip_del_failed, Snackbar.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });

        llQuoteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A ReferenceID of 0 is treated as having nothing to scroll to. Any other value
                // asks the list to scroll to the referenced comment.
                if (comment.ReferenceID != 0){
                    EventBus.getBus().post(new ScrollToItemEvent(comment.ReferenceID));
                }
            }
        });
    }

	/**
	 * Does nothing, because this row does not size itself from a tile width.
	 */
	@Override
	public void setTileWidth(int w) {
	}

	@Override
	public void bindData(final Comment data) {
        // The comment is stored first so that every click handler acts on the comment currently
        // bound.
        comment = data;
        // The delete button appears when the current account, compared by absolute value, wrote
        // the comment, owns the entry or owns the event. For example, if ACCOUNT_ID is 42 and the
        // comment's account id is -42, the button is shown. If the lookup does not return ret 1
        // with an event, the visibility is left as it was.
        EventProxy.getInstance().getEvent(mItem.getFollowingId(), new EventCallback() {
            @Override
            public void callback(final Event mChannel) {
                if (ret == 1 && mChannel != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (Math.abs(data.getAccountId()) == AppConfiguration.get().ACCOUNT_ID ||
                                    Math.abs(mItem.getAccountId()) == AppConfiguration.get().ACCOUNT_ID ||
                                    Math.abs(mChannel.getAccountId()) == AppConfiguration.get().ACCOUNT_ID) {
                                delComment.setVisibility(View.VISIBLE);
                            } else {
                                delComment.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }
        });
        // The quote box is hidden at the start of every bind so a recycled row does not keep the
        // previous comment's quote. The branch below decides it again.
        llQuoteLayout.setVisibility(View.GONE);
        String shortname = Util.getShortName(data.m_FirstName, data.m_LastName);
        // The avatar is drawn from the short name and a background color derived from the absolute
        // account id, sized to the avatar view's layout width.
        FaceLoader.load(senderHeadView.getContext(), Math.abs(data.AccountID), shortname,
                Util.getBackgroundColor(Math.abs(data.AccountID)),
                senderHeadView.getLayoutParams().width, senderHeadView);
        sendTimeView.setText(DateUtil.getDateTimeAgo24(sendTimeView.getContext(), data.CreateTime));
        senderNameView.setText(data.getAccountName());
        // A quote is wrapped in "***" markers: ***quoted text***message
        if (comment.getContent().contains("***")
                && comment.getContent().indexOf("***") + 3 <= comment.getContent().lastIndexOf("***")) {
            String followMsg = comment.getContent().substring(comment.getContent().indexOf("***") + 3,
                    comment.getContent().lastIndexOf("***"));
            llQuoteLayout.setVisibility(View.VISIBLE);
            // The quote is shown inside curly quotes. Any text before the first marker is dropped:
            // "a***b***c" shows quote "b" and message "c".
            quoteContext.setText("“" + followMsg + "”");
            String message = comment.getContent().substring(comment.getContent().lastIndexOf("***") + 3,
                    comment.getContent().length());
            commentMsg.setText(message);
        } else {
            llQuoteLayout.setVisibility(View.GONE);
            commentMsg.setText(!TextUtils.isEmpty(comment.getContent()) ? comment.getContent() : "");
        }
        // The posting time is left blank when the taken time's string form is empty.
        postTime.setText(TextUtils.isEmpty(comment.getTakenTime().toString()) ? "" :
                DateUtil.getDateTimeAgo24(mActivity, comment.getTakenTime()));
        // This uses the same signed-URL test as the click handler, so the thumbnail is visible
        // exactly when it is clickable. INVISIBLE keeps the image's space, so rows keep the same
        // layout with or without media.
        if (!TextUtils.isEmpty(TransferMgr.signUrl(comment.PageUrl))){
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.INVISIBLE);
        }
	}
}
