package net.jalrivo.ffmpegwrapper;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;

import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.MediaUtil;

import java.io.File;

/**
 * Thin bridge to the native FFmpegWrapper library for cutting a video into segments.
 */
public class SegmentWrapper {
    static {
        System.loadLibrary("FFmpegWrapper");
    }

    /**
     * Static handle so the native progress callback can reach the running instance; the newest
     * constructed instance replaces any earlier one.
     */
    private static SegmentWrapper wrapper;

    private onProgressListener onProgressListener;

    public void setOnProgressListener(onProgressListener onProgressListener) {
        this.onProgressListener = onProgressListener;
    }

    public SegmentWrapper() {
        wrapper = this;
    }

    public void setDuration(int sec) {
        nativeSetDuration(sec);
    }

    public interface onProgressListener {
        void onProgress(int progress);

        void onCompleted(boolean status);
    }

    public native void nativeSetDuration(int sec);

    public native void nativeCutSegment(String src, String dst);

    private long inputSize;
    private String inputPath;
    private String outputPath;

    /**
     * Writes a 720x720 thumbnail beside the output by swapping "m3u8" for "jpg" in its path, then
     * cuts if the source file exists or is a URL. Completion is reported as success only when the
     * output was written.
     */
    public void cutSegment(String src, String dst) {
        inputPath = src;
        outputPath = dst;

        Bitmap bitmap = MediaUtil.getVideoFrameImage(inputPath);
        if (bitmap != null) {
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, 720, 720);
            FileUtil.saveBitmap(bitmap, new File(outputPath.replaceAll("m3u8",
                    "jpg")));
        }

        File inputFile = new File(inputPath);
        if (inputFile.exists() || inputPath.startsWith("http")) {
            inputSize = inputFile.length();
            nativeCutSegment(src, dst);
        }

        if (onProgressListener != null) {
            onProgressListener.onCompleted(new File(outputPath).exists());
        }

        // Cleared after the cut, so native progress arriving later would hit a null handle.
        wrapper = null;
    }

    /**
     * Progress comes from native code as a count against the input file size. For example,
     * 5,000,000 of a 10,000,000 byte file gives 50. A URL's size is unknown, so it reports 0.
     */
    public static void onNativeProgress(int progress) {
        wrapper.onProgressListener.onProgress(wrapper.inputSize > 0 ? (int) (progress * 100L / wrapper.inputSize) : 0);
    }
}
