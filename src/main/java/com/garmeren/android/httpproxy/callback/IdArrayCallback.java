package com.garmeren.android.httpproxy.callback;

/**
 * Receives an array of ids. This is its only one-argument hook, so callback(null) stays
 * unambiguous; a network failure calls the inherited callback() instead.
 */
public class IdArrayCallback extends BaseCallback {
    /**
     * Does nothing unless overridden; a failure arrives through callback() instead.
     */
    public void callback(long[] ids) {

    }
}
