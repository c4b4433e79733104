/*
 * Shows a full-screen popup with one tile per monster, split by whether its ID is in the caught
 * list. Caught tiles show cash points with a diamond icon and may link to a page in the browser.
 * Other tiles hide their text and are tinted grey. config() must run before show(), because show()
 * uses the PopupWindow that config() creates. On dismiss, the ad is destroyed and the callback
 * receives the full monster list.
 */
package com.garmeren.android.view;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.BrowserActivity;
import com.garmeren.android.common.ads.AdsProxy;
import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.Util;
import com.squareup.picasso.Picasso;

import java.util.List;

public class MonsterResultPopup {
    private List<Chat> mMonsters;
    /**
     * IDs looked up per monster to decide whether its tile is shown as caught or greyed out.
     */
    private List<Long> mCatchedIds;
    private Activity mActivity;
    private LinearLayout resultListLayout;
    private LinearLayout topLayout;
    private View contentView;
    private PopupWindow popupWindow;
    private View backBtn;
    private ResultCallback mCallback;
    private AdsProxy adsProxy;

    public MonsterResultPopup(Activity activity, List<Long> catchedIds, List<Chat> monsters, ResultCallback callback){
        this.mActivity = activity;
        this.mMonsters = monsters;
        this.mCallback = callback;
        this.mCatchedIds = catchedIds;
    }

    public MonsterResultPopup config(){
        contentView = LayoutInflater.from(mActivity).inflate(R.layout.monster_result_popup, null, false);
        topLayout = (LinearLayout)contentView.findViewById(R.id.top_layout);
        resultListLayout = (LinearLayout)contentView.findViewById(R.id.result_list_layout);
        // The popup fills the whole window; the tiles are centred inside result_list_layout.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        backBtn = contentView.findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        resultListLayout.setGravity(Gravity.CENTER);

        for(Chat m: mMonsters){
            // This local shadows the contentView field, so the click listener below is bound to
            // the tile and not the popup.
            View contentView = LayoutInflater.from(mActivity).inflate(R.layout.gift_catch_tile, null, false);
            ImageView mIconVIew = (ImageView)contentView.findViewById(R.id.icon_view);
            TextView mTextView = (TextView)contentView.findViewById(R.id.point_view);
            ImageView mCurrencyView = (ImageView) contentView.findViewById(R.id.currency_view);
            // Each tile is 40dp wide with 8dp margins on all sides, converted to pixels for the
            // current screen density.
            LinearLayout.LayoutParams mLayoutParam = new LinearLayout.LayoutParams(Util.dip2px(mActivity, 40),
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            mLayoutParam.leftMargin =Util.dip2px(mActivity, 8);
            mLayoutParam.rightMargin = Util.dip2px(mActivity, 8);
            mLayoutParam.topMargin = Util.dip2px(mActivity, 8);
            mLayoutParam.bottomMargin = Util.dip2px(mActivity, 8);
            resultListLayout.addView(contentView, mLayoutParam);
            if(mCatchedIds.contains(m.ID)){
                mTextView.setText("" + m.CashPoints);
                mCurrencyView.setImageResource(R.mipmap.diamond);
                // The tile stays unclickable when PageUrl is null or empty.
                if(!TextUtils.isEmpty(m.PageUrl)){
                    contentView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            BrowserActivity.goActivity(mActivity ,null, m.PageUrl);
                        }
                    });
                }
            }else{
                mTextView.setVisibility(View.INVISIBLE);
                mCurrencyView.setVisibility(View.INVISIBLE);
                // The grey colour filter also applies to the icon Picasso loads later, so uncaught
                // monsters stay greyed.
                mIconVIew.setColorFilter(mActivity.getResources().getColor(R.color.grey));
            }
            if (!"".equals(m.FileUrl)) {
                // Picasso loads the image asynchronously into the icon view after the tile has
                // been added.
                Picasso.with(mActivity)
                        .load(m.FileUrl)
                        .into(mIconVIew);
            }
        }
        return this;
    }

    public void show(){
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // adsProxy is only assigned after showAtLocation, so it is checked before being
                // destroyed.
                if(adsProxy != null){
                    adsProxy.destroy();
                }
                // Passes every monster, caught or not, so the caller gets the same list it
                // supplied.
                mCallback.callback(mMonsters);
            }
        });
        // Focus, outside touch and a background drawable together let a touch outside the popup or
        // the back key dismiss it, which also triggers the listener above.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        adsProxy = new AdsProxy();
        // The ad is inserted into the top area only once the popup is visible.
        adsProxy.insertAds(mActivity, topLayout, 1);
    }

    public static interface ResultCallback{
        public void callback(List<Chat> chats);
    }
}
