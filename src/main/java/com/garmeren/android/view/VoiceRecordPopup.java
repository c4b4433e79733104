/*
 * Records microphone audio into a new AAC .m4a file in the cache directory while a small centered
 * popup shows the input level, with the current recording held in a static instance. The static
 * show builds that instance, and init sets up the recorder, shows the popup and starts a thread
 * that polls the recorder every 200 ms and posts the level and elapsed time to a handler.
 * setActive swaps between the recording and cancel layouts. dismiss stops the thread, stops and
 * releases the recorder, and passes the file path and duration to the callback only while still
 * active.
 */
package com.garmeren.android.view;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.garmeren.android.R;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.Util;

import java.io.File;
import java.io.IOException;

// 录音弹出框
public class VoiceRecordPopup {
    private static VoiceRecordPopup instance = null;
    private View mainView;
    private PopupWindow popup;
    private MediaRecorder recorder = null;
    private long duration;
    private Context context;
    private File audioFile;
    private ProgressBar volumnView;
    private SoundVolumnThread soundVolumnThread;
    private SoundVolumnHandler soundVolumnHandler;
    /**
     * True means the recording is kept and reported on dismiss; false means the cancel layout is
     * showing and the callback is skipped.
     */
    private boolean activeFlag = true;
    private View recordingLayout;
    private View cancelLayout;
    private VoiceCallback mCallback;

    public VoiceRecordPopup(Context context, View mainView, VoiceCallback callback) {
        this.context = context;
        this.mainView = mainView;
        this.mCallback = callback;
    }

    public static void show(Context context, View mainView, VoiceCallback callback) {
        if (instance != null) {

        }
        // The static reference is replaced without stopping any earlier instance.
        instance = new VoiceRecordPopup(context, mainView, callback);
        instance.init();
    }

    public static void dismiss() {
        if (instance != null) {
            if (instance.soundVolumnThread != null) {
                instance.soundVolumnThread.stopThread();
            }
            try {
                // The polling thread reads the amplitude while holding this same monitor, so it
                // cannot reach the recorder between release and the null assignment; once it sees
                // null, it leaves its loop.
                synchronized (instance) {
                    if (instance.recorder != null) {
                        try {
                            // MediaRecorder.stop throws a RuntimeException when no valid audio was
                            // captured, such as after a very short recording; finally still
                            // releases the recorder, and the outer catch then skips the callback.
                            instance.recorder.stop();
                        } finally {
                            instance.recorder.release();
                            instance.recorder = null;
                        }
                    }
                }
                // duration holds the last value the handler received, in whole seconds, so it can
                // trail the real length by up to one poll interval.
                if (instance.activeFlag) {
                    instance.mCallback.callback(instance.audioFile.getAbsolutePath(), instance.duration);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (instance.popup != null && instance.popup.isShowing()) {
                instance.popup.dismiss();
            }
            instance = null;
        }
    }

    public static void setActive(boolean active) {
        if (instance != null) {
            if (instance.activeFlag != active) {
                instance.activeFlag = active;
                if (instance.activeFlag) {
                    instance.recordingLayout.setVisibility(View.VISIBLE);
                    instance.cancelLayout.setVisibility(View.GONE);
                } else {
                    instance.recordingLayout.setVisibility(View.GONE);
                    instance.cancelLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public void init() {
        View contentView = LayoutInflater.from(context).inflate(
                R.layout.voice_popup, null);
        volumnView = (ProgressBar) contentView
                .findViewById(R.id.voice_volumn_progressbar);
        // The level posted by the thread runs from 0 to 19, so any level of 5 or more shows a full
        // bar: a peak amplitude of 8192 gives 8192 * 20 / 32768 = 5.
        volumnView.setMax(5);
        recordingLayout = contentView.findViewById(R.id.recording_layout);
        cancelLayout = contentView.findViewById(R.id.cancel_layout);

        soundVolumnHandler = new SoundVolumnHandler();
        File cacheDir = FileUtil.getDirectory("cache");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        audioFile = new File(cacheDir, System.currentTimeMillis() + ".m4a");
        recorder = new MediaRecorder();
        // MediaRecorder needs the audio source set before the output format and the encoder after
        // the format, and prepare must follow all of these settings.
        recorder.setAudioSamplingRate(8000);
        recorder.setAudioChannels(1);
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setOutputFile(audioFile.getAbsolutePath());
        // The recorder stops capturing on its own after 60000 ms, that is 60 seconds.
        recorder.setMaxDuration(60000);

        popup = new PopupWindow(contentView, Util.dip2px(context, 150), Util.dip2px(context, 150));
        // With focus and touch turned off, touches keep reaching the views underneath while the
        // popup is showing.
        popup.setFocusable(false);
        popup.setTouchable(false);
        popup.setOutsideTouchable(false);
        soundVolumnThread = new SoundVolumnThread();
        soundVolumnThread.start();
        popup.showAtLocation(mainView, Gravity.CENTER, 0, 0);
        try {
            recorder.prepare();
            recorder.start();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    private class SoundVolumnThread extends Thread {
        Boolean flag = true;
        long startTime = 0;

        public void run() {
            startTime = System.currentTimeMillis();
            while (flag) {
                if (soundVolumnHandler != null) {
                    Message msg = new Message();
                    msg.setData(new Bundle());
                    synchronized (VoiceRecordPopup.this) {
                        if (recorder == null) {
                            break;
                        }
                        // getMaxAmplitude returns the peak since the previous call, at most 32767,
                        // which this scales into the 0 to 19 range.
                        msg.getData().putInt("volumn", recorder.getMaxAmplitude() * 20 / 32768);
                    }
                    msg.getData().putLong("duration", System.currentTimeMillis() - startTime);
                    soundVolumnHandler.sendMessage(msg);
                }
                try {
                    // Each pass sleeps 200 ms, so the bar and duration update about five times a
                    // second.
                    sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        public void stopThread() {
            this.flag = false;
        }
    }

    /**
     * The handler is created in init with no Looper argument, so its messages run on the thread
     * that called init, and that thread must have a Looper.
     */
    private class SoundVolumnHandler extends Handler {
        public void handleMessage(Message msg) {
            volumnView.setProgress(msg.getData().getInt("volumn"));
            // Milliseconds are truncated to whole seconds: 1999 ms gives 1.
            duration = msg.getData().getLong("duration", 0) / 1000;
        }
    }

    public interface VoiceCallback {
        public void callback(String path, long duration);
    }

}
