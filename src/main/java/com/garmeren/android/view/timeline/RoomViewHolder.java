package com.garmeren.android.view.timeline;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.ApplicationContext;
import com.garmeren.android.R;
import com.garmeren.android.activities.RoomActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.fragments.helper.MainListAdapter;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Like;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.JoinLayout;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * List row for a room or conversation, showing a face, a title, the last message, the time and
 * unread/alert markers.
 */
public class RoomViewHolder extends BaseViewHolder<Like> {

    public TextView nameView;
    public View checkbox;
    private TextView messageView;
    private Like like;
    private TextView timeView;
    private View unreadTag;
    private ImageView iconView;
    private ImageView alertView;

    public RoomViewHolder(final View containerView) {
        super(containerView);
        unreadTag = containerView.findViewById(R.id.unread_tag_view);
        iconView = (ImageView) containerView.findViewById(R.id.icon_view);
        nameView = (TextView) containerView.findViewById(R.id.name_view);
        messageView = (TextView) containerView.findViewById(R.id.message_view);
        timeView = (TextView) containerView.findViewById(R.id.time_view);
        alertView = (ImageView) containerView.findViewById(R.id.alert_view);
        containerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long roomid;
                // roomid is computed here but never used; the activity is opened with like.ID.
                if (AppConfiguration.get().ACCOUNT_ID == like.AccountID)
                    roomid = like.ID;
                else
                    roomid = like.FromID;
                // Without a bound channel, the room's FollowingID stands in as the channel ID.
                RoomActivity.goActivity(containerView.getContext(), null == channel ? like.FollowingID : channel.ID, like.ID);
                // The unread tag is hidden as soon as the row is tapped, before the room is
                // actually read.
                unreadTag.setVisibility(View.GONE);
            }
        });
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only types 66 and 67 open a profile from the icon; the other types ignore icon
                // taps.
                if (like.Type == Like.TYPE_PERSON_ALERT_OFF || like.Type == Like.TYPE_PERSON_ALERT_ON) {
                    ActivityHelper.goProfile(mActivity, like.AccountID < 0 ? Math.abs(like.OriginalID) : like.AccountID);
                }
            }
        });
    }

    @Override
    public void bindData(Like item) {
        like = item;
        // An AudioUrl, when present, is loaded as the icon image and overrides every face rule
        // below.
        if (TextUtils.isEmpty(like.AudioUrl)) {
            if (like.Type == Like.TYPE_GROUP_ALERT_OFF || like.Type == Like.TYPE_GROUP_ALERT_ON) {
                // For types 64 and 65, a cached group face is tried first; the member fetch runs
                // only when that returns false.
                if (!FaceLoader.loadUpFace(itemView.getContext(), like.ID, iconView))
                    LikeProxy.getInstance().getMembers(like.FollowingID, like.ID, false, new CommentListCallback() {
                        @Override
                        public void callback(final List<Comment> contents) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The face is built from members only when at least one comes
                                    // back. With exactly one member, or on failure, a letter face
                                    // from the title is drawn instead.
                                    if (ret == 1 && contents != null && contents.size() > 0) {
                                        if (contents.size() > 1) {
                                            // At most JoinLayout.max() members go into the
                                            // composite face; e.g. with 10 members and a max of 4,
                                            // only the first 4 are drawn.
                                            Long[] ids = new Long[Math.min(contents.size(), JoinLayout.max())];
                                            String[] names = new String[Math.min(contents.size(), JoinLayout.max())];
                                            for (int i = 0; i < Math.min(contents.size(), JoinLayout.max()); i++) {
                                                ids[i] = contents.get(i).AccountID;
                                                names[i] = contents.get(i).getAccountName();
                                                // Each member is shown by the first letter of the
                                                // name, or "U" when the name is empty.
                                                if (!TextUtils.isEmpty(names[i]))
                                                    names[i] = names[i].substring(0, 1);
                                                else
                                                    names[i] = "U";
                                            }
                                            FaceLoader.loadMulti(ApplicationContext.getApplication(),
                                                    like.ID,
                                                    ids,
                                                    names,
                                                    iconView.getLayoutParams().width,
                                                    new FaceLoader.FaceHandler() {
                                                        @Override
                                                        public void handleBitmap(Bitmap bitmap) {
                                                            iconView.setImageBitmap(bitmap);
                                                        }
                                                    });
                                        } else {
                                            String tempName;
                                            if (!TextUtils.isEmpty(like.getTitle()))
                                                tempName = like.getTitle().substring(0, 1);
                                            else
                                                tempName = "G";
                                            // The title's first letter, or "G", is drawn in a
                                            // color taken from the absolute room ID, so the same
                                            // room always gets the same color.
                                            Bitmap bmp = Util.drawDefaultFace(tempName, Util.getFontColor(Math.abs(like.ID)));
                                            iconView.setImageBitmap(bmp);
                                        }
                                    } else {
                                        String tempName;
                                        if (!TextUtils.isEmpty(like.getTitle()))
                                            tempName = like.getTitle().substring(0, 1);
                                        else
                                            tempName = "G";
                                        Bitmap bmp = Util.drawDefaultFace(tempName, Util.getFontColor(Math.abs(like.ID)));
                                        iconView.setImageBitmap(bmp);
                                    }
                                }
                            });
                        }
                    });
            } else {
                // A negative AccountID uses the absolute OriginalID as the face key and as the
                // color seed.
                FaceLoader.load(ApplicationContext.getApplication(),
                        like.AccountID < 0 ? Math.abs(like.OriginalID) : like.AccountID,
                        !TextUtils.isEmpty(like.Title) ? like.Title.substring(0, 1) : "T",
                        Util.getBackgroundColor(like.AccountID < 0 ? Math.abs(like.OriginalID) : like.AccountID),
                        iconView.getLayoutParams().width,
                        iconView);
            }
        } else {
            Picasso.with(iconView.getContext()).load(TransferMgr.signUrl(like.AudioUrl))
                    .resize(iconView.getLayoutParams().width, iconView.getLayoutParams().width).centerCrop().into(iconView);
        }
        // Types 66 and 67 show the account name; every other type shows the room title.
        nameView.setText(like.Type != Like.TYPE_PERSON_ALERT_OFF && like.Type != Like.TYPE_PERSON_ALERT_ON ? like.Title : like.getAccountName());
        if (like.Type == Like.TYPE_GROUP_ALERT_ON || like.Type == Like.TYPE_GROUP_ALERT_OFF || like.Type == Like.TYPE_OFFICIAL_ALERT_OFF || like.Type == Like.TYPE_OFFICIAL_ALERT_ON) {
            // For these types the name uses the lighter color when AccountID equals -OriginalID.
            nameView.setTextColor(like.AccountID != -like.OriginalID ? mActivity.getResources().getColor(R.color.fore) : mActivity.getResources().getColor(R.color.foreLight));
        }
        messageView.setText(like.Content);
        timeView.setText(DateUtil.getDateTimeAgo12(timeView.getContext(), like.ModifyTime));
        // Even type codes show the alert icon; odd ones hide it.
        if (like.Type % 2 == 0)
            alertView.setVisibility(View.VISIBLE);
        else
            alertView.setVisibility(View.GONE);
        // The unread tag appears only in MainListAdapter lists, and only when VoteNumber is above
        // zero.
        if (adapter instanceof MainListAdapter && like.VoteNumber > 0)
            unreadTag.setVisibility(View.VISIBLE);
        else
            unreadTag.setVisibility(View.GONE);
    }

    @Override
    public void setTileWidth(int tileWidth) {

    }

    /**
     * Hides the time label for layouts that don't show it.
     */
    public void hideMore() {
        timeView.setVisibility(View.GONE);
    }

}
