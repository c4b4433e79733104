package com.garmeren.android.transfer;

/**
 * Told how a single upload ended; id is the upload's stream entry id.
 */
public interface TransferUploadListener {
    void onSuccess(Long id, String path, String key);

    /**
     * Only the id is passed, so callers match the failure to the entry they started.
     */
    void onFailure(Long id);
}
