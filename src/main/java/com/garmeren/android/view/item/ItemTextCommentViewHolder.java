/*
 * Fills a text comment row from the bound Comment with the sender's face, name, relative send time
 * and message.
 */
package com.garmeren.android.view.item;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.model.Comment;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;

public class ItemTextCommentViewHolder extends BaseViewHolder<Comment> {
    public ImageView senderHeadView;
    public TextView senderNameView;
    public TextView sendTimeView;
    public TextView contentView;
    public Comment comment;

    public ItemTextCommentViewHolder(View itemView) {
        super(itemView);
        senderHeadView = (ImageView) itemView.findViewById(R.id.sender_head_view);
        senderNameView = (TextView) itemView.findViewById(R.id.sender_name_view);
        sendTimeView = (TextView) itemView.findViewById(R.id.send_time_view);
        contentView = (TextView) itemView.findViewById(R.id.text_content_view);
    }

    @Override
    public void bindData(Comment data) {
        // A null comment leaves the views and the stored comment exactly as the previous bind set
        // them.
        if (data != null) {
            this.comment = data;
            String short_name = Util.getShortName(data.m_FirstName, data.m_LastName);
            // Both the face and its background color are keyed by the absolute AccountID, so -7
            // and 7 draw alike. The face is drawn at the view's layout width.
            FaceLoader.load(senderHeadView.getContext(), Math.abs(data.AccountID), short_name, Util.getBackgroundColor(Math.abs(data.AccountID)), senderHeadView.getLayoutParams().width, senderHeadView);
            sendTimeView.setText(DateUtil.getDateTimeAgo24(sendTimeView.getContext(), data.CreateTime));
            senderNameView.setText(data.getAccountName());
            // Reads Message from the field just set, which is the same object as data.
            contentView.setText(comment.Message);
        }
    }

    @Override
    public void setTileWidth(int w) {

    }
}
