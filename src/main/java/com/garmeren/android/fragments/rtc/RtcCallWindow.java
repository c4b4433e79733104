/*
 * Shows an in-call control screen as a full-screen system overlay through WindowManager and relays
 * hang-up and mute taps to an RTCActionCallback. show builds and adds the view; dispose removes
 * it. Hanging up disposes the window before calling back. Tapping the control area toggles the
 * panel's visibility.
 */
package com.garmeren.android.fragments.rtc;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.garmeren.android.R;
import com.garmeren.android.fragments.helper.RtcCallRoomHelper;

public class RtcCallWindow {
    private Context mContext;
    private View mContentView;
    private WindowManager mWindowManager;
    private View controlPanel;
    private View hangupBtn;
    private View muteBtn;
    private RtcCallRoomHelper.RTCActionCallback mActionCallback;

    /**
     * Only stores its arguments; no view exists until show is called.
     */
    public RtcCallWindow(Context ctx, RtcCallRoomHelper.RTCActionCallback actionCallback) {
        mContext = ctx;
        mActionCallback = actionCallback;
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Each call inflates and adds a new view, and mContentView keeps only the latest, so dispose
     * can remove only the view from the last show.
     */
    public void show() {
        mContentView = LayoutInflater.from(mContext).inflate(R.layout.rtc_call_float_window, null, false);

        controlPanel = mContentView.findViewById(R.id.control_panel);

        LinearLayout llControl = (LinearLayout) mContentView.findViewById(R.id.ll_control);
        hangupBtn = mContentView.findViewById(R.id.button_call_hangup);
        muteBtn = mContentView.findViewById(R.id.button_call_toggle_mic);

        hangupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no callback, the hang-up button does nothing, not even close the window.
                // Otherwise the window is removed before localHangup(true) runs.
                if (mActionCallback != null) {
                    dispose();
                    mActionCallback.localHangup(true);
                }
            }
        });
        muteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's selected state carries the mute choice: it is flipped first, and
                // the new state is what muteChoose receives.
                muteBtn.setSelected(!muteBtn.isSelected());
                if (mActionCallback != null) {
                    mActionCallback.muteChoose(muteBtn.isSelected());
                }
            }
        });
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();

        // The overlay type needs the draw-over-apps permission the list adapter asks for before a call
        // is accepted.
        windowParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        windowParams.format = PixelFormat.RGBA_8888;
        // Not focusable, so key events go to the window behind it. Keep-screen-on, turn-screen-on
        // and show-when-locked let the window appear and stay over a locked or dark screen.
        windowParams.flags =   WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        windowParams.gravity = Gravity.CENTER;
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        mWindowManager.addView(mContentView, windowParams);

        View.OnClickListener uiListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // INVISIBLE, unlike GONE, keeps the panel's space in the layout.
                controlPanel.setVisibility(controlPanel.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            }
        };
        llControl.setOnClickListener(uiListener);
    }

    public void dispose() {
        disappear();
    }

    private void disappear() {
        // Once the view is removed the field is null, so further calls do nothing.
        if (mContentView != null) {
            mWindowManager.removeView(mContentView);
            mContentView = null;
        }
    }
}
