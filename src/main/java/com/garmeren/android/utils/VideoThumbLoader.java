/*
 * Produces a thumbnail for a video URL, reusing a cached ".thumb" file in the "video" directory
 * when one exists, otherwise extracting a frame on this thread. load() picks the path; run() signs
 * the URL, grabs a frame, saves it to path and reports it. triggerStop() may be called from
 * another thread to silence the bitmap callback and release the retriever.
 */
package com.garmeren.android.utils;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.garmeren.android.transfer.TransferMgr;

import java.io.File;
import java.util.HashMap;

public class VideoThumbLoader extends Thread {
    public LoadCallback mCallback;
    public String url;
    public MediaMetadataRetriever retriever;
    /**
     * Only gates the bitmap callback: after triggerStop the thumbnail is still saved and finish()
     * still fires.
     */
    public boolean running = true;
    public String path;

    public VideoThumbLoader(String url, LoadCallback callback) {
        this.url = url;
        mCallback = callback;
    }

    @Override
    public void run() {
        retriever = new MediaMetadataRetriever();
        String signedUrl = TransferMgr.signUrl(url);
        Bitmap bitmap = null;
        try {
            retriever.setDataSource(signedUrl, new HashMap<>());
            bitmap = retriever.getFrameAtTime();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (Exception ex) {
                // release failures are ignored
            }
        }

        // A failed extraction leaves bitmap null, so nothing is saved, yet finish() is still
        // reported.
        if (bitmap != null) {
            File file = new File(path);
            FileUtil.saveBitmap(bitmap, file);
            if (running && null != mCallback) {
                mCallback.callback(bitmap);
            }
        }
        if (null != mCallback) {
            mCallback.finish();
        }
    }

    public void triggerStop() {
        running = false;
        if (retriever != null) {
            try {
                retriever.release();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void load() {
        String fileName = Util.parseFileName(url);
        File directory = FileUtil.getDirectory("video");
        File thumb = new File(directory, fileName + ".thumb");

        if (!directory.exists()) {
            directory.mkdirs();
        }
        // On a cache hit only callback(File) fires; initial() and finish() are never called.
        if (thumb.exists()) {
            if (mCallback != null) {
                mCallback.callback(thumb);
            }
        } else {
            // Must be set before start(), because run() saves the thumbnail to this path.
            path = thumb.getAbsolutePath();
            // initial() runs after start(), so the thread may already be finished when the
            // callback receives the loader.
            start();
            if (mCallback != null) {
                mCallback.initial(this);
            }
        }
    }

    public interface LoadCallback {
        void initial(VideoThumbLoader loader);

        void callback(Bitmap bitmap);

        void callback(File file);

        void finish();
    }
}
