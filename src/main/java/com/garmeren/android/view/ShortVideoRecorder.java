package com.garmeren.android.view;

import android.app.Activity;
import android.media.MediaMetadataRetriever;

import com.garmeren.android.utils.MediaUtil;

/**
 * Records a short video in a dialog (the hold-to-record InnerCameraRecorder) and hands back the
 * file with its length; the dialog closes once a clip is delivered.
 */
public class ShortVideoRecorder {

    public interface RecordCallback {
        void onRecord(String videoFile, long duration);
    }

    public static void show(Activity activity, final RecordCallback callback) {
        // The array lets the callback reach the recorder it is passed to, which is assigned only
        // after construction.
        final InnerCameraRecorder[] recorder = new InnerCameraRecorder[1];
        recorder[0] = new InnerCameraRecorder(activity, new InnerCameraRecorder.RecordCallback() {
            @Override
            public void onRecord(String videoPath) {
                // The dialog is closed before the caller hears of the clip, so the caller can open
                // its own screen.
                recorder[0].close();
                if (callback != null)
                    callback.onRecord(videoPath, durationOf(videoPath));
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onClose() {
            }
        });
        recorder[0].popup();
    }

    // The clip's length in milliseconds.
    private static long durationOf(String path) {
        // The duration key reports milliseconds.
        return MediaUtil.getMediaProperty(path, MediaMetadataRetriever.METADATA_KEY_DURATION, 0);
    }
}
