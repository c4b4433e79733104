package com.garmeren.android.transfer;

/**
 * Told about the files of an upload queue: each file uploaded, with the time its upload started,
 * and the count of files still waiting out of the total queued.
 */
public interface TransferQueueListener {
    /**
     * count is the files still waiting, not the files done; e.g. 2 of 5 means three have been
     * uploaded.
     */
    void onProgress(int count, int total);

    void onSuccess(String bucket, String path, String key, Long startTime);

    void onFailure();
}
