/*
 * Event carrying whether a cash or a diamond price should be set, defaulting to cash.
 */
package com.garmeren.module.ama;

public class GoSetPointEvent {
    public static final int TYPE_CASH = 0;
    public static final int TYPE_DIAMOND = 1;

    public int type = TYPE_CASH;

    public GoSetPointEvent(int type) {
        this.type = type;
    }
}
