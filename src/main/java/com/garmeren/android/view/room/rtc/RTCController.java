/*
 * Keeps at most one call in the static sController and moves it from a ringing window to a
 * speaking window. newCall creates or reuses the controller and shows the waiting window. A local
 * accept (from the window) or remoteAccept switches to speaking, and a local hang-up or
 * remoteHangup ends the call by setting sController to null. Both windows report button presses
 * through actionCallback, which forwards them to the caller's mExCallback with the controller's
 * own isVideo flag rather than the flag the window passed.
 */
package com.garmeren.android.view.room.rtc;

import android.content.Context;

import com.garmeren.android.utils.CLog;

public class RTCController {
    private static final String TAG = "RTCController";
    /**
     * A null value means no call is in progress. A non-null value owns whichever window is
     * currently shown.
     */
    private static RTCController sController;
    private Context mContext;
    private Long accountId;
    private String shortName;
    private boolean isVideo;
    private String roomChannel;

    private RTCWaitingWindow mWaitingWindow;
    private RTCSpeakingWindow mSpeakingWindow;
    private RTCActionCallback mExCallback;

    public interface RTCActionCallback {
        void localAccept(boolean isVideoCall);

        void localHangup(boolean isVideoCall);
    }

    /**
     * The windows dispose themselves before invoking these methods, so the callback only switches
     * state and informs the external listener.
     */
    private RTCActionCallback actionCallback = new RTCActionCallback() {
        @Override
        public void localAccept(boolean isVideoCall) {
            sController.showSpeaking();
            if (mExCallback != null) {
                mExCallback.localAccept(isVideo);
                CLog.e(TAG, "接受通话");
            }
        }

        @Override
        public void localHangup(boolean isVideoCall) {
            if (mExCallback != null) {
                mExCallback.localHangup(isVideo);
                CLog.e(TAG, "挂断通话");
            }
            // Dropping the controller makes the next newCall build a fresh one with new context
            // and call data.
            sController = null;
        }
    };

    private RTCController(Context context, Long accountId, String shortName,
                          String roomChannel, boolean isVideo, RTCActionCallback callback) {
        mContext = context;
        this.accountId = accountId;
        this.shortName = shortName;
        this.isVideo = isVideo;
        this.roomChannel = roomChannel;
        mExCallback = callback;
    }

    /**
     * True only between showWaiting and the moment the waiting window is replaced by speaking, by
     * an incoming newCall, or by a hang-up.
     */
    public static boolean isWaitingShow() {
        return sController != null && sController.mWaitingWindow != null;
    }

    public static void newCall(Context context, Long accountId, String shortName,
                               String roomChannel, boolean isSender, boolean isVideo, RTCActionCallback callback) {
        if (sController != null) {
            if (isSender) {
                // An outgoing request while any window is already up is ignored. Otherwise ringing
                // restarts with the stored call fields.
                if (sController.mWaitingWindow == null && sController.mSpeakingWindow == null) {
                    sController.showWaiting(isSender);
                }
            } else {
                // An incoming call replaces the current one. Both windows are torn down, the call
                // fields are overwritten (the original context is kept), and a waiting window with
                // its accept button visible is shown.
                if (sController.mWaitingWindow != null) {
                    sController.mWaitingWindow.dispose();
                    sController.mWaitingWindow = null;
                }
                if (sController.mSpeakingWindow != null) {
                    sController.mSpeakingWindow.dispose();
                    sController.mSpeakingWindow = null;
                }
                sController.accountId = accountId;
                sController.shortName = shortName;
                sController.roomChannel = roomChannel;
                sController.isVideo = isVideo;
                sController.mExCallback = callback;
                sController.showWaiting(isSender);
            }
        } else {
            // Context, account and room are set at creation; later outgoing newCall arguments are
            // ignored while a controller exists.
            sController = new RTCController(context, accountId, shortName, roomChannel, isVideo, callback);
            sController.showWaiting(isSender);
        }
    }

    private void showWaiting(boolean isSender) {
        // Reads the fields through this but stores into sController. Every caller reaches this
        // method through sController, so both refer to the same object.
        sController.mWaitingWindow = new RTCWaitingWindow(mContext, accountId, shortName, isSender, sController.actionCallback);
        sController.mWaitingWindow.show();
        CLog.e(TAG, isSender ? "发起一个rtc对话" : "接到一个rtc对话");
    }

    private void showSpeaking() {
        // The waiting window is removed first, so only one overlay is on screen at a time.
        if (sController.mWaitingWindow != null) {
            sController.mWaitingWindow.dispose();
            sController.mWaitingWindow = null;
        }
        // roomChannel becomes the room the speaking window joins.
        sController.mSpeakingWindow = new RTCSpeakingWindow(mContext, accountId, roomChannel, sController.actionCallback);
        sController.mSpeakingWindow.show();
    }

    public static void remoteAccept() {
        if (sController != null) {
            sController.showSpeaking();
            CLog.e(TAG, "对方接受了通话");
        }
    }

    public static void remoteHangup() {
        if (sController != null) {
            if (sController.mWaitingWindow != null) {
                sController.mWaitingWindow.dispose();
            }
            if (sController.mSpeakingWindow != null) {
                sController.mSpeakingWindow.dispose();
            }
            CLog.e(TAG, "对方挂断了通话");
            // Both windows are disposed before the reference is dropped, so no overlay outlives
            // the controller.
            sController = null;
        }
    }
}
