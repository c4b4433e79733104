/*
 * Builds and fills the header of a user profile screen from an Event record that describes the
 * user. initView must run first: it looks up every header view inside the given content view,
 * wires the click handlers and applies the "poollive" colours. bindData then stores the user in
 * mUser and fills the views; several handlers and refreshHeadIcon, setNewNickname and
 * uploadNewCover read mUser, so the user should be bound before they run. Following is tracked in
 * mFlag, where 2 means followed. On the own profile, tapping the cover leads to a photo pick, and
 * uploadNewCover uploads the new cover, records its URL with the server and then loads it into the
 * header.
 */
package com.garmeren.android.fragments.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.CropImageActivity;
import com.garmeren.android.activities.EventTimelineActivity;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.activities.StoryActivity;
import com.garmeren.android.events.BackToHomePager;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.CustomizedDialog;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.DecimalFormat;
import java.util.List;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

/**
 * Keeps no data of its own apart from the bound user and the follow flag; the views it fills
 * belong to the content view passed in.
 */
public class UserInfoHeadHelper {
    private Activity mActivity;
    private View mContentView;
    private View backBtn;
    private ImageView coverImageView;
    private ImageView headIconView;
    private TextView followerCountView;
    private TextView followingCountView;
    private TextView followerTagView;
    private TextView followingTagView;
    private TextView  userNameView;
    private TextView userIdView;
    private  TextView userTypeView;
    private TextView followBtn;
    private ImageView settingBtn;
    private ImageView storyBtn;
    private ImageView recommondBtn;
    private ImageView sexTag;
    private  View verifyTag;
    private  TextView verifyTextTag;
    /**
     * User shown in the header; null until bindData runs, and most click handlers check it before
     * use.
     */
    private Event mUser;
    private Event event;
    private Handler uiHandler = new Handler();
    private TextView userInfoView;
    /**
     * Shared by the follow, head-icon and cover dialogs; each tap makes a new dialog, and the
     * button handlers close whichever one was made last.
     */
    private CustomizedDialog myDialog;
    /**
     * Follow state copied from the user's m_ConfirmFlag in bindData; 2 means followed, and a
     * successful follow or unfollow switches it between 2 and 0.
     */
    private  int mFlag;
    /**
     * Chooses what the back button does: post BackToHomePager on the event bus when true, finish
     * the activity when false.
     */
    private boolean mIsBack = false;
    private RelativeLayout rlBg;
    private LinearLayout llRatingLayout;
    private MaterialRatingBar userRating;
    private TextView tvTotalScore;
    private AlertDialog dialog;
    private ImageView verifiedButton;


    public UserInfoHeadHelper(Activity act, View v) {
        this.mActivity = act;
        this.mContentView = v;
    }

    /**
     * The isBack flag decides both whether the back button shows inside MainActivity and what
     * tapping it does.
     */
    public UserInfoHeadHelper(Activity act, View v, boolean isBack) {
        this.mActivity = act;
        this.mContentView = v;
        this.mIsBack = isBack;
    }

