/*
 * Immutable value bundling a play state, a URL string and an int flag, all assigned once by the
 * constructor.
 */
package com.garmeren.module.zorro;

public class ZorroEvent {
    public final boolean isPlay;
    public final String url;
    public final int flag;
    public ZorroEvent(boolean isPlay,String url,int flag){
        this.isPlay = isPlay;
        this.url = url;
        this.flag = flag;
    }

}
