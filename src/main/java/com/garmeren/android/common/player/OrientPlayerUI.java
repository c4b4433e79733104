/*
 * Builds the media controller overlay for a player. init inflates the controller layout, looks up
 * its views and wires the close, more, share, full-screen and comment-switch controls so that each
 * user action is posted as an event on the shared EventBus rather than handled here. The player
 * side then pulls the progress bar, the time views, the pause button and the extra image and
 * progress views through the getters and drives them itself. init must run first: until then the
 * getters return null and setTitle does nothing.
 */
package com.garmeren.android.common.player;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.Util;

public class OrientPlayerUI implements PlayerUI {
    public Chat mChat;
    /**
     * Context from the constructor; init uses it to get the inflater, and the switch listener uses
     * it for the 64dp conversion and the background drawable.
     */
    public Context mContext;

    private ImageView mPauseButton;
    private TextView mTitleView;
    private ImageView mCloseBtn;
    private ImageView mMoreBtn;
    private ImageView mShareBtn;
    private ImageView mFullScreenBtn;
    private Switch mSwitchView;

    private TextView mCurrentTime;
    private TextView mEndTime;
    private SeekBar mProgress;
    private int l = 0;

    private View uiView;

    private View bottomLayout;

    /**
     * Only stores the context; no views exist until init is called.
     */
    public OrientPlayerUI(Context context) {
        this.mContext = context;
    }

    @Override
    public void init(String title) {
        LayoutInflater inflate = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null root, the root's layout attributes from the XML are not applied, so whoever
        // adds getContentView to a parent supplies its layout params.
        uiView = inflate.inflate(R.layout.orient_media_controller, null);

        mPauseButton = (ImageView) uiView.findViewById(R.id.pause);
        mProgress = (SeekBar) uiView.findViewById(R.id.mediacontroller_progress);
        mEndTime = (TextView) uiView.findViewById(R.id.time);
        mCurrentTime = (TextView) uiView.findViewById(R.id.time_current);
        // The seek bar row; the switch listener moves it and hideSeekBar hides it.
        bottomLayout = uiView.findViewById(R.id.seekBar_layout);

        mTitleView = (TextView) uiView.findViewById(R.id.title_tv);
        mCloseBtn = (ImageView) uiView.findViewById(R.id.close_btn1);
        mMoreBtn = (ImageView) uiView.findViewById(R.id.more_view1);
        mShareBtn = (ImageView) uiView.findViewById(R.id.share_view1);
        mFullScreenBtn = (ImageView) uiView.findViewById(R.id.full_screen_on_view1);
        mSwitchView = (Switch) uiView.findViewById(R.id.switch_qt_ui_fragment);
        barImage = (ImageView) uiView.findViewById(R.id.image_controller);
        barController = (ProgressBar) uiView.findViewById(R.id.bar_controller);

        // A null or empty title leaves whatever text the layout defines.
        if (!TextUtils.isEmpty(title)) {
            mTitleView.setText(title);
        }

        // Each control may be absent from the layout, so a missing view simply gets no listener.
        if (mCloseBtn != null) {
            mCloseBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getBus().post(new ClickCloseEventFromPlayerUI());
                }
            });
        }

        if (mMoreBtn != null) {
            mMoreBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    EventBus.getBus().post(new ClickMoreEventFromPlayerUI());
                }
            });

        }

        if (mShareBtn != null) {
            mShareBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getBus().post(new ClickShareEventFromPlayerUI());
                }
            });

        }

        if (mFullScreenBtn != null) {
            mFullScreenBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This button always asks for full screen with true; nothing in this class
                    // sends false.
                    EventBus.getBus().post(new FullScreenEventFromPlayerUI(true));
                }
            });
        }

        if (mSwitchView != null) {
            mSwitchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // Assumes the seek bar row sits in a RelativeLayout, because the cast fails
                    // otherwise; the params object is changed in place.
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bottomLayout.getLayoutParams();
                    // Checked lifts the row 64dp above the bottom on a transparent background;
                    // unchecked restores the drawable background and a zero margin.
                    if (isChecked) {
                        bottomLayout.setBackgroundColor(Color.TRANSPARENT);

                        layoutParams.bottomMargin = Util.dip2px(mContext, 64);
                    } else {
                        // Context.getDrawable exists only from API 21, so on older devices the
                        // background keeps its previous state, which is transparent if the switch
                        // was checked before.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                            bottomLayout.setBackground(mContext.getDrawable(R.drawable.poollive_time_back));
                        }
                        layoutParams.bottomMargin = 0;
                    }
                    // Posted on every change, carrying the new checked state as switchFlag.
                    EventBus.getBus().post(new SwitchCommentEventFromPlayerUI(isChecked));
                }
            });
        }

    }

    @Override
    public void setTitle(String title) {
        if (mTitleView != null) {
            mTitleView.setText(title);
        }
    }

    @Override
    public View getContentView() {
        return uiView;
    }

    @Override
    public ProgressBar getProgressBar() {
        return mProgress;
    }

    @Override
    public TextView getCurrentTimeView() {
        return mCurrentTime;
    }

    @Override
    public TextView getTotalTimeView() {
        return mEndTime;
    }

    @Override
    public ImageView getPauseButton() {
        return mPauseButton;
    }

    /**
     * Looked up in init along with the other views and exposed through getImageView and
     * getProgressBar1.
     */
    private ImageView barImage;
    private ProgressBar barController;

    @Override
    public ImageView getImageView() {
        return barImage;
    }

    @Override
    public ProgressBar getProgressBar1() {
        return barController;
    }

    /**
     * GONE hides the whole bottom row and frees its space; no method here makes it visible again.
     */
    @Override
    public void hideSeekBar() {
        if (bottomLayout != null) {
            bottomLayout.setVisibility(View.GONE);
        }
    }

}
