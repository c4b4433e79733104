/*
 * Binds a Chat item into a member row, showing an avatar and the chat's title and hiding the
 * message, time and alert views. A tap opens the profile for memberId, which bindData parses from
 * the chat's "memberId" extra info. When the channel's AccountID equals the signed-in ACCOUNT_ID,
 * a long press confirms removal, deletes the Chat item and posts KickOutMemberEvent when ret is 1.
 * setSelectMode replaces the tap handler and adds a hidden checkbox that switchSelected toggles,
 * so it has to run before switchSelected.
 */
package com.garmeren.module.team;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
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
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;

public class ChatMemberHolder extends BaseViewHolder<Chat>{
    private RelativeLayout itemContainer;
    private ImageView iconView;
    public TextView nameView;
    private TextView messageView;
    private TextView timeView;
    private ImageView alertView;

    public View checkbox;
    /**
     * Set on each bindData; 0 means the chat carries no usable id.
     */
    public Long memberId;
    /**
     * The item bound last; the long-press dialog reads its Title and ID, so it acts on the current
     * binding.
     */
    public Chat member;

    public ChatMemberHolder(View itemView) {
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
                // memberId is 0 when the extra info is missing or not a long, and ids of zero or
                // below are treated as "no profile", so the tap does nothing in those cases.
                if(memberId != null && memberId > 0)
                    ActivityHelper.goProfile(mActivity, memberId);
            }
        });

        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Removal is offered only when the channel's AccountID matches the signed-in
                // account; otherwise false leaves the long press unconsumed.
                if(channel.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()){
                    new AlertDialog.Builder(mActivity)
                            .setTitle("Warning")
                            .setMessage("Do you want to Remove "+member.Title+"?")
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The Chat item's own ID is deleted, not memberId, using the
                                    // chat comment type; ret 1 counts as success, and the failure
                                    // branch shows nothing.
                                    EventProxy.getInstance().deleteItem(member.ID, Comment.TYPE_CHAT, new BaseCallback(){
                                        public void callback(){
                                            if(ret == 1){
                                                EventBus.getBus().post(new KickOutMemberEvent());
                                            }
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

                    // Returning true consumes the press, so the normal tap does not also fire.
                    return true;
                }

                return false;
            }
        });
    }

    /**
     * Left empty: this row does not change with tile width.
     */
    @Override
    public void setTileWidth(int tileWidth){
    }

    @Override
    public void bindData(Chat member) {
        this.member = member;
        // Cleared first, so a recycled holder keeps no id from its previous binding.
        memberId = 0L;
        if(member.hasExtraInfo("memberId")){
            String memberIdStr = member.getExtraInfo("memberId");
            if(Util.isLong(memberIdStr)){
                memberId = Long.parseLong(memberIdStr);
            }
        }
        // The avatar letter is the title's first character, or "P" when the title is null or
        // empty. The colour comes from memberId, so every row without an id uses the colour for 0.
        // The pixel size is read from the icon's layout params.
        FaceLoader.load(mActivity, memberId, !TextUtils.isEmpty(member.Title) ? member.Title.substring(0,1) : "P", Util.getBackgroundColor(memberId), iconView.getLayoutParams().width, iconView);
        nameView.setText(member.Title);
        // Only the icon and name are used; the other views are hidden again on every bind.
        messageView.setVisibility(View.GONE);
        timeView.setVisibility(View.GONE);
        alertView.setVisibility(View.GONE);
    }

    /**
     * Each call adds a new checkbox view to itemContainer and keeps only the latest in the field.
     * The given listener replaces the profile-opening tap.
     */
    public void setSelectMode(View.OnClickListener clickListener){
        itemView.setOnClickListener(clickListener);

        // The dp values are converted to pixels: a 24dp square with 6dp padding, centred
        // vertically, 20dp from the right edge.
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
        // Hidden means unselected; the view's visibility is the only selection state.
        this.checkbox.setVisibility(View.GONE);
    }

    /**
     * Flips the checkbox and returns the new state: true when it has just become visible, false
     * when it has just been hidden. The checkbox is null until setSelectMode runs.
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
