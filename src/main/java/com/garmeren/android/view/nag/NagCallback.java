package com.garmeren.android.view.nag;

/**
 * Result of loading a nag channel: ret 1 with the channel when it loaded, 0 and null when not.
 */
public interface NagCallback {
    /**
     * Test ret before using nag, which is null whenever ret is 0.
     */
    void callback(int ret, NagChannel nag);
}
