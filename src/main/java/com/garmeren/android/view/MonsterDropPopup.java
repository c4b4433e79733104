/*
 * Shows a full-screen popup at the top of the window for a dropped monster: its image, its cash
 * points beside a diamond icon, and a tip joined from its title and message. The claim button sets
 * isCatch and dismisses. A fling on the drop layout, the back key, an outside touch or a 10 s
 * timer dismisses without claiming. Every dismissal reports isCatch and the monster to the
 * callback and clears popupWindow, so config() must run again before another show().
 */
package com.garmeren.android.view;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.Util;
import com.squareup.picasso.Picasso;

public class MonsterDropPopup {
    private ImageView monsterView;
    private ImageView currencyView;

    private TextView pointView;
    private TextView tipView;
    private TextView infoView;

    private TextView claimBtn;

    private View contentView;

    private Activity mActivity;

    private PopupWindow popupWindow;

    private GestureDetector mGestureDetector;

    private Chat mMonster;
    private MonsterCallback mCallback;

    private boolean isCatch = false;

    public MonsterDropPopup(Activity activity, Chat monster, MonsterCallback callback){
        this.mActivity = activity;
        this.mMonster = monster;
        this.mCallback = callback;
    }

    public MonsterDropPopup config(){
        contentView = LayoutInflater.from(mActivity).inflate(R.layout.monster_drop_popup, null, false);
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        pointView = (TextView) contentView.findViewById(R.id.point_view);
        tipView = (TextView) contentView.findViewById(R.id.tip_view);
        infoView = (TextView) contentView.findViewById(R.id.info_view);
        claimBtn = (TextView) contentView.findViewById(R.id.claim_btn);

        currencyView = (ImageView) contentView.findViewById(R.id.currency_view);
        monsterView = (ImageView) contentView.findViewById(R.id.monster_view);


        if (!"".equals(mMonster.FileUrl)) {
            Picasso.with(mActivity).load(mMonster.FileUrl).into(monsterView);
        }
        pointView.setText("" + mMonster.CashPoints);
        currencyView.setImageResource(R.mipmap.diamond);
        // The tip keeps its layout text unless Title or Message is non-empty; in that case both
        // are joined with a newline.
        if(!TextUtils.isEmpty(mMonster.Title) || !TextUtils.isEmpty(mMonster.Message)) {
            tipView.setText(Util.joinString(new String[]{mMonster.Title, mMonster.Message}, "\n"));
        }
        infoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Math.abs strips the sign of AccountID, so -42 and 42 open the same profile.
                ActivityHelper.goProfile(mActivity, Math.abs(mMonster.AccountID));
            }
        });
        claimBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isCatch = true;
                popupWindow.dismiss();
            }
        });

        mGestureDetector = new GestureDetector(mActivity, new DropOnGestureListener());
        // Every event goes to the detector and is consumed, so the down event that starts a fling
        // is seen along with the rest of the gesture.
        contentView.findViewById(R.id.drop_layout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mGestureDetector.onTouchEvent(event);
                return true;
            }
        });
        return this;
    }

    public MonsterDropPopup show(){
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mCallback.callback(isCatch, mMonster);
                // Clearing popupWindow makes the timer and dismiss() skip a popup that is already
                // gone.
                popupWindow = null;
            }
        });
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.TOP, 0, 0);
        // The timer handler binds to the calling thread's looper, so show() must run on a thread
        // that has one; after 10000 ms it dismisses the popup if it is still showing.
        Handler pickTimeHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
            }
        };
        pickTimeHandler.sendEmptyMessageDelayed(0, 10000);
        return this;
    }

    public void dismiss(){
        if(popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    public interface MonsterCallback{
        public void callback(boolean flag, Chat chat);
    }



    class DropOnGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Only positive velocities over 20 px/s count, so a fling right or down dismisses and
            // one left and up does not. For example, vx -500 with vy 30 still dismisses, while vx
            // -500 with vy -30 does not.
            if (velocityX > 20 || velocityY > 20) {
                popupWindow.dismiss();
                return super.onFling(e1, e2, velocityX, velocityY);
            }
            return false;
        }

    }
}
