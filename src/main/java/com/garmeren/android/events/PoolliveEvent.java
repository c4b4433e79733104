package com.garmeren.android.events;

/**
 * Carries the tab index the home page should switch to.
 */
public class PoolliveEvent {
    /**
     * An index into the home page's tabs. It must be below the tab count.
     */
    public int flag;

    public PoolliveEvent(int flag) {
        this.flag = flag;
    }
}
