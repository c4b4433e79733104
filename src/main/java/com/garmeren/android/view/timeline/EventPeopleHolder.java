/*
 * Binds an Event, either a user profile or an ordinary event, to a tile with an icon, a name, an
 * optional description and a follow toggle. bindData picks the name and icon source by whether the
 * event is a profile. It routes icon and name clicks to the profile or event screen and sets up
 * the follow button. A follow change is confirmed in a dialog and applied to the button at once.
 * It is then sent through UserProxy, and a successful result is applied again on uiHandler's
 * thread. configFollowBtn keeps mIsFollowed and the button's look in step.
 */
package com.garmeren.android.view.timeline;

import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.CustomizedDialog;
import com.squareup.picasso.Picasso;

public class EventPeopleHolder extends BaseViewHolder<Event> {

    private Event mEvent;
    private ImageView iconView;
    private TextView nameView;
    private TextView descriptionView;
    private ImageView followIconView;
    private TextView followTextView;
    private View followBtn;
    private int style;
    private int width;
    /**
     * Follow state the button currently shows; configFollowBtn sets it, and confirming the dialog
     * flips it.
     */
    private boolean mIsFollowed;
    /**
     * Created on the thread that constructs the holder, so anything posted to it runs on that
     * thread.
     */
    private Handler uiHandler = new Handler();
    /**
     * Dialog from the latest follow-button click; each click replaces it with a new one.
     */
    private CustomizedDialog dialog;

    public EventPeopleHolder(final View itemView, int style) {
        super(itemView);
        this.style = style;
        iconView = (ImageView) itemView.findViewById(R.id.icon);
        nameView = (TextView) itemView.findViewById(R.id.name);
        descriptionView = (TextView) itemView.findViewById(R.id.description);
        followTextView = (TextView) itemView.findViewById(R.id.button_text);
        followBtn = itemView.findViewById(R.id.follow_button);
        followIconView = (ImageView) itemView.findViewById(R.id.button_icon);
        // Hidden at first; only bindData makes it visible, and only for a profile that is not the
        // signed-in account.
        followBtn.setVisibility(View.GONE);
    }

    public void bindData(Event event) {
        mEvent = event;
        boolean isFollowed = true;

        // Profiles show the account name, while other events show their device name.
        if (!mEvent.isUserProfile()) {
            nameView.setText(event.DeviceName);
        } else {
            nameView.setText(event.getAccountName());
        }

        if (TextUtils.isEmpty(event.Description)) {
            descriptionView.setVisibility(View.GONE);
        } else {
            descriptionView.setText(event.Description);
            descriptionView.setVisibility(View.VISIBLE);
        }
        if (mEvent.isUserProfile()) {
            FaceLoader.load(iconView.getContext(), Long.valueOf(Math.abs(event.AccountID)), Util.getShortName(event.FirstName, event.LastName), Util.getBackgroundColor(event.AccountID), iconView.getLayoutParams().width, iconView);
        } else if (!TextUtils.isEmpty(mEvent.CoverUrl)) {
            Picasso.with(mActivity).load(mEvent.CoverUrl).resize(iconView.getLayoutParams().width, iconView.getLayoutParams().width).centerCrop().into(iconView);
        } else {
            FaceLoader.load(iconView.getContext(), Long.valueOf(Math.abs(event.AccountID)), Util.getShortName(event.FirstName, event.LastName), Util.getBackgroundColor(event.AccountID), iconView.getLayoutParams().width, iconView);
        }


        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The profile ID is passed as an absolute value, the same form used as the face
                // loader key.
                if (mEvent.isUserProfile()) {
                    ActivityHelper.goProfile(mActivity, Long.valueOf(Math.abs(mEvent.AccountID)));
                } else {
                    ActivityHelper.goEvent(mActivity, mEvent);
                }
            }
        };

        iconView.setOnClickListener(onClickListener);
        nameView.setOnClickListener(onClickListener);


        followBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog = new CustomizedDialog();
                // The prompt is the unfollow or follow string, chosen from the current state,
                // followed by the profile or event name.
                dialog.initView(mActivity, followBtn.getContext().getResources().getString(mIsFollowed ? R.string.unfollow : R.string.follow) + " " + (mEvent.isUserProfile() ? mEvent.getAccountName() : mEvent.DeviceName));
                dialog.getCancleBtn().setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        dialog.cancleDialog();
                    }
                });

                dialog.getSureBtn().setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        // The toggle is applied before the request is sent, so the button already
                        // shows the new state while the request is pending.
                        mIsFollowed = !mIsFollowed;
                        configFollowBtn(mIsFollowed);
                        UserProxy.getInstance().confirmFollow(mEvent.ID, mIsFollowed, new BaseCallback() {
                            @Override
                            public void callback() {
                                // Only a ret of 1 re-applies the state and closes the dialog; any
                                // other result leaves the dialog open and the toggled state in
                                // place.
                                if (ret == 1) {
                                    // Posting through uiHandler moves the view update from the
                                    // callback's thread onto the handler's thread.
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            configFollowBtn(mIsFollowed);
                                        }
                                    });
                                    dialog.cancleDialog();
                                }
                            }
                        });
                    }
                });
            }
        });

        if (mEvent.isUserProfile()) {
            // The button is hidden on the signed-in user's own profile, compared by absolute
            // account ID. Otherwise a confirm flag of 2 counts as followed.
            if (Math.abs(mEvent.AccountID) != AppConfiguration.get().ACCOUNT_ID) {
                followBtn.setVisibility(View.VISIBLE);
                configFollowBtn(event.m_ConfirmFlag == 2);
            } else {
                followBtn.setVisibility(View.GONE);
            }
        } else {
            // Non-profile events apply the same flag rule: 2 means followed, and any other value
            // means not followed.
            if (event.m_ConfirmFlag == 2) {
                isFollowed = true;
            } else {
                isFollowed = false;
            }
            configFollowBtn(isFollowed);
        }
    }


    private void configFollowBtn(boolean isFollowed) {
        mIsFollowed = isFollowed;
        if (mIsFollowed) {
            followBtn.setBackgroundResource(R.drawable.rounder_corners_rectangle_blue_2);
            followIconView.setVisibility(View.VISIBLE);
            followTextView.setTextColor(0xffffffff);
            followTextView.setText(R.string.followed);
        } else {
            followBtn.setBackgroundResource(R.drawable.rounder_corners_rectangle_blue_border);
            followIconView.setVisibility(View.GONE);
            followTextView.setTextColor(followTextView.getContext().getResources().getColor(R.color.action_blue));
            followTextView.setText(R.string.follow);
        }
    }

    @Override
    public void setTileWidth(int width) {
        // Width is always the tile width. Height depends on style: 1 is square, and 2 is square
        // plus 10 dp converted to pixels. 0 is two thirds of the width, so 300 gives 200, and any
        // other style wraps its content. Styles 1 and 0 also get a random background colour.
        itemView.getLayoutParams().width = width;
        this.width = width;
        if (style == 1) {
            itemView.getLayoutParams().height = width;
            itemView.setBackgroundColor(Util.getRandomColor());
        } else if (style == 2) {
            itemView.getLayoutParams().height = width + Util.dip2px(itemView.getContext(), 10);
        } else if (style == 0) {
            itemView.getLayoutParams().height = width * 2 / 3;
            itemView.setBackgroundColor(Util.getRandomColor());
        } else {
            itemView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }
}
