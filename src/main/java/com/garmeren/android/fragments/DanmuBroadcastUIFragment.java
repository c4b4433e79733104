/*
 * Receives chat state and comment lists through the broadcast base class and turns each new text
 * comment or like into a single-line caption that slides right to left over the video. Captions
 * take one of six rows in turn, are de-duplicated by comment id, and are removed when their
 * animation ends. The viewer count starts from the chat and is then adjusted by join and leave
 * notices. The like button posts a toggle request on the bus and shows the result in
 * afterSendComment. clearForSwitch empties the captions and their records.
 */
package com.garmeren.android.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.broadcast.LikeBroadcastEvent;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.utils.Util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Broadcast UI that flies comments and likes across the video as captions ("danmu"), one lane
 * after another, with the viewer count, a comment box and a like button.
 */
public class DanmuBroadcastUIFragment extends AbstractBroadcastUIFragment {
    /**
     * Rows cycle 0 to 5, each 32dp below the one before, so the seventh caption reuses the top
     * row.
     */
    private static final int LANES = 6;
    /**
     * Milliseconds to cross the screen; the motion is linear, so a wider caption travels faster.
     */
    private static final long FLY_DURATION = 6000;

    private View contentView;
    private FrameLayout danmuLayout;
    private TextView viewerCountView;
    private ImageView likeBtn;
    private EditText commentEditText;

    private int viewerCount;
    /**
     * The like state is taken from the chat only on the first refresh; after that only
     * afterSendComment changes it.
     */
    private boolean likeBound = false;
    private int nextLane = 0;
    /**
     * Every caption shown since the last clear, in order; getShownCommentList hands out a copy.
     */
    private List<Comment> shownComments = new ArrayList<>();
    /** Polling hands over all comments of the post each time; each flies once. */
    private Set<Long> shownIds = new HashSet<>();

