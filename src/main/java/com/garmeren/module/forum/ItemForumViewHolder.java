/*
 * Shows one forum entry in full: title, content, author, post time and a pager of attached media.
 * bindData takes these values from the Entry according to its concrete type (Photo, Chat or any
 * other Entry). It then gathers media URLs from the entry's image or video page URL and from the
 * host-post comments given to the constructor, and builds a fresh TopForumViewPager for them. The
 * comments are copied once at construction and are scanned again on every bind. Tapping the author
 * name opens a profile for the account of the entry bound last.
 */
package com.garmeren.module.forum;

import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Photo;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

public class ItemForumViewHolder extends BaseViewHolder<Entry> {
    private TextView messageContentView;
    private TextView msgTitleView;
    private final TextView authorName;
    private final TextView msgPostTime;
    private final RelativeLayout imageContainerView;
    private String videoUrl;

    private final List<Comment> comments = new ArrayList<Comment>();
    public Entry entry;

    public ItemForumViewHolder(View itemView, List<Comment> comment) {
        super(itemView);
        // The given list must not be null, because size() is called on it. Only its contents are
        // copied, so later changes to the caller's list are not seen here.
        if (comment.size() != 0) {
            comments.addAll(comment);
        }
        messageContentView = (TextView) itemView.findViewById(R.id.description_view);
        msgTitleView = (TextView) itemView.findViewById(R.id.msg_title_view);
        authorName = (TextView) itemView.findViewById(R.id.author_name);
        msgPostTime = (TextView) itemView.findViewById(R.id.msg_post_time);
        imageContainerView = (RelativeLayout) itemView.findViewById(R.id.image_container_view);

        authorName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The account id goes through Math.abs, so an id of -42 opens the profile for 42.
                ActivityHelper.goProfile(v.getContext(), Long.valueOf(Math.abs(entry.getAccountId().longValue())));
            }
        });
    }

    @Override
    public void setTileWidth(int width) {

    }

    @Override
    public void bindData(Entry data) {
        this.entry = data;
        List<String> files = new ArrayList<>();
        String messageTitle;
        String messageContent;
        String imageUrl;
        String name;
        String postTime;
        // Photo is tested before Chat. For any other Entry, the content shows the class name and
        // there is no title or image.
        if (data instanceof Photo) {
            Photo photo = (Photo) data;
            messageTitle = photo.Title;
            messageContent = photo.Description;
            imageUrl = photo.Url;
            name = photo.getAccountName();
            postTime = photo.getTakenTime().toString();
        } else if (data instanceof Chat) {
            Chat chat = (Chat) data;
            messageTitle = chat.Title;
            messageContent = chat.Message;
            imageUrl = chat.FileUrl;
            name = chat.getAccountName();
            // a page url pointing at a video file is shown when there is no image
            if (!TextUtils.isEmpty(chat.PageUrl) && (chat.PageUrl.endsWith(".vod") || chat.PageUrl.endsWith(".mp4"))) {
                videoUrl = chat.PageUrl;
            }
            postTime = chat.getTakenTime().toString();
        } else {
            messageTitle = null;
            messageContent = data.getClass().getName();
            imageUrl = null;
            name = data.getAccountName();
            postTime = data.getTakenTime().toString();
        }

        Util.setRichText(msgTitleView, messageTitle);
        Util.setRichText(messageContentView, messageContent);
        // A signed image URL takes priority. The video URL is added unsigned because
        // TopForumViewPager signs it itself when it extracts the thumbnail.
        if (!TextUtils.isEmpty(imageUrl)) {
            files.add(TransferMgr.signUrl(imageUrl));
        } else if (!TextUtils.isEmpty(videoUrl)) {
            files.add(videoUrl);
        }

        // Each comment of type COMMENTTYPE_HOST_POST with a non-empty PageUrl adds one signed URL
        // after the main media. With an image and two such comments, the pager gets three pages.
        for (int i = 0; i < comments.size(); i++) {
            Comment msgComment = comments.get(i);
            if (msgComment.CommentType.intValue() == Comment.COMMENTTYPE_HOST_POST
                    && !TextUtils.isEmpty(msgComment.PageUrl))
                files.add(TransferMgr.signUrl(msgComment.PageUrl));
        }
        if (files.size() > 0) {
            imageContainerView.setVisibility(View.VISIBLE);
            // The pager height is the shorter screen side, so it fits in both orientations. A new
            // pager view is added on every bind after earlier ones are removed from the
            // container.
            TopForumViewPager topViewPager = new TopForumViewPager(mActivity, Math.min(SystemUtil.getScreenWidth(mActivity), SystemUtil.getScreenHeight(mActivity)));
            View contentView = topViewPager.getContentView();
            topViewPager.setData(files);
            imageContainerView.removeAllViews();
            imageContainerView.addView(contentView);
        } else {
            // With no files at all, the media area takes no space.
            imageContainerView.setVisibility(View.GONE);
        }
        authorName.setText(name);
        // postTime is the taken time as text, parsed back with Long.parseLong, so it must consist
        // of decimal digits. Otherwise parseLong throws NumberFormatException.
        msgPostTime.setText(TextUtils.isEmpty(postTime) ? "" : DateUtil.getDateTimeAgo24(mActivity, Long.parseLong(postTime)));
    }
}
