/*
 * Shows a dialog with a title, a message and three buttons (cancel, clean data and clean cache)
 * and hands the buttons to callers to wire up. initView inflates, fills and shows the dialog in
 * one step, so it must be called before cancleDialog or any getter; until then every field is null
 * and those calls return null or throw.
 */
package com.garmeren.android.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.garmeren.android.R;

public class CustomizedDialog1 {
    private AlertDialog dialog;
    private FontTextView title, message;
    private FontTextView cancleBtn, releaseData, releaseCache;

    public void initView(Context context, String param_Title, String param_Message) {
        View v = LayoutInflater.from(context).inflate(R.layout.info1_dialog, null);
        title = (FontTextView) v.findViewById(R.id.title_dialog);
        message = (FontTextView) v.findViewById(R.id.message_dialog);
        cancleBtn = (FontTextView) v.findViewById(R.id.cancle_btn);
        releaseData = (FontTextView) v.findViewById(R.id.clean_date_btn);
        releaseCache = (FontTextView) v.findViewById(R.id.clean_cache_btn);
        title.setText(param_Title);
        message.setText(param_Message);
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

    public FontTextView getCleanDataBtn() {
        return releaseData;
    }

    public FontTextView getCleanCacheBtn() {
        return releaseCache;
    }
}
