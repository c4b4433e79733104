package com.garmeren.android.utils;

import com.garmeren.android.R;

public class Constant {
    /** Five minutes in milliseconds: a live "-.m3u8" chat older than this counts as ended. */
    public static final long FIVE_MINUTES = 5 * 60 * 1000L;

    /** One day in milliseconds. */
    public static final long TIME_ONE_DAY = 24 * 60 * 60 * 1000L;

    /** How long a cached discover/list answer stays fresh when the server sends no exptime. */
    public static final long EXPIRE_TIME_DISCOVER = 10 * 60 * 1000L;

    /** Default red map marker. */
    public static final int R_mipmap_map_pin_red = R.mipmap.map_pin_red;

    /**
     * Video quality values, parallel to R.array.video_quality_names (Low, Medium, High).
     */
    public static final float[] VIDEO_QUALITY_VALUES = new float[]{1.5f, 3.0f, 4.5f};
}