    public static DanmuBroadcastUIFragment newInstance() {
        return new DanmuBroadcastUIFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_broadcast_danmu_ui, container, false);
        danmuLayout = (FrameLayout) contentView.findViewById(R.id.danmu_layout);
        viewerCountView = (TextView) contentView.findViewById(R.id.viewer_count_view);
        commentEditText = (EditText) contentView.findViewById(R.id.comment_edit_text);
        likeBtn = (ImageView) contentView.findViewById(R.id.like_view);
        likeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requests the opposite of the current state; the button itself changes only when
                // afterSendComment sees the like or dislike go out.
                EventBus.getBus().post(new LikeBroadcastEvent(!likeBtn.isSelected()));
            }
        });
        contentView.findViewById(R.id.send_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = commentEditText.getText().toString().trim();
                // Blank input, or no chat yet, sends nothing and leaves the text box as it is.
                if (!TextUtils.isEmpty(text) && mChat != null) {
                    // photoid comes from the base class; refreshTime passes its value to
                    // setPhotoId.
                    sendComment(Comment.COMMENTTYPE_GENERIC, null, photoid, text, null, null);
                    commentEditText.setText("");
                }
            }
        });
        configView(contentView);
        return contentView;
    }

    /** Called from the status thread and from IRC; the views are touched on the UI thread. */
    @Override
    public void refreshData(final Chat currentChat, final List<Comment> commentList) {
        super.refreshData(currentChat, commentList);
        // The base class still receives the data even when nothing can be drawn.
        if (getActivity() == null || currentChat == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The view may already be gone by the time this runnable runs.
                if (contentView == null) {
                    return;
                }
                // A full refresh overwrites the count that updateLiveCount has been adjusting.
                viewerCount = currentChat.ViewerCount;
                viewerCountView.setText("" + viewerCount);
                if (!likeBound) {
                    likeBound = true;
                    updateLikeState(currentChat.m_Like == 1);
                }
                if (commentList != null) {
                    for (Comment comment : commentList) {
                        showDanmu(comment);
                    }
                }
            }
        });
    }

    /** Text comments and likes fly; gifts, emojis, media and call signals do not. */
    private void showDanmu(Comment comment) {
        if (comment.CommentType != Comment.COMMENTTYPE_GENERIC && comment.CommentType != Comment.COMMENTTYPE_LIKE) {
            return;
        }
        // Generic comments that carry a PageUrl, or that have an empty Message, are skipped.
        if (comment.CommentType == Comment.COMMENTTYPE_GENERIC && (!TextUtils.isEmpty(comment.PageUrl) || TextUtils.isEmpty(comment.Message))) {
            return;
        }
        // Set.add returns false for an id already seen, so a repeated poll is skipped; comments
        // with a null or zero id bypass this check.
        if (comment.ID != null && comment.ID != 0 && !shownIds.add(comment.ID)) {
            return;
        }
        shownComments.add(comment);

        String name = comment.getAccountName();
        // Likes show a heart and the localized phrase instead of their message.
        String text = comment.CommentType == Comment.COMMENTTYPE_LIKE ? "\u2665 " + getString(R.string.like_it) : comment.Message;
        TextView danmuView = new TextView(getContext());
        danmuView.setText(TextUtils.isEmpty(name) ? text : name + ": " + text);
        danmuView.setTextColor(getResources().getColor(android.R.color.white));
        // The half-transparent black shadow keeps the white text readable on light frames.
        danmuView.setShadowLayer(2, 0, 2, 0x80000000);
        danmuView.setSingleLine(true);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // For example, the fourth caption (lane 3) sits 96dp from the top.
        params.topMargin = nextLane * Util.dip2px(getContext(), 32);
        nextLane = (nextLane + 1) % LANES;
        danmuLayout.addView(danmuView, params);

        // from just past the right edge to just past the left one
        final TranslateAnimation fly = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1f,
                Animation.RELATIVE_TO_SELF, -1f, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
        fly.setDuration(FLY_DURATION);
        fly.setInterpolator(new LinearInterpolator());
        // Fill-after holds the caption at its end position until it is removed.
        fly.setFillAfter(true);
        final View flying = danmuView;
        fly.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Removal is deferred to a posted runnable, outside the animation callback.
                danmuLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        danmuLayout.removeView(flying);
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        danmuView.startAnimation(fly);
    }

    private void updateLikeState(boolean liked) {
        likeBtn.setSelected(liked);
        likeBtn.setImageResource(liked ? R.drawable.danmu_liked : R.drawable.danmu_like);
    }

    /** action is +1 for a viewer who joined and -1 for one who left. */
    @Override
    public void updateLiveCount(int action) {
        if (viewerCountView != null) {
            // Clamped at zero, e.g. a leave while the count is 0 keeps it at 0.
            viewerCount = Math.max(0, viewerCount + action);
            viewerCountView.setText("" + viewerCount);
        }
    }

    @Override
    public void setParams(boolean hideFocus, boolean called, int permNum, int publishNum) {

    }

    @Override
    public List<Comment> getShownCommentList() {
        // A copy, so callers cannot change the fragment's own list.
        return new ArrayList<>(shownComments);
    }

    @Override
    public void refreshTime(int remain, int photoid) {
        // Only the photo id is kept; remain is ignored here.
        super.setPhotoId(photoid);
    }

    /** One's own comments do not come back over IRC, so they fly from here. */
    @Override
    public void afterSendComment(Comment comment) {
        // Likes and dislikes only update the button; generic comments pass through the same
        // filters and id check as polled ones.
        if (comment.CommentType == Comment.COMMENTTYPE_LIKE) {
            updateLikeState(true);
        } else if (comment.CommentType == Comment.COMMENTTYPE_DISLIKE) {
            updateLikeState(false);
        } else if (comment.CommentType == Comment.COMMENTTYPE_GENERIC) {
            showDanmu(comment);
        }
    }

    @Override
    public void clearForSwitch() {
        // Runs on the UI thread with the other view updates, so the views and both records are
        // reset together.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    danmuLayout.removeAllViews();
                    shownComments.clear();
                    shownIds.clear();
                }
            });
        }
    }
}
