/*
 * Shows one donation comment on a fundraiser, with the donor's avatar and name, how long ago it
 * was posted, the amount and the message. Its share button creates a comment-link share item on
 * the server and, on success, opens the platform share dialog.
 */
package com.garmeren.module.fund.holder;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;

import java.util.List;

public class FundItemCommentViewHolder extends BaseViewHolder<Comment> {
    private ImageView hostIconView;
    private TextView hostNameView;
    private TextView timeView;
    private TextView donateCashView;
    private TextView messageView;
    private View shareBtn;

    /**
     * Set by bindData and read by the share listener.
     */
    private Comment comment;

    public FundItemCommentViewHolder(View itemView) {
        super(itemView);
        hostIconView = itemView.findViewById(R.id.host_icon_view);
        hostNameView = itemView.findViewById(R.id.host_name_view);
        timeView = itemView.findViewById(R.id.time_view);
        donateCashView = itemView.findViewById(R.id.donate_cash_view);
        messageView = itemView.findViewById(R.id.message_view);
        shareBtn = itemView.findViewById(R.id.share_btn);

        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The share item is keyed by the comment ID and the comment-link subtype, but its
                // title and cover come from channel, not from the comment.
                ChatProxy.getInstance().newShareItem(Event.EVENT_SHARE, comment.ID, channel.DeviceName, comment.Message, Chat.SUBTYPE_LINK_COMMENT, new ChatCallback() {
                    @Override
                    public void callback(Chat c, List<Comment> comments) {
                        // Shares only when ret is 1 and a Chat is returned. The text is
                        // channel.DeviceName, or the comment message when that is empty. The image
                        // is the signed channel cover URL, or null when there is none.
                        if (ret == 1 && c != null) {
                            final ShareEntry entry = new ShareEntry(5, "From " + c.getAccountName() + " (" + mActivity.getResources().getString(R.string.app_name) + ")",
                                    TextUtils.isEmpty(channel.DeviceName) ? comment.Message : channel.DeviceName,
                                    c.getShareUrl(),
                                    TextUtils.isEmpty(channel.CoverUrl) ? null : TransferMgr.signUrl(channel.CoverUrl), c.getAccountName(),
                                    "");
                            // The callback's thread is not assumed, so the share dialog is started
                            // through runOnUiThread.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ShareHelper.sendShare(mActivity, entry);
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    @Override
    public void bindData(Comment data) {
        this.comment = data;
        // The avatar is looked up with the absolute value of AccountID, while the background
        // colour is taken from the raw AccountID.
        FaceLoader.load(mActivity, Math.abs(comment.AccountID), Util.getShortName(comment.m_FirstName, comment.m_LastName),
                Util.getBackgroundColor(comment.AccountID), hostIconView.getLayoutParams().width,
                hostIconView);

        hostNameView.setText(comment.getAccountName());
        // Shows a relative "time ago" string instead of a fixed date format.
        timeView.setText(DateUtil.getDateTimeAgo(mActivity, comment.CreateTime));
        // The amount shown is the comment's PhotoID with a "$" in front.
        donateCashView.setText("$" + comment.PhotoID);
        messageView.setText(comment.Message);
    }

    @Override
    public void setTileWidth(int w) {

    }
}
