/*
 * Binds a profile header: initView finds the avatar, name and share views inside the given content
 * view, and bindData fills them from an Event that represents a user. initView must run first,
 * because bindData uses the views it finds.
 */
package com.garmeren.module.cupid.helper;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;

public class ProfileHeaderHelper {
    private Activity mActivity;
    private final View mContentView;
    private ImageView headIconView;
    private TextView tvName;
    private ImageView ivShare;
    private Event mUser;

    public ProfileHeaderHelper(Activity act, View v) {
        mActivity = act;
        mContentView = v;
    }

    public void initView() {
        headIconView = (ImageView) mContentView.findViewById(R.id.iv_head_icon);
        tvName = (TextView) mContentView.findViewById(R.id.tv_name);
        ivShare = (ImageView) mContentView.findViewById(R.id.iv_share);
        // The share icon is tinted gray whichever user is bound.
        ivShare.setColorFilter(Color.GRAY);
    }

    public void bindData(Event user) {
        mUser = user;
        // The avatar is drawn at the icon view's layout width, with initials from the first and
        // last name and a background color derived from AccountID.
        FaceLoader.load(headIconView.getContext(), mUser.AccountID, Util.getShortName(mUser.FirstName, mUser.LastName),
                Util.getBackgroundColor(mUser.AccountID), headIconView.getLayoutParams().width, headIconView);
        // The account name is shown as is.
        tvName.setText(mUser.getAccountName());
    }
}
