/*
 * Carries a stream type, an int rtmpOnly value and a live flag, all set together.
 */
package com.garmeren.android.events.broadcast;

public class StreamTargetChangeEvent {
    public int streamType;
    public int rtmpOnly;
    public boolean isLive;

    public StreamTargetChangeEvent(int type, int rtmponly, boolean isrtmpLive) {
        streamType = type;
        rtmpOnly = rtmponly;
        isLive = isrtmpLive;
    }
}