    /**
     * Must run before bindData and refreshHeadIcon, because it is the only place the view fields
     * are assigned; calling them earlier hits null views.
     */
    public void initView() {
        backBtn = mContentView.findViewById(R.id.back_btn);
        rlBg = (RelativeLayout) mContentView.findViewById(R.id.rl_bg);
        llRatingLayout = (LinearLayout) mContentView.findViewById(R.id.ll_rating_layout);
        userRating = (MaterialRatingBar) mContentView.findViewById(R.id.user_rating);
        tvTotalScore = (TextView) mContentView.findViewById(R.id.tv_total_score);
        verifiedButton = (ImageView) mContentView.findViewById(R.id.verified_button);
        // Inside MainActivity the back button shows only when this helper was built with isBack
        // true; in every other activity it always shows.
        if (mActivity instanceof MainActivity) {
            if (mIsBack) {
                backBtn.setVisibility(View.VISIBLE);
            } else {
                backBtn.setVisibility(View.GONE);
            }
        } else {
            backBtn.setVisibility(View.VISIBLE);
        }
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mIsBack) {
                    EventBus.getBus().post(new BackToHomePager());
                } else {
                    mActivity.finish();
                }
            }
        });

        settingBtn = (ImageView) mContentView.findViewById(R.id.setting_btn);
        settingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContainerActivity.go(mActivity, ContainerActivity.TYPE_SETTINGS);
            }
        });
        storyBtn = (ImageView) mContentView.findViewById(R.id.story_btn);
        storyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StoryActivity.go(mActivity, AppConfiguration.get().profileStoryId);
            }
        });
        recommondBtn = (ImageView) mContentView.findViewById(R.id.recommond_btn);
        recommondBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads mUser.AccountID without a null check, so it relies on bindData having run
                // before the button can be tapped.
                EventTimelineActivity.goActivity(mActivity, AppConfiguration.get().recommendId,"", ":@"+mUser.AccountID);
            }
        });
        // Looks up the remaining views before any listener below uses them.
        sexTag = (ImageView) mContentView.findViewById(R.id.sex_tag);
        coverImageView = (ImageView) mContentView.findViewById(R.id.cover_image_view);
        // setImageAlpha takes 0 to 255, so 60 draws the cover faint over the rl_bg background.
        coverImageView.setImageAlpha(60);
        headIconView = (ImageView) mContentView.findViewById(R.id.head_icon_view);
        userNameView = (TextView) mContentView.findViewById(R.id.user_name_view);
        userIdView = (TextView) mContentView.findViewById(R.id.user_id_view);
        followerTagView = (TextView) mContentView.findViewById(R.id.follower_tag_view);
        followingTagView = (TextView) mContentView.findViewById(R.id.following_tag_view);
        followerCountView = (TextView) mContentView.findViewById(R.id.follower_count_view);
        followingCountView = (TextView) mContentView.findViewById(R.id.following_count_view);
        userInfoView = (TextView) mContentView.findViewById(R.id.user_info_view);
        userTypeView = (TextView) mContentView.findViewById(R.id.user_type_view);
        verifyTag = mContentView.findViewById(R.id.verify_tag);
        verifyTextTag = (TextView) mContentView.findViewById(R.id.verify_text_tag);
        followBtn = (TextView) mContentView.findViewById(R.id.follow_button);
        followBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myDialog = new CustomizedDialog();
                // The dialog title follows the button's selected state: a selected button asks to
                // unfollow, an unselected one asks to follow, each followed by the user's name.
                myDialog.initView(mActivity, mActivity.getString(followBtn.isSelected() ? R.string.unfollow : R.string.follow)+" "+ mUser.getAccountName());
                myDialog.getCancleBtn().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        myDialog.cancleDialog();
                    }
                });
                myDialog.getSureBtn().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The request asks to follow when the user is not followed yet (mFlag not
                        // 2) and to unfollow when mFlag is 2.
                        boolean flag = mFlag != 2;
                        UserProxy.getInstance().confirmFollow(mUser.ID, flag, new BaseCallback() {
                            @Override
                            public void callback() {
                                // Only a reply with ret 1 closes the dialog and changes state; any
                                // other reply leaves the dialog open and the button as it was.
                                if (ret == 1) {
                                    myDialog.cancleDialog();
                                    // Switches the local flag without reloading the user: 2
                                    // becomes 0, and 0 or 1 become 2.
                                    mFlag = mFlag==2?0:2;

                                    // The button is changed on the UI thread because the callback
                                    // may run on another thread.
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (mFlag == 2) {
                                                followBtn.setSelected(true);
                                                followBtn.setText(mActivity.getString(R.string.cancel)+" "+mActivity.getString(R.string.follow));
                                            } else {
                                                followBtn.setSelected(false);
                                                followBtn.setText(mActivity.getString(R.string.follow));
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                });
            }
        });
        // One listener serves both the follower label and its count, so tapping either opens the
        // same follower list.
        View.OnClickListener followerListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mUser) {
                    long id = Event.EVENT_FOLLOWER;
                    // The list is opened for the fixed follower event id, with ":@" plus the
                    // account id as the final argument.
                    EventTimelineActivity.goActivity(mActivity,id,mActivity.getResources().getString(R.string.follower),":@" + mUser.AccountID);
                }
            }
        };
        View.OnClickListener followingListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(null != mUser) {
                    long id = Event.EVENT_FOLLOWING;
                    EventTimelineActivity.goActivity(mActivity,id,mActivity.getResources().getString(R.string.following),":@" + mUser.AccountID);
                }
            }
        };
        followerTagView.setOnClickListener(followerListener);
        followingTagView.setOnClickListener(followingListener);
        followerCountView.setOnClickListener(followerListener);
        followingCountView.setOnClickListener(followingListener);

        headIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(null != mUser) {
                    // Own-profile test compares the bound user's ID with the configured
                    // PROFILE_ID; other users get a full-size view of their head icon.
                    if (mUser.ID.longValue() == AppConfiguration.get().PROFILE_ID.longValue()) {
                        myDialog = new CustomizedDialog();
                        myDialog.initView(mActivity, mActivity.getString(R.string.tip_upload_perfect_profile));
                        myDialog.getCancleBtn().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                myDialog.cancleDialog();
                            }
                        });
                        myDialog.getSureBtn().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                myDialog.cancleDialog();
                                // Crops from the current head icon of the configured account,
                                // passing the absolute value of the user's account id.
                                CropImageActivity.cropImage(mActivity,Math.abs(mUser.AccountID),FaceLoader.getHeadIconUrl(AppConfiguration.get().ACCOUNT_ID));
                            }
                        });
                    } else {
                        // The head icon URL is passed through TransferMgr.signUrl before the
                        // large-image screen gets it.
                        ContainerActivity.go(mActivity, ContainerActivity.TYPE_LARGE_IMAGE, TransferMgr.signUrl(FaceLoader.getHeadIconUrl(mUser.AccountID)));
                    }
                }
            }
        });

        coverImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(null != mUser) {
                    // Only the own profile reacts to a cover tap; on any other user's profile the
                    // tap does nothing.
                    if (mUser.ID.longValue() == AppConfiguration.get().PROFILE_ID.longValue()) {
                        myDialog = new CustomizedDialog();
                        myDialog.initView(mActivity, mActivity.getString(R.string.tip_upload_perfect_cover));
                        myDialog.getCancleBtn().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                myDialog.cancleDialog();
                            }
                        });
                        myDialog.getSureBtn().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                myDialog.cancleDialog();
                                PickPhotoActivity.pickPhoto(mActivity, 30, 1);
                            }
                        });
                    }
                }
            }
        });
        // Recolours the header for the "poollive" app value; the checks use the configured APP
        // string and change nothing for other values.
        if ("poollive".equals(AppConfiguration.get().APP)) {
            storyBtn.setColorFilter(mActivity.getResources().getColor(R.color.poollive_black_info));
            settingBtn.setColorFilter(mActivity.getResources().getColor(R.color.poollive_green));
            userNameView.setTextColor(mActivity.getResources().getColor(R.color.poollive_black_info));
            userIdView.setTextColor(mActivity.getResources().getColor(R.color.poollive_black_info));
            userInfoView.setTextColor(mActivity.getResources().getColor(R.color.poollive_black_info));
            userTypeView.setTextColor(mActivity.getResources().getColor(R.color.poollive_black_info));

            userTypeView.setTextColor(mActivity.getResources().getColor(R.color.poollive_black_info));
            followerTagView.setTextColor(mActivity.getResources().getColor(R.color.poollive_black_info));
            followerCountView.setTextColor(mActivity.getResources().getColor(R.color.poollive_black_info));
            followingTagView.setTextColor(mActivity.getResources().getColor(R.color.poollive_black_info));
            followingCountView.setTextColor(mActivity.getResources().getColor(R.color.poollive_black_info));

            // The separator view is looked up here rather than stored in a field, because only
            // this colour change uses it.
            mContentView.findViewById(R.id.follow_seperator_view).setBackgroundColor(mActivity.getResources().getColor(R.color.poollive_black_info));
            followBtn.setBackgroundColor(mActivity.getResources().getColor(R.color.poollive_green));
        }
    }

    /**
     * Reloads the head icon from FaceLoader.bucket plus the account id as a square the width of
     * the icon view, and only when the bound user is the signed-in account.
     */
    public void refreshHeadIcon() {
        // Account ids are compared by absolute value, so a negative AccountID still matches
        // ACCOUNT_ID; the same test is used in bindData.
        if (Math.abs(mUser.AccountID) == AppConfiguration.get().ACCOUNT_ID) {
            Picasso picasso = Picasso.with(mActivity);
            picasso.load(FaceLoader.bucket + mUser.AccountID).
                    resize(headIconView.getLayoutParams().width, headIconView.getLayoutParams().width).
                    centerCrop().
                    into(headIconView);
        }
    }

    /**
     * Changes only the in-memory user and the name view; it does nothing when no user is bound.
     */
    public void setNewNickname(String firstname, String lastname) {
        if(mUser != null) {
            mUser.FirstName = firstname;
            mUser.LastName = lastname;
            userNameView.setText(mUser.getAccountName());
        }
    }

    public void bindData1(Event mevent) {
        this.event = mevent;
    }

    /**
     * Fills every header view from the given user and decides, from whether it is the signed-in
     * account, which buttons show and how tall the cover is.
     */
    public void bindData(Event user) {
        this.mUser = user;
        // In the "wepro" app the verified badge always shows; it shows the verified image only
        // when weProVerified is present, not empty and not "0", otherwise the not-verified image.
        if (AppConfiguration.get().APP.equals("wepro")) {
            if (mUser.hasTransferInfo("weProVerified") && !TextUtils.isEmpty(mUser.getTransferInfo("weProVerified")) && !mUser.getTransferInfo("weProVerified").equals("0")) {
                verifiedButton.setVisibility(View.VISIBLE);
                verifiedButton.setImageResource(R.mipmap.verify);
            } else {
                verifiedButton.setVisibility(View.VISIBLE);
                verifiedButton.setImageResource(R.mipmap.verify_not);
            }
        }
        FaceLoader.load(headIconView.getContext(), mUser.AccountID,
                Util.getShortName(mUser.FirstName, mUser.LastName),
                Util.getBackgroundColor(mUser.AccountID), headIconView.getLayoutParams().width, headIconView);
        // m_Sex 1 shows the male tag, 2 the female tag, and any other value hides the tag.
        if (mUser.m_Sex == 1) {
            sexTag.setImageResource(R.mipmap.male);
            sexTag.setVisibility(View.VISIBLE);
        } else if (mUser.m_Sex == 2) {
            sexTag.setImageResource(R.mipmap.female);
            sexTag.setVisibility(View.VISIBLE);
        } else {
            sexTag.setVisibility(View.GONE);
        }
        userNameView.setText(mUser.getAccountName());
        if (!TextUtils.isEmpty(mUser.Description)) {
            userInfoView.setVisibility(View.VISIBLE);
            userInfoView.setText(mUser.Description);
        } else {
            userInfoView.setVisibility(View.GONE);
        }
        // Without a roleflag entry both the type label and the rating row are hidden; with one,
        // the type label shows and the rating row shows only for the "110" value.
        if (mUser.hasTransferInfo("roleflag")) {
            userTypeView.setVisibility(View.VISIBLE);
            String roleflag = mUser.getTransferInfo("roleflag");
            // "110" marks a technician account
            if (!TextUtils.isEmpty(roleflag) && roleflag.equals("110")) {
                userTypeView.setText(mActivity.getString(R.string.technician)+ ": " +mUser.getTransferInfo("usertype"));
                String mRating = mUser.getTransferInfo("rating");
                llRatingLayout.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(mRating)) {
                    // Float.parseFloat throws NumberFormatException for a rating that is not a
                    // number, and the exception leaves bindData before the views below are filled.
                    float v = Float.parseFloat(mRating);
                    userRating.setRating(v);
                    // The rating is out of 5 and shown as a percentage. For example 4.2 gives
                    // 84.0, formatted with "0.00" as "84.00", and 0.04 gives 0.8, shown as "0.80".
                    float v1 = v / 5 * 100;
                    DecimalFormat decimalFormat=new DecimalFormat("0.00");
                    String p=decimalFormat.format(v1);
                    tvTotalScore.setText(mActivity.getString(R.string.total_score) + " " + p + "%");
                } else {
                    // An empty or missing rating shows zero stars and a plain "0%" rather than the
                    // "0.00" format.
                    userRating.setRating(0);
                    tvTotalScore.setText(mActivity.getString(R.string.total_score) + " " + "0%");
                }
            } else {
                userTypeView.setText(R.string.normal_user);
                llRatingLayout.setVisibility(View.GONE);
            }
        }else{
            userTypeView.setVisibility(View.GONE);
            llRatingLayout.setVisibility(View.GONE);
        }
        // The ID line is the app name followed by " ID:" and the user's account id.
        userIdView.setText(userIdView.getContext().getString(R.string.app_name) + " ID:"+ mUser.getAccountId());
        followerCountView.setText("" + mUser.TotalFollower);
        followingCountView.setText("" + mUser.TotalFollowing);

        // The cover is 284dp tall on the own profile and 329dp for others; the chosen value is
        // applied to the cover view's layout params below.
        int coverHeight = 0;
        // On the own profile the follow button hides and the settings button shows; the story
        // button shows only for a positive profileStoryId, and the recommend button is made
        // visible only when it does not.
        if (Math.abs(mUser.AccountID) == AppConfiguration.get().ACCOUNT_ID) {
            followBtn.setVisibility(View.GONE);
            coverHeight = Util.dip2px(mActivity, 284);
            settingBtn.setVisibility(View.VISIBLE);
            if (null != AppConfiguration.get().profileStoryId && AppConfiguration.get().profileStoryId > 0L) {
                storyBtn.setVisibility(View.VISIBLE);
            } else {
                storyBtn.setVisibility(View.GONE);
                recommondBtn.setVisibility(View.VISIBLE);
            }
        } else {
            settingBtn.setVisibility(View.GONE);
            storyBtn.setVisibility(View.GONE);
            followBtn.setVisibility(View.VISIBLE);
            // The button text and selected state start from m_ConfirmFlag, where 2 shows the
            // cancel-follow text; mFlag copies the same value so the follow handler can toggle
            // from it.
            if (mUser.m_ConfirmFlag == 2) {
                followBtn.setText(mActivity.getString(R.string.cancel)+" "+mActivity.getString(R.string.follow));
                followBtn.setSelected(true);
            } else {
                followBtn.setText(mActivity.getString(R.string.follow));
                followBtn.setSelected(false);
            }
            mFlag = mUser.m_ConfirmFlag;
            coverHeight = Util.dip2px(mActivity, 329);
        }
        if (mUser.hasTransferInfo("ykv")) {
            verifyTag.setVisibility(View.VISIBLE);
            verifyTextTag.setText(mUser.getTransferInfo("ykv"));
        } else {
            verifyTag.setVisibility(View.GONE);
        }
        // The height is set before loading because the Picasso resize below reads it back from the
        // layout params.
        coverImageView.getLayoutParams().height = coverHeight;
        // With a cover URL the image loads at half the screen width and half the cover height,
        // centre-cropped; for example a 1080px-wide screen and an 800px cover give a 540 by 400
        // decode. Without one only the accent background shows.
        if (!TextUtils.isEmpty(mUser.CoverUrl)) {
            rlBg.setBackgroundResource(R.color.rlbg);
            Picasso.with(mActivity).load(TransferMgr.signUrl(mUser.CoverUrl))
                    .centerCrop()
                    .resize(SystemUtil.getScreenWidth(mActivity)/2,coverImageView.getLayoutParams().height/2)
                    .into(coverImageView);
        } else {
            rlBg.setBackgroundResource(R.color.colorAccent);
        }

        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

            }
        }, 100);
        // "poollive" hides the recommend button whatever the account checks above chose.
        if ("poollive".equals(AppConfiguration.get().APP)) {
            recommondBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Flow: upload the local file under a new key, delete the file the listener reports, send the
     * resulting URL to the server as "coverurl" for the user's ID, and only after the server
     * replies with ret 1 load it into the cover view.
     */
    public void uploadNewCover(final String localpath) {
        final TransferMgr transferMgr = new TransferMgr(mActivity);
        // The key keeps only the last four digits of the current millisecond time, without
        // padding; for example ID 57 at a time ending in ...123456789 gives "cover/c57-6789.jpg",
        // and at a time ending in ...0042 gives "cover/c57-42.jpg".
        final String key = "cover/c"+mUser.ID + "-" + System.currentTimeMillis() % 10000 + ".jpg";

        transferMgr.upload(key, localpath, new TransferUploadListener() {
            @Override
            public void onSuccess(Long id, String path, final String key) {
                // The background switches to the cover colour as soon as the upload succeeds,
                // before the server has recorded the new URL.
                rlBg.setBackgroundResource(R.color.rlbg);
                File tmpFile = new File(path);
                if(tmpFile.exists()) {
                    // The file the upload reports is deleted after a successful upload. The
                    // displayed image below loads from the uploaded cover's URL.
                    tmpFile.delete();
                }
                List<NameValue> params = NameValue.list();
                // The stored cover URL is built from the S3 domain and the upload key. Covers are
                // loaded through TransferMgr.signUrl.
                final String coverUrl = "http://" + TransferConfig.get().getS3Domain()+"/"+key;
                params.add(new NameValue("coverurl", coverUrl));
                // The new URL is saved on the server for the bound user's ID; any reply other than
                // ret 1 leaves the old cover on screen.
                EventProxy.getInstance().eventApi(mUser.ID, params, new EventCallback() {
                    @Override
                    public void callback(Event event) {
                        if(ret == 1) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Unlike bindData, this load uses the full screen width and
                                    // full cover height, and it runs on the UI thread because the
                                    // callback may not.
                                    Picasso.with(mActivity).load(TransferMgr.signUrl(coverUrl))
                                            .resize(SystemUtil.getScreenWidth(mActivity),coverImageView.getLayoutParams().height)
                                            .centerCrop()
                                            .into(coverImageView);
                                }
                            });
                        }
                    }
                });
            }

            @Override
            public void onFailure(Long id) {
            }
        });
    }
}
