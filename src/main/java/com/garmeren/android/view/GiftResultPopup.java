/*
 * Shows a full-screen result popup for one gift, with its image and diamond price, an ad area, and
 * a burst of diamond particles. config() must run first because it creates the PopupWindow, and
 * show() then displays it, starts the ads and the particles, and arranges cleanup. On dismissal,
 * from the back button or an outside touch, the ads are destroyed, the particles cancelled and the
 * callback receives the gift.
 */
package com.garmeren.android.view;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.common.ads.AdsProxy;
import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.plattysoft.leonids.ParticleSystem;
import com.squareup.picasso.Picasso;

public class GiftResultPopup {

    private Activity mActivity;
    private PopupWindow popupWindow;

    private View contentView;
    private View backBtn;

    private ImageView currencyView;
    private TextView pointView;
    private ImageView giftView;

    private Chat mGift;
    private FrameLayout topLayout;

    private ParticleSystem ps;

    private AdsProxy adsProxy;
    private LinearLayout adsLayout;

    private ResultCallback mCallback;

    public GiftResultPopup(Activity activity, Chat gift, ResultCallback callback) {
        mActivity = activity;
        mGift = gift;
        mCallback = callback;
    }

    /**
     * Inflates the layout and fills it from mGift; returns this so that show() can be chained
     * after it.
     */
    public GiftResultPopup config() {
        contentView = LayoutInflater.from(mActivity)
                .inflate(R.layout.gift_result_popup, null, false);

        topLayout = (FrameLayout) contentView.findViewById(R.id.top_layout);
        adsLayout = (LinearLayout) contentView.findViewById(R.id.ads_layout);
        // Covers the whole screen, with the back button as the explicit way to close it.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        backBtn = contentView.findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        currencyView = (ImageView) contentView.findViewById(R.id.currency_view);
        pointView = (TextView) contentView.findViewById(R.id.point_view);
        giftView = (ImageView) contentView.findViewById(R.id.gift_view);
        // An empty URL is not passed to Picasso, as in the gift tiles.
        if (!"".equals(mGift.FileUrl)) {
            Picasso.with(mActivity).load(mGift.FileUrl).into(giftView);
        }
        pointView.setText("" + mGift.CashPoints);
        currencyView.setImageResource(R.mipmap.diamond);
        return this;
    }

    public void show() {

        // Registered before showing so that every dismissal releases the ads and particles.
        // mCallback is called without a null check, so a callback is required.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (adsProxy != null) {
                    adsProxy.destroy();
                }
                if (ps != null) {
                    ps.cancel();
                }
                mCallback.callback(mGift);
            }
        });
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);

        // Ads are inserted into adsLayout only after the popup is on screen; the dismiss listener
        // destroys them.
        adsProxy = new AdsProxy();
        adsProxy.insertAds(mActivity, adsLayout, 0);

        Util.dip2px(mActivity, 15);

        Drawable drawable = mActivity.getResources().getDrawable(R.mipmap.diamond);

        // Leonids particle system with at most 20 diamond particles, each living 1000 ms, drawn
        // inside topLayout.
        ps = new ParticleSystem(mActivity, 20, drawable, 1000, topLayout);
        ps.setScaleRange(0.3f, 1.1f);
        // Angles from 220 to 320 degrees, measured with y pointing down, send particles mostly
        // upward. The small acceleration at 90 degrees then pulls them back down.
        ps.setSpeedModuleAndAngleRange(0.07f, 0.16f, 220, 320);
        ps.setRotationSpeedRange(90, 180);
        ps.setAcceleration(0.00008f, 90);
        ps.setFadeOut(300, new AccelerateInterpolator());
        // Emits 100 particles per second from the horizontal centre of the screen at 170 dp down,
        // until the dismiss listener cancels the system.
        ps.emit(SystemUtil.getScreenWidth(mActivity) / 2, Util.dip2px(mActivity, 170f), 100);
    }


    public interface ResultCallback {
        void callback(Chat gift);
    }
}
