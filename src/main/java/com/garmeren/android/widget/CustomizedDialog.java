/*
 * Shows a titled confirm dialog inflated from a layout and exposes its two buttons so callers can
 * attach their own listeners. initView builds and shows the dialog in one step, so it must run
 * before cancleDialog or the getters; until then every field is null.
 */
package com.garmeren.android.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.garmeren.android.R;

public class CustomizedDialog {
    private AlertDialog dialog;
    private FontTextView title;
    private FontTextView cancleBtn, sureBtn;

    public void initView(Context context, String param_Title) {
        View v = LayoutInflater.from(context).inflate(R.layout.info_dialog, null);
        title = (FontTextView) v.findViewById(R.id.title_dialog);
        cancleBtn = (FontTextView) v.findViewById(R.id.cancle_btn);
        sureBtn = (FontTextView) v.findViewById(R.id.sure_btn);
        title.setText(param_Title);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(v);
        builder.create();
        // show() builds and displays a dialog of its own, and that dialog is the one kept for
        // dismissal.
        dialog = builder.show();

    }

    public void cancleDialog() {
        dialog.dismiss();
    }

    public FontTextView getCancleBtn() {
        return cancleBtn;
    }

    public FontTextView getSureBtn() {
        return sureBtn;
    }
}
