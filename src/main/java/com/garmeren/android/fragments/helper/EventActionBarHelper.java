/*
 * Builds the top bar of an event screen: title, tab strip, left and right action buttons, and the
 * menu buttons, driven by the event's transfer info and AppConfiguration. loadView must run first,
 * since it registers on the bus and looks up every view on the UI thread. configTopPanelUI then
 * resolves the left and right actions and passes each to configTopBtn. configTopBtn shows or hides
 * the button at once or after an async group check, and configFinalResult also adjusts the tab
 * margin. Each button's action is stored as its tag, and onClick runs it against mEvent or
 * mSecondEvent. A profile-icon event sets a flag that onResume acts on.
 */
package com.garmeren.android.fragments.helper;

import android.graphics.Bitmap;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

/**
 * Top action bar helper for an event page
 *
 */
public class EventActionBarHelper implements View.OnClickListener {
    /**
     * mContentView   Root layout view
     */
    private View mContentView;
    /**
     * menuBtn    Menu button
     * topTitleView  Channel name
     * topLeftBtn    left Action Button
     * topRightBtn    right Action Button
     * rightMenuBtn  right menu button
     */
    private View menuBtn;
    private TextView topTitleView;
    private TabLayout tabLayout;
    private LinearLayout tabContainer;
    private RoundedImageView topLeftBtn;
    private RoundedImageView topRightBtn;
    private RoundedImageView rightMenuBtn;
    /**
     * The page's own event. It drives the title and left button, and by default also the right
     * button and its clicks.
     */
    private Event mEvent;

    private ImageView profileIconView;
    private ChangeProfileIconEventHandler changeProfileIconEventHandler;
    /**
     * Set by ChangeProfileIconEventHandler and consumed in onResume, so the avatar is reloaded
     * once per change.
     */
    private boolean needRefreshProfileIcon = false;

    private FragmentActivity mActivity;
    /**
     * When non-null, right-button clicks run against this event instead of mEvent. setSecondTop
     * sets it and configRightBtn clears it.
     */
    private Event mSecondEvent;


    public EventActionBarHelper(final FragmentActivity act, final Event event) {
        mActivity = act;
        mEvent = event;
    }

