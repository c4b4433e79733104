package com.garmeren.android.common.push;

import android.content.Context;

/**
 * Implemented by the push plugin that PluginManager loads; PushProxy forwards to it.
 */
public interface PushCore {
    /**
     * register and unregister take a Context; the id lookup does too.
     */
    void register(Context context);
    void unregister(Context context);
    String getPushId(Context context);
}
