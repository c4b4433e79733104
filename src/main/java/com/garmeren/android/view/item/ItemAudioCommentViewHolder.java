/*
 * Binds one audio comment to its row, filling the sender avatar, the name and a relative send time
 * from the Comment, and holds the bound comment in a public field.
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

public class ItemAudioCommentViewHolder extends BaseViewHolder<Comment> {
    public ImageView senderHeadView;
    public TextView senderNameView;
    public TextView sendTimeView;
    public TextView durationView;
    public View playBtn;
    public Comment comment;

    public ItemAudioCommentViewHolder(View itemView) {
        super(itemView);

        senderHeadView = (ImageView)itemView.findViewById(R.id.sender_head_view);
        senderNameView = (TextView)itemView.findViewById(R.id.sender_name_view);
        sendTimeView = (TextView)itemView.findViewById(R.id.send_time_view);
        durationView = (TextView)itemView.findViewById(R.id.duration_time_view);
        playBtn = itemView.findViewById(R.id.audio_play_btn);
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    @Override
    public void setTileWidth(int w) {
    }

    @Override
    public void bindData(Comment data) {
        comment = data;
        String shortname = Util.getShortName(data.m_FirstName, data.m_LastName);
        // The avatar is keyed on the absolute account id, which is also what the background colour
        // is derived from, and the short name built from first and last name is passed with it.
        // The image size is the head view's layout width, so that width has to be a fixed value
        // rather than a match_parent or wrap_content constant.
        FaceLoader.load(senderHeadView.getContext(), Math.abs(data.AccountID), shortname, Util.getBackgroundColor(Math.abs(data.AccountID)), senderHeadView.getLayoutParams().width, senderHeadView);
        // The send time is formatted relative to now by DateUtil from CreateTime, using the head
        // view's context for resources.
        sendTimeView.setText(DateUtil.getDateTimeAgo24(sendTimeView.getContext(), data.CreateTime));
        senderNameView.setText(data.getAccountName());
        durationView.setText("10'");
    }
}
