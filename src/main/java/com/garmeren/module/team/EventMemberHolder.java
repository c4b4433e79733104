/*
 * Binds an Event that describes a member profile into a list row: an avatar from the account id
 * and initials, the account name, and the other row views hidden. A tap opens the profile for
 * profile.AccountID. When the channel's AccountID equals the signed-in account, a long press
 * confirms removal through shareToFriend and posts KickOutMemberEvent on the UI thread when ret is
 * 1. setSelectMode swaps the tap for the caller's listener and adds a hidden checkbox that
 * switchSelected toggles.
 */
package com.garmeren.module.team;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;

public class EventMemberHolder extends BaseViewHolder<Event>{
    private RelativeLayout itemContainer;
    private ImageView iconView;
    public TextView nameView;
    private TextView messageView;
    private TextView timeView;
    private ImageView alertView;

    public View checkbox;
    /**
     * Set by bindData; both press handlers read it, so they act on the currently bound item and
     * need a bind before any press.
     */
    public Event profile;

    public EventMemberHolder(View itemView) {
        super(itemView);

        itemContainer = itemView.findViewById(R.id.item_container);
        iconView = itemView.findViewById(R.id.icon_view);
        nameView = itemView.findViewById(R.id.name_view);
        messageView = itemView.findViewById(R.id.message_view);
        timeView = itemView.findViewById(R.id.time_view);
        alertView = itemView.findViewById(R.id.alert_view);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There is no id check here; any bound AccountID is opened.
                ActivityHelper.goProfile(mActivity, profile.AccountID);
            }
        });

        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Removal is offered only to the account matching channel.AccountID; otherwise
                // false leaves the press unconsumed.
                if(channel.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()){
                    new AlertDialog.Builder(mActivity)
                            .setTitle("Warning")
                            .setMessage("Do you want to Remove "+profile.getAccountName()+"?")
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The channel id is sent negated (channel 15 goes as -15),
                                    // with 0 as the third argument.
                                    EventProxy.getInstance().shareToFriend(profile.ID, -channel.ID, 0, new BaseCallback(){
                                        @Override
                                        public void callback(){
                                            // The result check and bus post are moved to the UI
                                            // thread, so subscribers of KickOutMemberEvent run
                                            // there.
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if(ret == 1){
                                                        EventBus.getBus().post(new KickOutMemberEvent());
                                                    }
                                                }
                                            });
                                        }
                                    });
                                }
                            })
                            .setNegativeButton(R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                        }
                                    }).show();

                    // Consuming the long press stops the tap from also firing.
                    return true;
                }

                return false;
            }
        });
    }

    @Override
    public void setTileWidth(int tileWidth){
    }

    @Override
    public void bindData(Event profile) {
        this.profile = profile;
        // Initials come from the first and last name and the colour from AccountID; the pixel size
        // is the icon's layout width.
        FaceLoader.load(mActivity, profile.AccountID, Util.getShortName(profile.FirstName, profile.LastName), Util.getBackgroundColor(profile.AccountID), iconView.getLayoutParams().width, iconView);
        nameView.setText(profile.getAccountName());
        // Profiles with m_ConfirmFlag 0 use foreLight and all others use fore, reset on every bind
        // so recycled rows keep no old colour.
        nameView.setTextColor(profile.m_ConfirmFlag == 0 ? mActivity.getResources().getColor(R.color.foreLight) : mActivity.getResources().getColor(R.color.fore));
        // Only the icon and name are used in this row.
        messageView.setVisibility(View.GONE);
        timeView.setVisibility(View.GONE);
        alertView.setVisibility(View.GONE);
    }

    /**
     * Each call adds another checkbox to itemContainer and keeps the newest in the field; the
     * given listener replaces the profile tap.
     */
    public void setSelectMode(View.OnClickListener clickListener){
        itemView.setOnClickListener(clickListener);

        // A 24dp square with 6dp padding, centred vertically and 20dp from the right edge,
        // converted to pixels.
        int padding = Util.dip2px(mActivity, 6);
        int size = Util.dip2px(mActivity, 24);
        ImageView checkbox = new ImageView(mActivity);
        checkbox.setImageResource(R.mipmap.check_mark);
        checkbox.setBackgroundResource(R.drawable.rounder_accent_solid_4);
        checkbox.setPadding(padding, padding, padding, padding);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        lp.rightMargin = Util.dip2px(mActivity, 20);
        itemContainer.addView(checkbox, lp);
        this.checkbox = checkbox;
        // Hidden means unselected; visibility is the only selection state.
        this.checkbox.setVisibility(View.GONE);
    }

    /**
     * Returns true when the checkbox has just been shown and false when it has just been hidden;
     * it needs setSelectMode to have run first.
     */
    public boolean switchSelected(){
        if(checkbox.getVisibility() == View.VISIBLE){
            checkbox.setVisibility(View.GONE);
        }
        else{
            checkbox.setVisibility(View.VISIBLE);
            return true;
        }

        return false;
    }
}
