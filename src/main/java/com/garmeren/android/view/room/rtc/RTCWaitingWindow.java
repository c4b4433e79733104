/*
 * Shows a small overlay at the top of the screen while a call is ringing. It holds the other
 * party's avatar, accept and hang-up buttons, and a looping ringtone. When this side started the
 * call, the accept button is hidden, so the caller can only cancel. Each button disposes the
 * window before reporting localAccept or localHangup. dispose removes the view and stops the ring.
 */
package com.garmeren.android.view.room.rtc;

import android.content.Context;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.garmeren.android.R;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;

public class RTCWaitingWindow {
    private Context mContext;
    private WindowManager mWindowManager;
    private View mContentView;
    private Long accountId;
    private String shortName;
    private SoundPool mSoundPool;
    private RTCController.RTCActionCallback mCallback;
    private boolean initiator;

    public RTCWaitingWindow(Context ctx, Long accoundid, String shortname,
                            boolean initiator, RTCController.RTCActionCallback callback) {
        mContext = ctx;
        accountId = accoundid;
        shortName = shortname;
        this.initiator = initiator;
        mCallback = callback;
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
    }

    public void show() {
        mContentView = LayoutInflater.from(mContext).inflate(R.layout.call_float_window, null, false);
        ImageView headIconView = (ImageView) mContentView.findViewById(R.id.head_icon_view);
        // The avatar is drawn at the image view's layout width, on a background color derived from
        // accountId.
        FaceLoader.load(mContext, accountId, shortName, Util.getBackgroundColor(accountId), headIconView.getLayoutParams().width, headIconView);

        View acceptView = mContentView.findViewById(R.id.call_accept_btn);
        acceptView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispose();
                if (mCallback != null) {
                    mCallback.localAccept(false);
                }
            }
        });

        View hangupView = mContentView.findViewById(R.id.call_hangup_btn);
        hangupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispose();
                if (mCallback != null) {
                    mCallback.localHangup(false);
                }
            }
        });
        // INVISIBLE keeps the accept button's space, so the hang-up button stays in the same
        // position for both sides.
        if (initiator) {
            acceptView.setVisibility(View.INVISIBLE);
        }

        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
        windowParams.type = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        windowParams.format = PixelFormat.RGBA_8888;
        // Unlike the speaking window, this overlay does not wake the screen or show over the lock
        // screen. Touches outside its 350 by 150 dp area pass through to the app below.
        windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        windowParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // dp values are converted to pixels so the window has the same physical size at any screen
        // density.
        windowParams.width = Util.dip2px(mContext, 350);
        windowParams.height = Util.dip2px(mContext, 150);
        mWindowManager.addView(mContentView, windowParams);

        // Allows one stream at a time, played on the ring stream so it follows the ringer volume.
        mSoundPool = new SoundPool(1, AudioManager.STREAM_RING, 5);
        mSoundPool.load(mContext, R.raw.ring, 1);
        mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // After dispose, mSoundPool is null, so a load that completes late does not start
                // the ring.
                if (soundPool == mSoundPool) {
                    // A loop value of -1 repeats the ring until it is stopped, at full volume on
                    // both channels and at normal speed.
                    soundPool.play(1, 1.0f, 1.0f, 0, -1, 1.0f);
                }
            }
        });
    }

    public void dispose() {
        if (mContentView != null) {
            mWindowManager.removeView(mContentView);
            mContentView = null;
        }

        // Stops the ring and clears the field, so the load listener above cannot start it again.
        if (mSoundPool != null) {
            mSoundPool.stop(1);
            mSoundPool = null;
        }
    }
}
