/*
 * Builds a hold-to-record camera view and shows it in a dialog through popup(). Holding the record
 * button creates a MediaMuxerWrapper with a video and an audio encoder writing to a new file in
 * the cache directory. It also adds a PathView progress overlay and starts a blinking tip.
 * Releasing the button stops the muxer and removes the overlay; one second later uiHandler either
 * passes the file path to RecordCallback.onRecord or deletes the file. Sliding 80 dp or more away
 * before release marks the take as discarded, and a plain tap switches cameras.
 */
package com.garmeren.android.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;

import com.garmeren.android.R;
import com.garmeren.android.media.record.CameraGLView;
import com.garmeren.android.media.record.MediaAudioEncoder;
import com.garmeren.android.media.record.MediaEncoder;
import com.garmeren.android.media.record.MediaMuxerWrapper;
import com.garmeren.android.media.record.MediaVideoEncoder;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.HoldButton;
import com.garmeren.android.widget.OnHoldListener;
import com.garmeren.android.widget.PathView;

import java.io.File;
import java.io.IOException;

public class InnerCameraRecorder {

    private CameraGLView mCameraView;

    private HoldButton recordBtn;
    private View recordTagView;
    private View recordTipView;
    private PathView pathView;
    private View closeBtn;

    /**
     * Recording cap in milliseconds (12 s). It sets both the hold button's timeout and the
     * progress overlay's duration, and TimeThread's 120 steps of 100 ms span the same time.
     */
    private long MAX_DURAION = 12 * 1000;

    private Activity mActivity;
    private View contentView;
    private String videoPath;
    /**
     * Whether the current hold keeps its recording. It is reset to true at each hold start,
     * updated by onHoldMove, then captured into the result message when the hold ends.
     */
    private boolean activeFlag = true;

    private AlertDialog alert;

    private RecordCallback mRecordCallback;
    private TimeThread timeThread;

    private MediaMuxerWrapper mMuxer;

    public InnerCameraRecorder(Activity activity, RecordCallback callback) {
        this.mActivity = activity;
        this.mRecordCallback = callback;
        initView();
    }

    public View getView() {
        return contentView;
    }

