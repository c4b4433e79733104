/*
 * Builds the welcome screen's sign-in area inside a given content view and turns each choice into
 * a LoginSwitchEvent posted on the app EventBus. The constructor only stores the activity and
 * view, and initView does all lookups and wiring, appending icons to the button bar each time it
 * runs. AppConfiguration decides which layout shows and which login methods appear. The configured
 * welbuttons list is cleaned and filtered, then split between up to four icons and an overflow
 * dialog reached through a final dots icon. Terms and privacy buttons open the configured pages in
 * BrowserActivity.
 */
package com.garmeren.android.fragments.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.BrowserActivity;
import com.garmeren.android.events.LoginSwitchEvent;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.utils.ResConstant;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.OptionListDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class WelcomeHelper {
    public FragmentActivity mActivity;
    private View mContentView;
    private View normalLayout;
    private View anonymousLayout;
    private View anonymousSignInBtn;
    private View anonymousSignUpBtn;
    private LinearLayout buttonBar;


    public WelcomeHelper(FragmentActivity act, View view) {
        mActivity = act;
        mContentView = view;
    }

    public void initView() {
        normalLayout = mContentView.findViewById(R.id.normal_layout);
        // Home style 101 clears the normal layout's background, so whatever sits behind the
        // content view shows through.
        if(AppConfiguration.get().homeStyle == 101){
            normalLayout.setBackgroundResource(android.R.color.transparent);
        }
        anonymousLayout = mContentView.findViewById(R.id.anonymous_layout);
        anonymousSignInBtn = mContentView.findViewById(R.id.anonymous_sign_in_btn);
        anonymousSignUpBtn = mContentView.findViewById(R.id.anonymous_sign_up_btn);
        buttonBar = (LinearLayout)mContentView.findViewById(R.id.buttonBar);

        // A non-empty zorroDomain shows the anonymous layout and hides the normal one; otherwise
        // the reverse. The anonymous buttons post login event 1 for sign-in and 20 for sign-up.
        if (!TextUtils.isEmpty(AppConfiguration.get().zorroDomain)) {
            anonymousLayout.setVisibility(View.VISIBLE);
            normalLayout.setVisibility(View.GONE);
        } else {
            anonymousLayout.setVisibility(View.GONE);
            normalLayout.setVisibility(View.VISIBLE);
        }
        anonymousSignInBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getBus().post(new LoginSwitchEvent(1));
            }
        });
        anonymousSignUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getBus().post(new LoginSwitchEvent(20));
            }
        });
        mContentView.findViewById(R.id.terms_service_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BrowserActivity.goActivity(mActivity, mActivity.getResources().getString(R.string.terms_service), AppConfiguration.get().terms);
            }
        });
        mContentView.findViewById(R.id.privacy_policy_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BrowserActivity.goActivity(mActivity, mActivity.getResources().getString(R.string.privacy_policy), AppConfiguration.get().privacy);
            }
        });
        // The _btn1 copies open the same two pages as the buttons above.
        mContentView.findViewById(R.id.terms_service_btn1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BrowserActivity.goActivity(mActivity, mActivity.getResources().getString(R.string.terms_service), AppConfiguration.get().terms);
            }
        });
        mContentView.findViewById(R.id.privacy_policy_btn1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BrowserActivity.goActivity(mActivity, mActivity.getResources().getString(R.string.privacy_policy), AppConfiguration.get().privacy);
            }
        });

        String tempWelcome;
        // Dropping "1" entries keeps ID login out of the icon row, since the overflow menu always adds ID
        // as its last option. Only whole "1" entries are removed, so "11,2" and "21,3" stay as they
        // are.
        if (  AppConfiguration.get().welbuttons.contains("1")){
            tempWelcome = AppConfiguration.get().welbuttons.replaceAll("(?<![^,])1(,|$)","");
        }else {
            tempWelcome = AppConfiguration.get().welbuttons;
        }
        // split drops trailing empty strings, but an empty welbuttons, or one left empty by the
        // regex such as "1", still yields one empty entry, which later steps skip with isEmpty.
        String[] buttonArrays = tempWelcome.split(",");

        // Copied into an ArrayList so entries can be removed. It is final because the overflow
        // listener reads it at click time.
        final List<String> buttonIndexes = new ArrayList<String>();
        buttonIndexes.addAll(Arrays.asList(buttonArrays));

        // Only release builds flagged as in China lose methods 2, 3, 6 and 7; debuggable builds
        // keep every entry. A non-numeric entry makes parseInt throw NumberFormatException here
        // and in the loops below.
        if (!SystemUtil.isDebuggable(mActivity)) {
            Iterator<String> it = buttonIndexes.iterator();
            while (it.hasNext()) {
                String button = it.next();
                if (!TextUtils.isEmpty(button)) {
                    int num = Integer.parseInt(button);
                    if(TransferConfig.get().isInChina){
                        if(num==2||num==3||num==6||num==7){
                            it.remove();
                        }
                    }
                }
            }
        }

        // The first four list positions become icons; an empty entry still uses up a position
        // without adding an icon. Each number indexes WELCOME_ICONS and WELCOME_COLORS, so it must
        // lie within those arrays. Example: welbuttons "1,2,4,5,8,9" outside China becomes
        // [2,4,5,8,9], giving icons 2, 4, 5 and 8 while 9 goes to the overflow dialog.
        for (int j = 0; j < buttonIndexes.size() && j<4; j++) {
            String index = buttonIndexes.get(j);
            if (!TextUtils.isEmpty(index)) {
            // Copied into a final local so each icon's listener posts its own method number.
            final int i = Integer.parseInt(index);
                ImageView iconView = new ImageView(mActivity);
                Bitmap bitmap = Util.drawOverIcon(BitmapFactory.decodeResource(mActivity.getResources(), ResConstant.WELCOME_ICONS[i]), mActivity.getResources().getColor(ResConstant.WELCOME_COLORS[i]));
                iconView.setImageBitmap(bitmap);
                // Every icon is 40dp high with weight 1, so the icons and the dots icon share the
                // bar width equally.
                LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.dip2px(mActivity, 40));
                layout.weight = 1;
                buttonBar.addView(iconView, layout);
                iconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EventBus.getBus().post(new LoginSwitchEvent(i));
                    }
                });
            }
        }

        // The dots icon is always added last, even when no entries remain for the overflow and its
        // dialog holds only ID.
        ImageView iconView = new ImageView(mActivity);
        Bitmap bitmap = Util.drawOverIcon(BitmapFactory.decodeResource(mActivity.getResources(), R.mipmap.dots_white), mActivity.getResources().getColor(R.color.live_red));
        iconView.setImageBitmap(bitmap);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.dip2px(mActivity, 40));
        layout.weight = 1;

        buttonBar.addView(iconView, layout);
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<NameValue> params = NameValue.list();

                // Entries from the fifth position on become "login with" options whose id is the
                // method number; empty entries are skipped.
                if (buttonIndexes.size() > 4) {
                    for (int i=4;i<buttonIndexes.size();i++) {
                        String index = buttonIndexes.get(i);
                        if (!TextUtils.isEmpty(index)) {
                            int idx = Integer.parseInt(index);
                            String text = mActivity.getResources().getString(ResConstant.WELCOME_TEXTS[idx]);
                            text = mActivity.getResources().getString(R.string.login_with, text);
                            params.add(new NameValue(text, idx));
                        }
                    }
                }

                // ID login is always the last option, with id 1, matching the entries stripped
                // from welbuttons above.
                String text = mActivity.getResources().getString(R.string.login_with, "ID");
                params.add(new NameValue(text, 1));
                OptionListDialog.show(mActivity, params, new OptionListDialog.OnOptionActionListener() {
                    @Override
                    public void onOptionSelected(int id) {
                        EventBus.getBus().post(new LoginSwitchEvent(id));
                    }
                });
            }
        });
    }
}
