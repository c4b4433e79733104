/*
 * Popup offering three day ranges and a cancel button. The constructor inflates the layout,
 * configures the window and sends clicks on the three range views to onClick, which passes the
 * clicked view's tag to the registered listener. Cancel dismisses the popup and sets the activity
 * window's alpha back to 1 through backgroundAlpha.
 */
package com.garmeren.module.sat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.garmeren.android.R;
import com.garmeren.android.widget.FontTextView;

/**
 * popwindow 样例
 */
public class SatStsatusPopupWindow extends PopupWindow implements View.OnClickListener {

    private View mPopView;
    private FontTextView tv7days;
    private FontTextView tv30days;
    private FontTextView tv90days;
    private FontTextView btnCancel;
    private OnItemClickListener mListener;

    /**
     * context must be an Activity, because the cancel handler casts it when resetting the alpha.
     */
    public SatStsatusPopupWindow(final Context context) {
        super(context);

        init(context);
        // init must run first, because setPopupWindow installs mPopView and the listeners below
        // use the views init found.
        setPopupWindow();

        tv7days.setOnClickListener(this);
        tv30days.setOnClickListener(this);
        tv90days.setOnClickListener(this);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                backgroundAlpha((Activity) context, 1);
            }
        });
    }


    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        mPopView = inflater.inflate(R.layout.popup_window_sat_status_days, null);

        tv7days = (FontTextView) mPopView.findViewById(R.id.tv_last_7);
        tv30days = (FontTextView) mPopView.findViewById(R.id.tv_last_30);
        tv90days = (FontTextView) mPopView.findViewById(R.id.tv_last_90);
        btnCancel = (FontTextView) mPopView.findViewById(R.id.id_btn_cancelo);

    }


    @SuppressLint("InlinedApi")
    private void setPopupWindow() {

        this.setContentView(mPopView);// 设置View
        this.setWidth(WindowManager.LayoutParams.MATCH_PARENT);// 设置弹出窗口的宽
        this.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);// 设置弹出窗口的高
        this.setFocusable(true);// 设置弹出窗口可获得焦点
        this.setOutsideTouchable(true);// 设置弹出窗口外可点击
        this.setAnimationStyle(R.style.sat_status_popwindow_anim_style);// 设置弹出窗口动画
        this.setBackgroundDrawable(new ColorDrawable(0x00000000));// 实例化一个ColorDrawable颜色为全透明
    }


    public void setOnItemClickListener(OnItemClickListener mListener) {
        this.mListener = mListener;
    }

    /**
     * An option click neither dismisses the popup nor restores the alpha; that is left to the
     * listener. Nothing is reported while no listener is set, and each option view needs a tag
     * because getTag() is dereferenced.
     */
    @Override
    public void onClick(View v) {
        if (mListener != null) {
            mListener.setOnItemClick(v.getTag().toString());
        }

    }

    /**
     * Sets the host activity window's alpha (0 to 1) and adds FLAG_DIM_BEHIND. Cancel passes 1 for
     * full opacity, and the flag stays set afterwards.
     */
    public void backgroundAlpha(Activity context, float bgAlpha) {
        WindowManager.LayoutParams lp = context.getWindow().getAttributes();
        lp.alpha = bgAlpha; // 0.0-1.0
        context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        context.getWindow().setAttributes(lp);
    }


    /**
     * Receives the tag string of the clicked range view.
     */
    public interface OnItemClickListener {
        void setOnItemClick(String tag);
    }

}
