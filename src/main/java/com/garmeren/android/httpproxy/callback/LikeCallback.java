package com.garmeren.android.httpproxy.callback;

import com.garmeren.android.model.Like;

/**
 * Receives the like (room) a request returned, or null when it failed.
 */
public class LikeCallback extends BaseCallback {
    /**
     * Does nothing unless overridden; check like for null before use.
     */
    public void callback(Like like) {

    }
}
