/*
 * Popup offering five question-type filters (all, math with calculator, math without calculator,
 * reading, and writing and language) plus a cancel button. init inflates the layout and finds the
 * views, then setPopupWindow installs them as focusable, outside-touchable content with a
 * transparent background. The five options feed onClick, which passes the clicked view's tag to
 * the listener. Cancel dismisses the popup and restores the activity window's alpha to 1.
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
public class SatStsatusTypePopupWindow extends PopupWindow implements View.OnClickListener {

    private View mPopView;
    private FontTextView mAll;
    private FontTextView mMathWith;
    private FontTextView mMathWithOut;
    private FontTextView mReading;
    private FontTextView mWriting;
    private FontTextView btnCancel;
    private OnItemClickListener mListener;


    /**
     * context must be an Activity, because the cancel handler casts it to reset the window alpha.
     */
    public SatStsatusTypePopupWindow(final Context context) {
        super(context);

        // The order matters: setPopupWindow installs mPopView, which init inflates, and the click
        // wiring below needs the views init found.
        init(context);
        setPopupWindow();

        mAll.setOnClickListener(this);
        mMathWith.setOnClickListener(this);
        mMathWithOut.setOnClickListener(this);
        mReading.setOnClickListener(this);
        mWriting.setOnClickListener(this);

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
        mPopView = inflater.inflate(R.layout.popup_window_sat_status_type, null);

        mAll = (FontTextView) mPopView.findViewById(R.id.tv_all);
        mMathWith = (FontTextView) mPopView.findViewById(R.id.tv_math_with_calculator);
        mMathWithOut = (FontTextView) mPopView.findViewById(R.id.tv_math_without_calculator);
        mReading = (FontTextView) mPopView.findViewById(R.id.tv_reading);
        mWriting = (FontTextView) mPopView.findViewById(R.id.tv_writing_and_language);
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
     * Passes on the clicked option's tag, which must be set because getTag() is dereferenced.
     * Dismissal and alpha are left to the listener, and nothing happens without one.
     */
    @Override
    public void onClick(View v) {
        if (mListener != null) {
            mListener.setOnItemClick(v.getTag().toString());
        }

    }

    /**
     * Sets the host window's alpha, from 0 to 1, and adds FLAG_DIM_BEHIND; the flag stays set when
     * cancel restores alpha 1.
     */
    public void backgroundAlpha(Activity context, float bgAlpha) {
        WindowManager.LayoutParams lp = context.getWindow().getAttributes();
        lp.alpha = bgAlpha; // 0.0-1.0
        context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        context.getWindow().setAttributes(lp);
    }

    /**
     * Receives the tag of the chosen type option.
     */
    public interface OnItemClickListener {
        void setOnItemClick(String tag);
    }
}
