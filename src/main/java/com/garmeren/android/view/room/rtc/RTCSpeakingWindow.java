/*
 * Shows a full-screen overlay for an active call, with local and remote video surfaces and a
 * control panel. Tapping either surface toggles the panel, which holds hang-up, camera-switch and
 * mute buttons. show inflates the layout, adds it through WindowManager, and then creates an
 * AppRTCCore, configures it and starts it. dispose destroys the core and removes the view. The
 * hang-up button and a close reported by the core both dispose first and then report localHangup
 * to the controller's callback.
 */
package com.garmeren.android.view.room.rtc;

import android.content.Context;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.garmeren.android.R;
import com.garmeren.android.webrtc.AppRTCCore;

import org.webrtc.SurfaceViewRenderer;

public class RTCSpeakingWindow {
    private Context mContext;
    private WindowManager mWindowManager;
    private View mContentView;
    private Long accountId;
    private String rtcRoom;
    private SurfaceViewRenderer localSurface;
    private SurfaceViewRenderer remoteSurface;
    private View controlPanel;
    private View hangupBtn;
    private View switchCameraBtn;
    private View muteBtn;
    private AppRTCCore mAppRTCCore;

    private RTCController.RTCActionCallback mCallback;

    /**
     * Only stores arguments; nothing appears until show is called.
     */
    public RTCSpeakingWindow(Context ctx, Long accoundid, String rtcRoom, RTCController.RTCActionCallback callback) {
        mContext = ctx;
        accountId = accoundid;
        this.rtcRoom = rtcRoom;
        mCallback = callback;
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
    }

    public void show() {
        mContentView = LayoutInflater.from(mContext).inflate(R.layout.rtc_float_window, null, false);
        localSurface = (SurfaceViewRenderer) mContentView.findViewById(R.id.local_video_view);
        remoteSurface = (SurfaceViewRenderer) mContentView.findViewById(R.id.remote_video_view);
        controlPanel = mContentView.findViewById(R.id.control_panel);
        hangupBtn = mContentView.findViewById(R.id.button_call_hangup);
        switchCameraBtn = mContentView.findViewById(R.id.button_call_switch_camera);
        muteBtn = mContentView.findViewById(R.id.button_call_toggle_mic);

        hangupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The window is disposed before the callback so it is gone by the time the
                // controller drops its reference.
                dispose();
                if (mCallback != null) {
                    mCallback.localHangup(false);
                }
            }
        });
        switchCameraBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the core created further down in show. dispose sets it to null only after
                // removing this view.
                mAppRTCCore.switchCamera();
            }
        });
        muteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected state flips with every mic toggle, so the button stays in step with
                // the mic as long as all toggles go through it.
                muteBtn.setSelected(!muteBtn.isSelected());
                mAppRTCCore.toggleMic();
            }
        });

        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
        // API 26 and later accept only TYPE_APPLICATION_OVERLAY for app overlays; older releases
        // use TYPE_PHONE. Either one requires the draw-over-other-apps permission.
        windowParams.type = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        windowParams.format = PixelFormat.RGBA_8888;
        // Wakes the screen, shows above the lock screen and keeps the screen on for the call.
        // NOT_FOCUSABLE keeps key input in the app underneath.
        windowParams.flags = WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        windowParams.gravity = Gravity.CENTER;
        windowParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        windowParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        mWindowManager.addView(mContentView, windowParams);
        mAppRTCCore = new AppRTCCore(mContext);
        View.OnClickListener uiListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // INVISIBLE rather than GONE keeps the panel's space reserved, so the layout does
                // not shift while toggling.
                controlPanel.setVisibility(controlPanel.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            }
        };
        localSurface.setOnClickListener(uiListener);
        remoteSurface.setOnClickListener(uiListener);
        mAppRTCCore.setCallback(new AppRTCCore.Callback() {
            @Override
            public void onClose() {
                // A close from the core tears down the window and core, then lets the controller
                // drop its reference.
                dispose();
                if (mCallback != null) {
                    mCallback.localHangup(false);
                }
            }
        });
        // Size, room and surfaces are all set on the core before init and start are called, in
        // that order.
        mAppRTCCore.setVideoSize(360, 640);
        mAppRTCCore.setRoom(Uri.parse("https://appr.tc"), rtcRoom);
        mAppRTCCore.setSurfaceView(localSurface, remoteSurface);
        mAppRTCCore.init();
        mAppRTCCore.start();
    }

    /**
     * Each step checks its field and then clears it, so calls after the first do nothing.
     */
    public void dispose() {
        if (mAppRTCCore != null) {
            mAppRTCCore.destory();
            mAppRTCCore = null;
        }
        disappear();
    }

    private void disappear() {
        if (mContentView != null) {
            mWindowManager.removeView(mContentView);
            mContentView = null;
        }
    }
}
