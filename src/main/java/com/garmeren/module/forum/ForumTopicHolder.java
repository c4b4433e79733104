/*
 * Binds one forum topic, a Chat, into a list row. The constructor looks up each child view once,
 * and bindData then fills them from the chat and sets the row's click handler. Rows whose SubType
 * equals Chat.SUBTYPE_STICK_TOP get the title_topic background, hide the more-info row and show
 * the hot icon, and every other row gets the reverse. The bound chat is kept in a field, so a tap
 * opens whichever chat was bound most recently.
 */
package com.garmeren.module.forum;

import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.widget.BaseViewHolder;

public class ForumTopicHolder extends BaseViewHolder<Chat> {
    private Chat chat;
    private final View mView;
    private final TextView nameView;
    private final TextView timeView;
    private final TextView descriptionView;
    private final TextView commentView;
    private final TextView chatCountIcon;
    private final TextView readMore;
    private final TextView viewCountTitle;
    private final TextView viewCountMsg;
    private final TextView forumMessageView;
    private final ImageView ivImgSmallIcon;
    private final LinearLayout llMoreInfo;
    private final ImageView ivHotIcon;

    public ForumTopicHolder(View itemView) {
        super(itemView);
        this.mView = itemView;
        nameView = (TextView) itemView.findViewById(R.id.user_name_view);
        timeView = (TextView) itemView.findViewById(R.id.time_view);
        descriptionView = (TextView) itemView.findViewById(R.id.description_view);
        // Links inside the title text only respond to taps once LinkMovementMethod is set. It is
        // set once here, not on each bind.
        descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
        commentView = (TextView) itemView.findViewById(R.id.chat_count_view);
        chatCountIcon = (TextView) itemView.findViewById(R.id.chat_count_icon);
        readMore = (TextView) itemView.findViewById(R.id.read_more);
        viewCountTitle = (TextView) itemView.findViewById(R.id.view_count_title);
        viewCountMsg = (TextView) itemView.findViewById(R.id.view_count_msg);
        forumMessageView = (TextView) itemView.findViewById(R.id.forum_message_view);
        ivImgSmallIcon = (ImageView) itemView.findViewById(R.id.iv_img_small_icon);
        llMoreInfo = (LinearLayout) itemView.findViewById(R.id.ll_more_info);
        ivHotIcon = (ImageView) itemView.findViewById(R.id.iv_hot_icon);
    }

    @Override
    public void setTileWidth(int width) {

    }

    @Override
    public void bindData(Chat data) {
        this.chat = data;
        // Both branches set a background, so the row never keeps the background of an earlier
        // topic bound to the same holder.
        itemView.setBackgroundResource(data.SubType.intValue() == Chat.SUBTYPE_STICK_TOP ? R.color.title_topic : R.drawable.country_list_item_selector);
        // SubType 100 marks a hot topic: show the hot icon instead of the extra info row
        llMoreInfo.setVisibility(data.SubType.intValue() == Chat.SUBTYPE_STICK_TOP ? View.GONE : View.VISIBLE);
        // The hot icon and the more-info row are always toggled in opposite directions.
        ivHotIcon.setVisibility(data.SubType.intValue() == Chat.SUBTYPE_STICK_TOP ? View.VISIBLE : View.GONE);
        nameView.setText(chat.getAccountName());
        timeView.setText(DateUtil.getDateTimeAgo24(mActivity, chat.CreateTime));
        descriptionView.setText(chat.Title);
        forumMessageView.setText(chat.getContent());
        // The small image icon only shows that the topic has an attached file. A null or empty
        // FileUrl hides it.
        ivImgSmallIcon.setVisibility(TextUtils.isEmpty(data.FileUrl) ? View.GONE : View.VISIBLE);

        // Both comment views are forced visible on every bind. The count gets a leading space, so
        // a CommentCount of 3 shows as " 3".
        commentView.setVisibility(View.VISIBLE);
        chatCountIcon.setVisibility(View.VISIBLE);
        commentView.setText(" " + chat.CommentCount);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener reads the chat field at tap time, not at bind time, so it opens the
                // item for the chat that was bound last.
                ItemActivity.goActivity(mActivity, channel.ID, chat.ID);
            }
        });
    }
}
