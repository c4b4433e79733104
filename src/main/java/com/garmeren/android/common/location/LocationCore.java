package com.garmeren.android.common.location;

import android.content.Context;

/**
 * Implemented by the location plugin that PluginManager loads; LocationProxy drives it.
 */
public interface LocationCore {
    /**
     * The listener given here receives every position the plugin reports.
     */
    void init(Context context, OnLocationChangedListener listener);
    void begin(boolean gps);
    void stop();
    void destroy();
}
