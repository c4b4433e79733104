package com.garmeren.module.cupid.helper;

import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.EventTimelineActivity;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.events.ChangedHeadIconEvent;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.EventMenuPopup;
import com.flyco.tablayout.SegmentTabLayout;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

public class TopActionBarHelper implements View.OnClickListener {

    private View mContentView;
    private View menuBtn;
    private RoundedImageView topRightBtn, topLeftBtn, rightMenuBtn;
    private FragmentActivity mActivity;
    private TextView topTitleView;
    /**
     * Event used for right-button clicks when set; configRightBtn clears it again when the right
     * button is shown synchronously.
     */
    private Event mSecondEvent;
    private ImageView profileIconView;
    private ChangeProfileIconEventHandler changeProfileIconEventHandler;
    /**
     * Set by ChangeProfileIconEventHandler; onResume reloads the avatar and clears it, so icon
     * changes are applied only on resume.
     */
    private boolean needRefreshProfileIcon = false;
    private Event mEvent;

    public TopActionBarHelper(FragmentActivity act, Event event) {
        mActivity = act;
        mEvent = event;
    }

    /**
     * Must run before configTopPanelUI or setSecondTop, which use the views found here.
     * runOnUiThread executes immediately when already on the UI thread, as in MainCupidFragment,
     * so the views are bound on return. Nothing is bound if mActivity is null.
     */
    public void loadView(View contentView) {
        mContentView = contentView;
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    EventBus.getBus().register(TopActionBarHelper.this);

                    menuBtn = mContentView.findViewById(R.id.menu_btn);
                    menuBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new EventMenuPopup(mActivity, mEvent).popupMenu();
                        }
                    });

                    topTitleView = (TextView) mContentView.findViewById(R.id.top_title);

                    topRightBtn = (RoundedImageView) mContentView.findViewById(R.id.top_right_btn);
                    rightMenuBtn = (RoundedImageView) mContentView.findViewById(R.id.right_menu_btn);
                    // Both menu buttons are hidden when the event has rtHidden, when the
                    // configured rtMenu is 0, or when the host is not MainActivity; configLeftBtn
                    // later shows menuBtn again outside MainActivity.
                    if (mEvent.hasTransferInfo("rtHidden")
                            || AppConfiguration.get().rtMenu == 0
                            || !(mActivity instanceof MainActivity)) {
                        rightMenuBtn.setVisibility(View.GONE);
                        menuBtn.setVisibility(View.GONE);
                    } else {
                        rightMenuBtn.setVisibility(View.VISIBLE);
                        menuBtn.setVisibility(View.VISIBLE);
                    }
                    rightMenuBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the timeline of the configured rtMenu id, not of this helper's
                            // event.
                            EventTimelineActivity.goActivity(mActivity, Long.valueOf(AppConfiguration.get().rtMenu));
                        }
                    });
                    topRightBtn.setOnClickListener(TopActionBarHelper.this);

                    topLeftBtn = (RoundedImageView) mContentView.findViewById(R.id.top_left_btn);
                    topLeftBtn.setOnClickListener(TopActionBarHelper.this);

                    SegmentTabLayout tabLayout = (SegmentTabLayout) mContentView.findViewById(R.id.tabs);
                }
            });
        }
    }

    public void setTitle(String title) {
        topTitleView.setText(title);
    }

    /**
     * With rtAct, the given event both configures the right button and becomes its click target;
     * otherwise the right button is recomputed from mEvent.
     */
    public void setSecondTop(Event secondEvent) {
        if (secondEvent.hasTransferInfo("rtAct")) {
            mSecondEvent = secondEvent;
            configRightBtn(mSecondEvent);
        } else {
            configRightBtn(mEvent);
        }
    }

    /**
     * hasTab true hides the title view.
     */
    public void configTopPanelUI(boolean hasTab) {
        topTitleView.setVisibility(hasTab ? View.GONE : View.VISIBLE);

        configLeftBtn(mEvent);

        configRightBtn(mEvent);
    }

    private void configLeftBtn(Event event) {
        String ltAct = event.getTransferInfo("ltAct");
        String ltIcon = event.getTransferInfo("ltIcon");
        String rtID = event.getTransferInfo("rtID");
        if (mActivity != null) {
            if (!(mActivity instanceof MainActivity)) {
                menuBtn.setVisibility(View.VISIBLE);
                ltAct = "func://back";
                ltIcon = "icon_back";
            } else {
                if (!TextUtils.isEmpty(rtID)) {
                    if ("navLogo".equals(ltIcon)) {
                        ltAct = "logo://";
                        ltIcon = "icon_logo";
                    }
                } else {
                    if (AppConfiguration.get().ltMenu > 0) {
                        ltAct = "menu://drawer";
                        ltIcon = "icon_menu";
                    }
                }
            }
        }
        // Runs after the branches above, so a non-zero ltMenu also overrides the logo case, and a
        // negative ltMenu yields the drawer here even though the branch above needs a positive
        // value.
        if (AppConfiguration.get().ltMenu != 0 && mActivity instanceof MainActivity) {
            ltAct = "menu://drawer";
            ltIcon = "icon_menu";
        }
        configTopBtn(event, ltAct, ltIcon, topLeftBtn);
    }

    private void configRightBtn(Event event) {
        String rtAct = event.getTransferInfo("rtAct");
        String rtIcon = event.getTransferInfo("rtIcon");
        String rtID = event.getTransferInfo("rtID");
        if(TextUtils.isEmpty(rtAct)) {
            rtAct = event.getTransferInfo("rtAction");
        }
        if (System.currentTimeMillis() < AppConfiguration.get().EXPIRED_TIME && TextUtils.isEmpty(rtAct)
                && event.hasTransferInfo("rtapi")) {
            String rtapi = event.getTransferInfo("rtapi");
            rtAct = "api://" + rtapi;
            rtIcon = "icon_add";
        }
        if(event.isPlace()) {
            rtAct = "post://" + event.ID;
            rtIcon = "icon_camera";
        }

        if (!TextUtils.isEmpty(rtAct) && rtAct.startsWith("menu://")) {
            rtAct = "right" + rtAct;
        }

        if(null != mActivity) {
            if ("Voice".equals(rtIcon)) {
                rtIcon = "icon_voice";
            } else if (!TextUtils.isEmpty(rtID)) {
                rtAct = "redirect://" + rtID;
                rtIcon = "icon_search";
            }
        }

        if(event.hasTransferInfo("myTeams")) {
            rtAct = "addTeam://";
            rtIcon = "icon_add";
        }
        // A true return means the button was shown synchronously, and clicks then go to mEvent;
        // mSecondEvent stays set only on the asynchronous group check or when the button is
        // hidden.
        if (configTopBtn(event, rtAct, rtIcon, topRightBtn)) {
            mSecondEvent = null;
        }
    }

    private boolean configTopBtn(Event event, final String action, String icon, final RoundedImageView button) {
        boolean result = false;
        if (!TextUtils.isEmpty(action)) {
            if (action.startsWith("post://") && TextUtils.isEmpty(icon)) {
                if(event.isPlace()) {
                    icon = "icon_camera";
                } else {
                    icon = "icon_add";
                }
                String iGroup = event.getTransferInfo("iGroup");
                // A numeric iGroup makes visibility depend on membership: the callback shows the
                // button only when ret is 1 and hides it otherwise.
                if (!TextUtils.isEmpty(iGroup) && Util.isLong(iGroup)) {
                    Long groupId = Long.parseLong(iGroup);
                    final String resultIcon = icon;
                    ActivityHelper.isInGroup(mActivity, groupId, new BaseCallback() {
                        @Override
                        public void callback() {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (ret == 1) {
                                        configFinalResult(true, action, resultIcon, button);
                                    } else {
                                        configFinalResult(false, action, resultIcon, button);
                                    }
                                }
                            });
                        }
                    });
                } else {
                    configFinalResult(true, action, icon, button);
                    result = true;
                }
            } else if (action.startsWith("addMember://")) {
                if (event.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()) {
                    configFinalResult(true, action, icon, button);
                } else {
                    configFinalResult(true, "removeMember://", "icon_out", button);
                }
                result = true;
            } else {
                configFinalResult(true, action, action.contains("menu://") ? "icon_menu" : icon, button);
                result = true;
            }
        } else {
            configFinalResult(false, action, icon, button);
        }

        return result;
    }

    /**
     * The single place where visibility is set; only shown buttons get a new style and tag.
     */
    private synchronized void configFinalResult(boolean isShow, final String action, final String icon,
                                                RoundedImageView button) {
        button.setSelected(true);

        if (isShow) {
            setTopBtnStyle(action, icon, button);
            button.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.GONE);
        }
    }

    private void setTopBtnStyle(final String act, final String icon, final RoundedImageView imageView) {
        // onClick reads this tag as the action to run.
        imageView.setTag(act);
        if (act.startsWith("me://")) {
            imageView.setOval(true);
            imageView.setBorderWidth((float) Util.dip2px(mActivity, 3f));
            int padding = Util.dip2px(mActivity, 8f);
            imageView.setPadding(padding, padding, padding, padding);
            User host = UserProxy.getInstance().getHostUser();
            // The loader gets the absolute value of the host's ID, while the background color is
            // derived from the signed ID.
            FaceLoader.load(mActivity, Math.abs(host.ID), Util.getShortName(host.FirstName, host.LastName),
                    Util.getBackgroundColor(host.ID), imageView.getLayoutParams().width, imageView);

            profileIconView = imageView;
            // At most one handler is kept: the previous one is unregistered before a new one is
            // registered.
            if (changeProfileIconEventHandler != null) {
                EventBus.getBus().unregister(changeProfileIconEventHandler);
            }
            changeProfileIconEventHandler = new ChangeProfileIconEventHandler();
            changeProfileIconEventHandler.imageView = imageView;
            EventBus.getBus().register(changeProfileIconEventHandler);
        } else if (act.startsWith("logo://")) {
            // Logo buttons use wrap-content size with a 5dp left margin, 10dp on the other sides
            // and no padding.
            int margin = Util.dip2px(mActivity, 10f);
            int marginLeft = Util.dip2px(mActivity, 5);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(marginLeft, margin, margin, margin);
            imageView.setLayoutParams(params);
            imageView.setPadding(0, 0, 0, 0);
            imageView.setOval(false);
            getTopButtonRes(icon, imageView, act);
        } else {
            int padding = Util.dip2px(mActivity, 12f);
            imageView.setPadding(padding, padding, padding, padding);
            imageView.setBorderWidth(0f);
            imageView.setOval(false);
            getTopButtonRes(icon, imageView, "");
        }
    }

    private void getTopButtonRes(String icon, RoundedImageView imageView, String act) {
        if (!TextUtils.isEmpty(icon)) {
            if (!icon.endsWith(".png")) {
                icon = icon + ".png";
            }
            if (icon.startsWith("http://")) {
                Picasso.with(mActivity).load(icon).into(imageView);
            } else {
                Bitmap iconBmp = ImageUtil.loadAssetsImage(mActivity, icon);
                // If the asset cannot be loaded, the previous image stays, but the tint is still
                // applied.
                if (iconBmp != null) {
                    imageView.setImageBitmap(iconBmp);
                }
                imageView.setColorFilter(mActivity.getResources().getColor(R.color.barFore));
            }
        } else {
            imageView.setImageResource(R.mipmap.phone);
            imageView.setColorFilter(mActivity.getResources().getColor(R.color.barFore));
        }
    }

    public int getActionBarSize() {
        // Uses the right button's layout height as the bar size.
        return topRightBtn.getLayoutParams().height;
    }

    public void onResume() {
        if (needRefreshProfileIcon && profileIconView != null) {
            User host = UserProxy.getInstance().getHostUser();
            FaceLoader.load(mActivity, Math.abs(host.ID), Util.getShortName(host.FirstName, host.LastName),
                    Util.getBackgroundColor(host.ID), profileIconView.getLayoutParams().width, profileIconView);
            needRefreshProfileIcon = false;
        }
    }

    public void onDestroy() {
        // Any IllegalArgumentException from unregistering is caught and printed rather than
        // propagated.
        try {
            EventBus.getBus().unregister(this);
            if (changeProfileIconEventHandler != null) {
                EventBus.getBus().unregister(changeProfileIconEventHandler);
                // Cleared so a later onDestroy does not unregister it again.
                changeProfileIconEventHandler = null;
            }
        } catch (IllegalArgumentException ie) {
            ie.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Views without a tag were never styled as shown buttons and do nothing.
        if (v.getTag() != null) {
            String action = v.getTag().toString();
            Event event;
            // Only the right button may act on mSecondEvent; every other tagged view acts on
            // mEvent.
            if (v.getId() == R.id.top_right_btn) {
                if (mSecondEvent != null) {
                    event = mSecondEvent;
                } else {
                    event = mEvent;
                }
            } else {
                event = mEvent;
            }
            ActivityHelper.executeActionCommand(mActivity, event, action);
        }
    }

    /**
     * An inner class, so its subscriber can set the outer helper's flag; it only marks the avatar
     * stale and leaves the reload to onResume.
     */
    private class ChangeProfileIconEventHandler {
        public ImageView imageView;

        @Subscribe
        public void whenProfileIconChanged(ChangedHeadIconEvent ev) {
            needRefreshProfileIcon = true;
        }
    }
}