    private void initView() {
        int[] videoSize = SystemUtil.getShortVideoCameraSize(360, 480);
        CameraGLView.setVideoSize(videoSize[0], videoSize[1]);
        contentView = LayoutInflater.from(mActivity).inflate(R.layout.camera_record_container, null, false);
        CameraGLView.setFilter(0);
        mCameraView = (CameraGLView) contentView.findViewById(R.id.camera_preview);
        closeBtn = contentView.findViewById(R.id.close_button);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });
        recordTagView = contentView.findViewById(R.id.record_tag_view);
        recordTipView = contentView.findViewById(R.id.record_tip_view);
        recordBtn = (HoldButton) contentView.findViewById(R.id.record_button);
        recordBtn.setTimeout(MAX_DURAION);
        recordBtn.setOnHoldListener(new OnHoldListener() {
            Animation shineAnima;

            @Override
            public void onClick(View v) {
                uiHandler.sendEmptyMessage(2);
                mCameraView.switchCamera();
            }

            @Override
            public void onHoldStart(View v) {
                uiHandler.sendEmptyMessage(2);
                // Each hold starts as kept, and a fresh TimeThread is created because a finished
                // Thread cannot be started again.
                activeFlag = true;
                timeThread = new TimeThread();
                timeThread.start();
                startRecording();

                recordTagView.setVisibility(View.VISIBLE);
                recordTipView.setVisibility(View.VISIBLE);

                shineAnima = getShineAnimation();
                recordTipView.startAnimation(shineAnima);
                // Doubles the button around the point at half its layout width and height over 300
                // ms; setFillAfter keeps it enlarged until onHoldEnd scales it back from 2 to 1.
                Animation biggerAnimation = new ScaleAnimation(1, 2, 1, 2, recordBtn.getLayoutParams().width / 2, recordBtn.getLayoutParams().height / 2);
                biggerAnimation.setDuration(300);
                biggerAnimation.setFillAfter(true);

                recordBtn.startAnimation(biggerAnimation);
                recordBtn.setBackgroundResource(R.drawable.oval_red_center_white_transparent);
            }

            @Override
            public void onHoldEnd(View v) {
                if (timeThread != null) {
                    timeThread.running = false;
                }
                stopRecording();
                // The result is delivered one second later as message 3, with arg1 holding
                // activeFlag as 1 or 0 and obj the path. When startRecording failed, videoPath is
                // null and the handler does nothing.
                uiHandler.sendMessageDelayed(uiHandler.obtainMessage(3, activeFlag ? 1 : 0, 0, videoPath), 1000);

                shineAnima.cancel();

                recordTipView.setVisibility(View.GONE);
                recordTagView.setVisibility(View.GONE);

                Animation smallerAnimation = new ScaleAnimation(2, 1, 2, 1, recordBtn.getLayoutParams().width / 2, recordBtn.getLayoutParams().height / 2);
                smallerAnimation.setDuration(300);
                smallerAnimation.setFillAfter(true);
                recordBtn.startAnimation(smallerAnimation);
                recordBtn.setBackgroundResource(R.drawable.oval_white_center_white_transparent);
            }

            @Override
            public void onHoldMove(View v, float dist) {
                // A reported distance of 80 dp (as converted by Util.dip2px) or more marks the
                // take as discarded, and a smaller one keeps it again, so only the value at
                // release counts.
                toggleActive(dist < Util.dip2px(mActivity, 80));
            }
        });
    }

    private void toggleActive(boolean flag) {
        if (activeFlag != flag) {
            activeFlag = flag;
        }
    }

    private Animation getShineAnimation() {
        Animation shineAnimation = new AlphaAnimation(0.9f, 0.3f);
        shineAnimation.setDuration(500);
        shineAnimation.setRepeatCount(Animation.INFINITE);
        shineAnimation.setRepeatMode(Animation.REVERSE);
        return shineAnimation;
    }

    public void close() {
        if (mCameraView != null) {
            mCameraView.onPause();
        }
        if (mRecordCallback != null) {
            mRecordCallback.onClose();
        }
        if (alert != null && alert.isShowing()) {
            alert.dismiss();
        }
    }

    private Handler uiHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // Message 0 sets the preview's bottom margin to arg1 pixels and re-lays it out;
                // the cast requires the preview to sit in a RelativeLayout.
                synchronized (mCameraView) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mCameraView.getLayoutParams();
                    layoutParams.bottomMargin = msg.arg1;
                    mCameraView.requestLayout();
                }
            } else if (msg.what == 1) {
            } else if (msg.what == 2) {
            } else if (msg.what == 3) {
                String path = (String) msg.obj;
                if (mRecordCallback != null && path != null) {
                    // arg1 carries activeFlag as it was when the hold ended.
                    if (msg.arg1 == 1) {
                        mRecordCallback.onRecord(path);
                    } else {
                        // A discarded take leaves no file behind: the recorded file is deleted if
                        // it exists.
                        File tmpFile = new File(path);
                        if (tmpFile.exists()) {
                            tmpFile.delete();
                        }
                    }
                }
            }
        }
    };

    /**
     * callback methods from encoder
     */
    private final MediaEncoder.MediaEncoderListener mMediaEncoderListener = new MediaEncoder.MediaEncoderListener() {
        @Override
        public void onPrepared(final MediaEncoder encoder) {
            // Only the video encoder is attached to the preview once prepared, and it is detached
            // again in onStopped; audio encoder events change nothing here.
            if (encoder instanceof MediaVideoEncoder)
                mCameraView.setVideoEncoder((MediaVideoEncoder) encoder);
        }

        @Override
        public void onStopped(final MediaEncoder encoder) {
            if (encoder instanceof MediaVideoEncoder)
                mCameraView.setVideoEncoder(null);
        }
    };

    private void startRecording() {
        try {
            // Each take goes to a new file in FileUtil's cache directory, named from the current
            // time in milliseconds with a .vod suffix.
            videoPath = new File(FileUtil.getDirectory("cache"), System.currentTimeMillis() + ".vod").getAbsolutePath();
            mMuxer = new MediaMuxerWrapper(videoPath);
            // Both encoders receive the muxer in their constructors and no reference to them is
            // kept here; they must exist before prepare() and startRecording(), which run in that
            // order.
            new MediaVideoEncoder(mMuxer, mMediaEncoderListener, 0, 360, 480);
            new MediaAudioEncoder(mMuxer, mMediaEncoderListener);
            mMuxer.prepare();
            mMuxer.startRecording();
            addProgress();
        } catch (IOException e) {
            // On an IOException videoPath is cleared, so the later result message carries no path
            // and nothing is reported or deleted; the progress overlay is not added.
            e.printStackTrace();
            videoPath = null;
        }
    }

    private void stopRecording() {
        // The null check lets a hold whose start failed end without touching a muxer, and clearing
        // the field means a repeated call does not stop the same muxer twice.
        if (mMuxer != null) {
            mMuxer.stopRecording();
            mMuxer = null;
        }
        removeProgress();
    }

    public void popup() {

        // The dialog shows the single contentView built in the constructor. Dismissing it by any
        // route pauses the preview and calls onClose before close() runs.
        alert = new AlertDialog.Builder(mActivity, R.style.dialogstyle).setView(contentView)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mCameraView.onPause();
                        mRecordCallback.onClose();
                        InnerCameraRecorder.this.close();
                    }
                }).create();
        alert.show();
    }

    public interface RecordCallback {
        void onRecord(String videoPath);

        void onCancel();

        void onClose();
    }

    private class TimeThread extends Thread {
        public boolean running = true;

        @Override
        public void run() {
            // Runs at most 120 steps of 100 ms, about 12 s, and stops early once onHoldEnd clears
            // running. Each step posts message 1 with arg1 = i * 100 / 120, so step 60 sends 50
            // and the last step sends 99.
            for (int i = 0; i < 120 && running; i++) {
                try {
                    TimeThread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Message msg = uiHandler.obtainMessage(1, i * 100 / 120, 0);
                uiHandler.sendMessage(msg);
            }
        }
    }

    private void addProgress() {
        pathView = new PathView(mActivity);

        // The overlay is 160 by 210 dp and is added to the preview's parent, which must be a
        // RelativeLayout; its animation uses the same 12 s cap.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Util.dip2px(mActivity, 160), Util.dip2px(mActivity, 210));
        RelativeLayout parent = (RelativeLayout) mCameraView.getParent();
        parent.addView(pathView, params);
        pathView.setDuration(MAX_DURAION);
        pathView.start(pathView.getLayoutParams().width, pathView.getLayoutParams().height);
    }

    private void removeProgress() {
        // Removes the overlay only while it is attached, and clears pathView so the next take
        // builds a new one.
        if (pathView != null && pathView.getParent() != null) {
            RelativeLayout parent = (RelativeLayout) pathView.getParent();
            if (parent != null) {
                parent.removeView(pathView);
                pathView = null;
            }
        }
    }

}
