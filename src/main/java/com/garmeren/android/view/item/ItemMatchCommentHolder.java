/*
 * Binds one comment row under a match entry: it loads the sender's avatar, splits the stored
 * message into sender name and text, and decides asynchronously whether the row offers deletion.
 * bindData first clears any long-click handler, then asks EventProxy for the event behind the
 * entry. When that answer arrives with ret 1, it switches to the UI thread. If the row still shows
 * the same comment and the current account owns the comment, the entry or the event, it installs a
 * long-click that opens a confirm dialog. Confirming calls CommentProxy.deleteComment and, on
 * success, posts a CommentDataRefreshEvent.
 */
package com.garmeren.android.view.item;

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
import com.garmeren.android.events.CommentDataRefreshEvent;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.StreamEntry;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;

public class ItemMatchCommentHolder extends BaseViewHolder<Comment> {

    private ImageView senderHeadView;
    private TextView senderNameView;
    /**
     * The comment bound last; the async permission callback compares against it to notice that the
     * holder was rebound meanwhile.
     */
    public Comment comment;
    public int flag;
    private final TextView commentMsg;
    /**
     * Entry the comments belong to; its following id selects the event, and its owner may delete
     * any comment here.
     */
    private final Entry mItem;

    public ItemMatchCommentHolder(View v, Entry item) {
        super(v);
        mItem = item;
        senderHeadView = v.findViewById(R.id.user_head_icon);
        senderNameView = v.findViewById(R.id.user_name);
        commentMsg = v.findViewById(R.id.comment_msg);
    }

    @Override
    public void setTileWidth(int width) {
    }

    @Override
    public void bindData(final Comment data) {
        comment = data;
        // Reset before the async lookup so a recycled row does not keep the delete handler from
        // the comment it showed before; it comes back only if the check below passes.
        itemView.setOnLongClickListener(null);
        EventProxy.getInstance().getEvent(mItem.getFollowingId(), new EventCallback() {
            @Override
            public void callback(final Event mChannel) {
                if (ret == 1 && mChannel != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The event lookup can return after this holder was rebound to another
                            // comment, and then its result is ignored.
                            if (comment != data) {
                                return;
                            }
                            // Ids are compared by absolute value, so an id stored with a negative
                            // sign still matches the current account; any of the three owners
                            // qualifies.
                            if (Math.abs(data.getAccountId()) == AppConfiguration.get().ACCOUNT_ID ||
                                    Math.abs(mItem.getAccountId()) == AppConfiguration.get().ACCOUNT_ID ||
                                    Math.abs(mChannel.getAccountId()) == AppConfiguration.get().ACCOUNT_ID) {
                                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                                    @Override
                                    public boolean onLongClick(View v) {
                                        new AlertDialog.Builder(mActivity).setTitle(R.string.delete)
                                                .setMessage(R.string.delete_this_comment)
                                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(final DialogInterface dialog, int which) {
                                                        CommentProxy.getInstance().deleteComment(comment.getFollowingId(), comment.getId(), new BaseCallback() {
                                                            @Override
                                                            public void callback() {
                                                                mActivity.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        if (ret == 1) {
                                                                            // The dialog is dismissed here only after a
                                                                            // successful delete.
                                                                            EventBus.getBus().post(new CommentDataRefreshEvent(comment, false));
                                                                            dialog.dismiss();
                                                                        } else {
                                                                            // On failure a short snackbar anchored on the name
                                                                            // view reports it.
                                                                            Snackbar.make(senderNameView, R.string.tip_del_failed, Snackbar.LENGTH_SHORT).show();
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
                                                }).show();
                                        return true;
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
        RequestCreator requestCreator;
        // An http or https value is signed and loaded remotely. An all-digit value is treated as a
        // StreamEntry id and loads that entry's path, or the raw string as a path when no entry
        // exists. Anything else loads as a file path. An empty value skips loading.
        String PageUrl = comment.PageUrl;
        if (!TextUtils.isEmpty(PageUrl)) {
            Picasso picasso = Picasso.with(senderHeadView.getContext());
            if (!PageUrl.startsWith("http://") && !PageUrl.startsWith("https://")) {
                if (Util.validateNumber(PageUrl)) {
                    StreamEntry streamEntry = StreamEntry.load(StreamEntry.class, Long.parseLong(PageUrl));
                    requestCreator = picasso.load(new File(streamEntry != null ? streamEntry.path : PageUrl));
                } else {
                    requestCreator = picasso.load(new File(PageUrl));
                }
            } else {
                String realUri = TransferMgr.signUrl(PageUrl);
                requestCreator = picasso.load(realUri);
            }
            requestCreator.error(R.mipmap.photolib_white);
            requestCreator.into(senderHeadView);
        }
        // Message is stored as "<name>%|<text>"
        if (data.Message.contains("%|")) {
            // Text is taken after the last separator and the name before the first, so "Ann%|hi"
            // gives name "Ann" and text "hi", while "a%|b%|c" gives name "a" and text "c". Without
            // a separator both views keep their previous content.
            Util.setRichText(commentMsg, data.Message.substring(data.Message.lastIndexOf("%|") + 2, data.Message.length()));
            Util.setRichText(senderNameView, data.Message.substring(0, data.Message.indexOf("%|")));
        }

    }
}
