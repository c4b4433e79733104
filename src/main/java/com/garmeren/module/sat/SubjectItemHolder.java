package com.garmeren.module.sat;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.model.Chat;

/**
 * One day's question in the list: its date and section; a tap opens that day's question in
 * SatActivity (which searches the feed by the date in the chat's Title).
 */
public class SubjectItemHolder extends RecyclerView.ViewHolder {
    private TextView tvDate, tvTitle;
    private Long mChannelId;
    private SatSubject mSubject;

    public SubjectItemHolder(View itemView) {
        super(itemView);
        tvDate = (TextView) itemView.findViewById(R.id.tv_time);
        tvTitle = (TextView) itemView.findViewById(R.id.tv_title);
        // The listener reads mChannelId and mSubject when tapped, so a recycled holder opens
        // whatever was bound last.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Chat chat = new Chat();
                chat.FollowingID = mChannelId;
                // The date goes in Title because SatActivity finds the question by it.
                chat.Title = mSubject.date;
                SatActivity.showData(chat);
                // showData gets the chat before the activity is started.
                SatActivity.go(v.getContext(), 20, chat.FollowingID, chat.ID, chat.Title);
            }
        });
    }

    public void bind(Long channelId, SatSubject subject) {
        mChannelId = channelId;
        mSubject = subject;
        tvDate.setText(subject.date);
        tvTitle.setText(subject.section);
    }
}
