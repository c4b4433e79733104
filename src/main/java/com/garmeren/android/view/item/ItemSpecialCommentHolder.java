/*
 * Shows a comment as a single cover image and lets the comment's author delete it with a long
 * press. bindData stores the comment and loads the image from a web URL, a stream record or a
 * local file, and the long-press handler reads the stored comment. The handler confirms with a
 * dialog, calls the server, and on success posts a CommentDataRefreshEvent on the EventBus.
 */
package com.garmeren.android.view.item;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.CommentDataRefreshEvent;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.model.Comment;
import com.garmeren.android.transfer.StreamEntry;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;

public class ItemSpecialCommentHolder extends BaseViewHolder<Comment> {
    private ImageView coverView;
    private Comment comment;

    /**
     * The long-press handler reads the comment field that bindData sets, so the holder must be
     * bound before a long press.
     */
    public ItemSpecialCommentHolder(View itemView) {
        super(itemView);
        coverView = (ImageView) itemView.findViewById(R.id.iv_event_cover);
        coverView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The long press counts as handled only when the dialog is shown. For anyone else
                // it returns false and is left unconsumed.
                boolean consumesAction = false;
                // Only the comment's own author can delete here, compared by absolute account id.
                if (Math.abs(comment.getAccountId()) == AppConfiguration.get().ACCOUNT_ID){
                    new AlertDialog.Builder(mActivity)
                            .setTitle(R.string.delete)
                            .setMessage(R.string.delete_this_comment)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // A ret of 1 from the server counts as success: the refresh
                                    // event is posted and the dialog closed on the UI thread. Any
                                    // other value shows a snackbar anchored to the cover.
                                    CommentProxy.getInstance().deleteComment(comment.getFollowingId(), comment.getId(), new BaseCallback() {
                                        @Override
                                        public void callback() {
                                            mActivity.runOnUiThread(new Runnable() {
                                                public void run() {
                                                    if (ret == 1) {
                                                        EventBus.getBus().post(new CommentDataRefreshEvent(comment, false));
                                                        dialog.dismiss();
                                                    } else {
                                                        Snackbar.make(coverView, R.string.tip_del_failed, Snackbar.LENGTH_SHORT).show();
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
                    consumesAction = true;
                }
                return consumesAction;
            }
        });
    }

    @Override
    public void bindData(Comment data) {
        this.comment = data;
        String url = data.PageUrl;
        // With an empty PageUrl nothing is loaded, so the cover keeps whatever it last showed.
        if (!TextUtils.isEmpty(url)) {
            Picasso picasso = Picasso.with(coverView.getContext());
            RequestCreator builder;
            if (url.startsWith("http://") || url.startsWith("https://")) {
                builder = picasso.load(TransferMgr.signUrl(url));
            } else if (Util.validateNumber(url)) {
                // When Util.validateNumber accepts the value, for example "12345", it is parsed as
                // the id of a StreamEntry and that record's path is loaded. If no record exists,
                // the number itself is used as a file path.
                StreamEntry stream = StreamEntry.load(StreamEntry.class, Long.parseLong(url));
                builder = picasso.load(new File(stream != null ? stream.path : url));
            } else {
                builder = picasso.load(new File(url));
            }
            // The placeholder image replaces the cover whenever the load fails.
            builder.error(R.mipmap.photolib_white);
            builder.into(coverView);
        }
    }

    @Override
    public void setTileWidth(int w) {

    }
}