    /**
     * Initialize topView component
     */
    public void loadView(View contentView) {
        mContentView = contentView;
        if (mActivity != null) {
            // runOnUiThread runs the block at once on the UI thread and posts it otherwise. Every
            // view field below stays null until it has run, and later configuration calls depend
            // on them.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    EventBus.getBus().register(EventActionBarHelper.this);

                    tabContainer = (LinearLayout) mContentView.findViewById(R.id.tabs_container);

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
                    // The right menu button and the menu button show only when the event has no
                    // rtHidden info, the configured rtMenu is non-zero and the host is
                    // MainActivity.
                    if (!mEvent.hasTransferInfo("rtHidden") && 0 != AppConfiguration.get().rtMenu && mActivity instanceof MainActivity) {
                        rightMenuBtn.setVisibility(View.VISIBLE);
                        menuBtn.setVisibility(View.VISIBLE);
                    } else {
                        rightMenuBtn.setVisibility(View.GONE);
                        menuBtn.setVisibility(View.GONE);
                    }
                    rightMenuBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the timeline for the configured rtMenu id, not for the page's
                            // event.
                            EventTimelineActivity.goActivity(mActivity, Long.valueOf(AppConfiguration.get().rtMenu));
                        }
                    });
                    // Both top buttons share onClick, which reads the action from the button's
                    // tag.
                    topRightBtn.setOnClickListener(EventActionBarHelper.this);
                    topLeftBtn = (RoundedImageView) mContentView.findViewById(R.id.top_left_btn);
                    topLeftBtn.setOnClickListener(EventActionBarHelper.this);
                    tabLayout = (TabLayout) mContentView.findViewById(R.id.tabs);
                }
            });
        }
    }

    public void setTitle(String title) {
        // Needs loadView to have run, since topTitleView is looked up there.
        topTitleView.setText(title);
    }

    public void setBackgroundColor(final int color) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                /**
                 * tabContainer.getParent() -> top bar layout
                 */
                ((View) tabContainer.getParent()).setBackgroundColor(color);
            }
        });
    }

    /**
     * Use the second event for the right button if it has rtAct
     *
     * @param secondEvent
     */
    public void setSecondTop(Event secondEvent) {
        // Without rtAct on the second event, the right button falls back to the page's own event.
        // configRightBtn then drops any earlier mSecondEvent if the button shows at once.
        if (secondEvent.hasTransferInfo("rtAct")) {
            mSecondEvent = secondEvent;
            configRightBtn(secondEvent);
        } else {
            configRightBtn(mEvent);
        }
    }

    /**
     * configuration top Panel
     *
     * @param hasTab
     */
    public void configTopPanelUI(boolean hasTab) {
        // tabLayout is null until loadView finds it; in that case tab visibility is left
        // unchanged.
        if (tabLayout != null) {
            if (hasTab) {
                tabLayout.setVisibility(View.VISIBLE);
            } else {
                tabLayout.setVisibility(View.GONE);
            }
        }


        // The title is hidden for the poollive home event.
        boolean poolliveHome = "poollive".equals(AppConfiguration.get().APP) && AppConfiguration.get().homeId.longValue() == mEvent.getId().longValue();
        if (!TextUtils.isEmpty(mEvent.DeviceName) && !poolliveHome) {
            topTitleView.setText(mEvent.DeviceName);
        }
        // The title shows only when there are no tabs and this is not the poollive home; otherwise
        // the tab strip takes its place.
        topTitleView.setVisibility(hasTab || poolliveHome ? View.GONE : View.VISIBLE);
        // Left is configured before right. configFinalResult adjusts the tab margin only once both
        // buttons have passed through it.
        configLeftBtn(mEvent);
        configRightBtn(mEvent);
    }

    /**
     * Configuration left button
     * @param event
     */
    private void configLeftBtn(Event event) {
        // Starts from the event's own ltAct and ltIcon, and the rules below may overwrite them.
        String ltAct = event.getTransferInfo("ltAct");
        String ltIcon = event.getTransferInfo("ltIcon");
        String rtID = event.getTransferInfo("rtID");

        if (mActivity != null) {
            // Outside MainActivity the left button is always a back button, and the menu button is
            // shown.
            if (!(mActivity instanceof MainActivity)) {
                menuBtn.setVisibility(View.VISIBLE);
                ltAct = "func://back";
                ltIcon = "icon_back";
            } else if (!TextUtils.isEmpty(rtID)) {
                // With rtID present, only a navLogo icon becomes the logo action; any other value
                // keeps the event's own ltAct and ltIcon.
                if (("navLogo").equals(ltIcon)) {
                    ltAct = "logo://";
                    ltIcon = "icon_logo";
                }
            } else if (AppConfiguration.get().ltMenu > 0) {
                ltAct = "menu://drawer";
                ltIcon = "icon_menu";
            }
        }
        if (0 != AppConfiguration.get().ltMenu && mActivity instanceof MainActivity) {
            ltAct = "menu://drawer";
            ltIcon = "icon_menu";
        }
        configTopBtn(event, ltAct, ltIcon, topLeftBtn);
    }

    /**
     * Configuration right button
     *
     * @param event
     */
    public void configRightBtn(Event event) {
        // Each rule below can overwrite the previous result, so the last matching rule wins and
        // myTeams has the final say.
        String rtAct = event.getTransferInfo("rtAct");
        String rtIcon = event.getTransferInfo("rtIcon");
        String rtID = event.getTransferInfo("rtID");

        // rtAction is the fallback key when rtAct is empty.
        if (TextUtils.isEmpty(rtAct)) {
            rtAct = event.getTransferInfo("rtAction");
        }
        // The rtapi rule applies only before the configured EXPIRED_TIME and only when no action
        // was found.
        if (System.currentTimeMillis() < AppConfiguration.get().EXPIRED_TIME) {
            if (TextUtils.isEmpty(rtAct) && event.hasTransferInfo("rtapi")) {
                String rtapi = event.getTransferInfo("rtapi");
                rtAct = "api://" + rtapi;
                rtIcon = "icon_add";
            }
        }

        // Place events get a camera post action for their own ID, replacing any earlier action.
        if (event.isPlace()) {
            rtAct = "post://" + event.ID;
            rtIcon = "icon_camera";
        }
        if (!TextUtils.isEmpty(rtAct) && rtAct.startsWith("menu://")) {
            rtAct = "right" + rtAct;
        }
        if (mActivity != null) {
            // A Voice icon only switches the icon and keeps the action. Otherwise a present rtID
            // turns the button into a search redirect.
            if (("Voice").equals(rtIcon)) {
                rtIcon = "icon_voice";
            } else {
                if (!TextUtils.isEmpty(rtID)) {
                    rtAct = "redirect://" + rtID;
                    rtIcon = "icon_search";
                }
            }
        }
        if (event.hasTransferInfo("myTeams")) {
            rtAct = "addTeam://";
            rtIcon = "icon_add";
        }
        // mSecondEvent is cleared only when the button was configured right away for another event.
        if (configTopBtn(event, rtAct, rtIcon, topRightBtn) && event != mSecondEvent) {
            // From here on, right-button clicks go back to mEvent.
            mSecondEvent = null;
        }
    }

    /**
     * @param event  entry
     * @param action action command of the button
     * @param icon   icon name or url of the button
     * @param button left or right action button
     * @return whether the button was shown right away
     */
    private boolean configTopBtn(final Event event, final String action, final String icon, final RoundedImageView button) {
        // Returns true when the button is shown right away. It returns false both when the button
        // is hidden and when its visibility waits on the group check.
        boolean result = false;
        if (!TextUtils.isEmpty(action)) {
            // A post action without an icon gets a camera icon for places and an add icon
            // otherwise.
            if ((action.startsWith("post://") && TextUtils.isEmpty(icon))) {
                final String resultIcon;
                if (event.isPlace()) {
                    resultIcon = "icon_camera";
                } else {
                    resultIcon = "icon_add";
                }
                String iGroup = event.getTransferInfo("iGroup");
                // A numeric iGroup makes visibility wait on ActivityHelper.isInGroup. A callback
                // ret of 1 shows the button, anything else hides it, and the result is applied on
                // the UI thread.
                if (!TextUtils.isEmpty(iGroup) && Util.isLong(iGroup)) {
                    Long groupId = Long.parseLong(iGroup);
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
                    result = false;
                } else {
                    // Without a numeric iGroup the post button is shown at once.
                    configFinalResult(true, action, resultIcon, button);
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
                if (action.contains("menu://")) {
                    configFinalResult(true, action, "icon_menu", button);
                } else {
                    configFinalResult(true, action, icon, button);
                }
                result = true;
            }
        } else {
            // An empty action hides the button but still marks it selected for the margin step.
            configFinalResult(false, action, icon, button);
        }
        return result;
    }


    /**
     * Configuration final result
     * isShow whether display button
     */
    private synchronized void configFinalResult(boolean isShow, String action, String icon, RoundedImageView button) {
        // Selected marks a button as configured, whether it is shown or not; the margin step waits
        // until both buttons are marked.
        button.setSelected(true);
        if (isShow) {
            setTopBtnStyle(action, icon, button);
            button.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.GONE);
        }

        if (topLeftBtn.isSelected() && topRightBtn.isSelected()) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tabContainer.getLayoutParams();
            if (menuBtn.getVisibility() == View.VISIBLE && topRightBtn.getVisibility() == View.VISIBLE) {
                // Reserves one button height, or two when both the menu button and the right
                // button are visible; a 48px-high button gives 96 or 48.
                layoutParams.rightMargin = 2 * topRightBtn.getLayoutParams().height;
            } else {
                layoutParams.rightMargin = topRightBtn.getLayoutParams().height;
            }
        }
    }

    /**
     * Setup button style
     *
     * @param act       value is	string
     * @param icon      value is	string
     * @param imageView component imageView
     */
    private void setTopBtnStyle(String act, String icon, RoundedImageView imageView) {
        // The tag holds the action that onClick later executes.
        imageView.setTag(act);
        if (act.startsWith("me://")) {
            imageView.setOval(true);
            imageView.setBorderWidth((float) Util.dip2px(mActivity, 3));
            int padding = Util.dip2px(mActivity, 8);
            imageView.setPadding(padding, padding, padding, padding);
            User host = UserProxy.getInstance().getHostUser();
            FaceLoader.load(mActivity, Math.abs(host.ID), Util.getShortName(host.FirstName, host.LastName),
                    Util.getBackgroundColor(host.ID), imageView.getLayoutParams().width, imageView);
            profileIconView = imageView;
            // The previous handler is unregistered before a new one is registered, so repeated
            // configuration keeps a single subscriber.
            if (changeProfileIconEventHandler != null) {
                EventBus.getBus().unregister(changeProfileIconEventHandler);
            }
            changeProfileIconEventHandler = new ChangeProfileIconEventHandler();
            changeProfileIconEventHandler.imageView = imageView;
            EventBus.getBus().register(changeProfileIconEventHandler);
        } else if (act.startsWith("logo://")) {
            int margin = Util.dip2px(mActivity, 10);
            int margin1 = Util.dip2px(mActivity, 5);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(margin1, margin, margin, margin);
            imageView.setLayoutParams(params);
            imageView.setPadding(0, 0, 0, 0);
            imageView.setOval(false);
            getTopButtonRes(icon, imageView, act);
        } else {
            int padding = Util.dip2px(mActivity, 12);
            imageView.setPadding(padding, padding, padding, padding);
            imageView.setBorderWidth(0f);
            imageView.setOval(false);
            // An empty act means the logo exception in tinting never applies here.
            getTopButtonRes(icon, imageView, "");
        }
    }

    /**
     * setting top button resource image
     */
    private void getTopButtonRes(String icon, RoundedImageView imageView, String act) {
        if (!TextUtils.isEmpty(icon)) {
            if (!icon.endsWith(".png")) {
                icon += ".png";
            }
            if (icon.startsWith("http://")) {
                Picasso.with(mActivity).load(icon).into(imageView);
            } else {
                Bitmap iconBmp = ImageUtil.loadAssetsImage(mActivity, icon);
                // A missing asset leaves the current image in place but still applies the tint
                // below.
                if (iconBmp != null) {
                    imageView.setImageBitmap(iconBmp);
                }
                // In the poollive app every icon except the logo is tinted green and the logo
                // keeps its colours. Every other app tints with barFore.
                if ("poollive".equals(AppConfiguration.get().APP) && !act.startsWith("logo://")) {
                    imageView.setColorFilter(mActivity.getResources().getColor(R.color.poollive_green));
                } else {
                    if (!"poollive".equals(AppConfiguration.get().APP)) {
                        imageView.setColorFilter(mActivity.getResources().getColor(R.color.barFore));
                    }
                }
            }
        } else {
            // No icon falls back to the phone image under the same tinting rules.
            imageView.setImageResource(R.mipmap.phone);
            if ("poollive".equals(AppConfiguration.get().APP) && !act.startsWith("logo://")) {
                imageView.setColorFilter(mActivity.getResources().getColor(R.color.poollive_green));
            } else {
                if (!"poollive".equals(AppConfiguration.get().APP)) {
                    imageView.setColorFilter(mActivity.getResources().getColor(R.color.barFore));
                }
            }

        }
    }


    /**
     * Return top actionBar Size  height
     */
    public int getActionBarSize() {
        // Taken from the right button's layout height, so loadView must have run.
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
        // The Otto bus throws IllegalArgumentException when unregistering an object it does not
        // hold; it is caught and printed so teardown carries on.
        try {
            EventBus.getBus().unregister(this);
            if (changeProfileIconEventHandler != null) {
                EventBus.getBus().unregister(changeProfileIconEventHandler);
                changeProfileIconEventHandler = null;
            }
        } catch (IllegalArgumentException ie) {
            ie.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // A null tag means the button was never given an action, so the click is ignored.
        if (v.getTag() != null) {
            String action = v.getTag().toString();
            Event event;
            // Only the right button can run against mSecondEvent; the left button always uses the
            // page's own event.
            if (v.getId() == R.id.top_right_btn) {
                //add rtAct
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
     * Only sets the refresh flag, so the avatar is reloaded later in onResume rather than while
     * the bus delivers the event.
     */
    public class ChangeProfileIconEventHandler {
        public ImageView imageView;

        @Subscribe
        public void whenProfileIconChanged(ChangedHeadIconEvent ev) {
            needRefreshProfileIcon = true;
        }
    }
}
