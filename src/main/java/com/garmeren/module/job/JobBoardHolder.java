/*
 * Binds a Chat to one tile of the job board: title, account name, relative creation time, price
 * and comment count. Each bind replaces the click listener, which opens ItemActivity with the
 * inherited channel's ID and the bound chat's ID.
 */
package com.garmeren.module.job;

import android.view.View;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.widget.BaseViewHolder;

/**
 * Job list tile: title, poster, time and price (CashPoints in hundredths, or "bid" without one).
 * A tap opens the job in ItemActivity.
 */
public class JobBoardHolder extends BaseViewHolder<Chat> {
    private Chat chat;
    private final TextView titleView;
    private final TextView nameView;
    private final TextView timeView;
    private final TextView priceView;
    private final TextView commentView;

    public JobBoardHolder(View itemView) {
        super(itemView);
        titleView = (TextView) itemView.findViewById(R.id.title_view);
        nameView = (TextView) itemView.findViewById(R.id.user_name_view);
        timeView = (TextView) itemView.findViewById(R.id.time_view);
        priceView = (TextView) itemView.findViewById(R.id.price_view);
        commentView = (TextView) itemView.findViewById(R.id.chat_count_view);
    }

    /**
     * Left empty: the tile keeps its layout size whatever width is passed.
     */
    @Override
    public void setTileWidth(int width) {

    }

    @Override
    public void bindData(Chat data) {
        this.chat = data;
        titleView.setText(chat.Title);
        nameView.setText(chat.getAccountName());
        timeView.setText(DateUtil.getDateTimeAgo24(mActivity, chat.CreateTime));
        // CashPoints is in cents: 1250 shows "$12.50"; null, 0 or a negative value shows "bid".
        priceView.setText(chat.CashPoints != null && chat.CashPoints > 0
                ? "$" + String.format("%.2f", chat.CashPoints / 100f) : "bid");
        commentView.setText(" " + chat.CommentCount);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the chat field at tap time, so it opens the chat of the latest bind after
                // the view is recycled.
                ItemActivity.goActivity(mActivity, channel.ID, chat.ID);
            }
        });
    }
}
