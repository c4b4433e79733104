/*
 * BroadcastEvent subtype holding one watch URL string, set in the constructor and only read
 * afterwards.
 */
package io.lanbevio.sdk.event;

public class BroadcastIsLiveEvent extends BroadcastEvent {
    private String mWatchUrl;
    public BroadcastIsLiveEvent(String watchurl){
        this.mWatchUrl = watchurl;
    }

    public String getWatchUrl(){
        return mWatchUrl;
    }
}
