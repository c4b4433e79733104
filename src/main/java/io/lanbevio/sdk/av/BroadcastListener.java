package io.lanbevio.sdk.av;

import io.lanbevio.sdk.exception.LanbevioException;

/**
 * Told how a broadcast goes. Calls come from the broadcaster's worker threads.
 */
public interface BroadcastListener {

    /** Capture has started. */
    void onBroadcastStart();

    /** The first segment and the live playlist are up: url is the live playlist's address. */
    void onBroadcastLive(String url);

    /** The video bitrate now in use. */
    void onBitrate(int bitrate);

    /** A segment has been uploaded. */
    void onSegmentUpload();

    /** A playlist has been uploaded; the final one has "vod" in its address. */
    void onM3u8Uploaded(String url);

    /** The cover picture of the broadcast has been uploaded. */
    void onThumbnailUploaded(String url);

    /** Capture has stopped; the uploads still pending go on. */
    void onBroadcastStop();

    /** count uploads are still pending out of total queued since the start. */
    void onUploadProgress(int count, int total);

    /** Capture has stopped and every upload is done. */
    void onBroadcastComplete();

    /**
     * Reported for FLV output, for an encoder start failure and for each failed upload; recording
     * is not stopped by it.
     */
    void onBroadcastError(LanbevioException error);
}
