/*
 * Shows upload progress as a full-screen, non-cancelable dialog fragment and hands the caller a
 * ProgressChanger to drive it. The static show method builds and displays a dialog only while the
 * static dialog field is null, and otherwise returns the changer of the dialog already held there.
 * Through the changer, progressChanged updates the tip text, complete dismisses the dialog and
 * clears the field, and failure reveals the confirm button. A click on that button also dismisses
 * the dialog, clears the field and notifies the OnCancelListener.
 */
package com.garmeren.android.view;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmeren.android.R;

public class UploadProgressDialog extends DialogFragment {
    private static final String TAG = "UploadProgressDialog";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The full-screen no-title theme is set in onCreate, before the dialog is built, so it
        // takes effect.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    private ProgressChanger progressChanger = new ProgressChanger() {

        @Override
        public void progressChanged(String text) {
            // Text sent before onCreateView has run is dropped, because the view does not exist
            // yet.
            if (progressTipView != null) {
                progressTipView.setText(text);
            }
        }

        @Override
        public void complete() {
            dismiss();
            // Clearing the static field lets the next show call build a fresh dialog instead of
            // returning this dismissed one's changer.
            dialog = null;
        }

        @Override
        public void failure() {
            confirmBtn.setVisibility(View.VISIBLE);
        }
    };
    private TextView progressTipView;
    private String initText;
    private OnCancelListener onCancelListener;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // A color of 0 is fully transparent, so only the inflated layout is visible.
        this.getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        final View contentView = inflater.inflate(R.layout.dialog_broadcast_progress, container, false);
        progressTipView = (TextView) contentView.findViewById(R.id.broadcast_upload_tip);
        // initText is assigned in show before any view exists, so it is applied here, once the
        // layout is inflated.
        progressTipView.setText(initText);
        confirmBtn = (TextView) contentView.findViewById(R.id.confirm_btn);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                dialog = null;
                if (onCancelListener != null) {
                    onCancelListener.onCancel();
                }
            }
        });
        return contentView;
    }

    private TextView confirmBtn;
    private static UploadProgressDialog dialog;

    public static ProgressChanger show(FragmentActivity activity, final String initText, final OnCancelListener onCancelListener) {
        // While a dialog is held, the initText and onCancelListener passed to this call are
        // ignored.
        if (dialog == null) {
            dialog = new UploadProgressDialog();
            dialog.initText = initText;
            dialog.onCancelListener = onCancelListener;
            dialog.setCancelable(false);
            final FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_NONE);
            dialog.show(ft, "uploadprogress");
        }
        return dialog.progressChanger;
    }

    public interface OnCancelListener {
        void onCancel();
    }

    public interface ProgressChanger {

        void progressChanged(String text);

        void complete();

        void failure();
    }
}
