package com.garmeren.android.widget;

/**
 * How a group avatar is put together from its members' faces.
 */
public class JoinLayout {

    /**
     * The most member faces one group avatar shows.
     */
    public static int max() {
        // JoinBitmaps' 2x2 grid has room for exactly this many faces.
        return 4;
    }
}
