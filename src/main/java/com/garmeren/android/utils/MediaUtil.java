/*
 * Reads media properties with platform classes: MediaMetadataRetriever for numeric metadata and a
 * video frame, and MediaExtractor for the first audio track. The audio helpers each scan tracks in
 * order, stop at the first MIME type beginning with "audio/", and fall back to a default or null
 * when none is found or reading fails.
 */
package com.garmeren.android.utils;

import android.graphics.Bitmap;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

public class MediaUtil {
    /**
     * key is a MediaMetadataRetriever METADATA_KEY constant; a stored "90" becomes 90, a missing
     * value gives def, and a value that is not a decimal integer makes parseInt throw.
     */
    public static int getMediaProperty(String path, int key, int def) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(path);
        String prop = mmr.extractMetadata(key);
        // release is wrapped because the platform declares it can throw IOException; the value was
        // already read before this point.
        try {
            mmr.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return prop == null ? def : Integer.parseInt(prop);
    }

    /**
     * 获取视频的一帧图像
     *
     * @param path 视频路径
     */
    public static Bitmap getVideoFrameImage(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Any path beginning with "http", including "https", uses the overload that accepts
        // request headers, here an empty map; everything else is treated as a local path.
        if (path.startsWith("http")) {
            retriever.setDataSource(path, new HashMap());
        } else {
            retriever.setDataSource(path);
        }
        // With no time argument the retriever picks a representative frame, and the result may be
        // null.
        Bitmap bitmap = retriever.getFrameAtTime();
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Returns def when the file has no audio track or setDataSource throws IOException; later
     * audio tracks are ignored.
     */
    public static int getAudioSampleRate(String path, int def) {
        int result = def;
        MediaExtractor mediaExtractor = new MediaExtractor();
        try {
            mediaExtractor.setDataSource(path);
            int numTracks = mediaExtractor.getTrackCount();
            for (int i = 0; i < numTracks; ++i) {
                MediaFormat format = mediaExtractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("audio/")) {
                    result = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same track scan as getAudioSampleRate, reading KEY_CHANNEL_COUNT instead.
     */
    public static int getAudioChannelCount(String path, int def) {
        int result = def;
        MediaExtractor mediaExtractor = new MediaExtractor();
        try {
            mediaExtractor.setDataSource(path);
            int numTracks = mediaExtractor.getTrackCount();
            for (int i = 0; i < numTracks; ++i) {
                MediaFormat format = mediaExtractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("audio/")) {
                    result = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the whole format of the first audio track, or null when there is none or reading
     * fails.
     */
    public static MediaFormat getAudioFormat(String path) {
        MediaFormat result = null;
        MediaExtractor mediaExtractor = new MediaExtractor();
        try {
            mediaExtractor.setDataSource(path);
            int numTracks = mediaExtractor.getTrackCount();
            for (int i = 0; i < numTracks; ++i) {
                MediaFormat format = mediaExtractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("audio/")) {
                    result = format;
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }
}
