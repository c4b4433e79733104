/*
 * Immutable value holding a single int flag, set once by the constructor.
 */
package com.garmeren.module.zorro;

public class ZorroChangeFragmentEvent {
    public final int flag;

    public ZorroChangeFragmentEvent(int flag) {
        this.flag = flag;
    }
}
