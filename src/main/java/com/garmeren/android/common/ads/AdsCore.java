/*
 * Contract for an ads plugin: insert ads into a layout in one of three styles, then release them.
 */
package com.garmeren.android.common.ads;

import android.app.Activity;
import android.view.ViewGroup;

public interface AdsCore {
    int LAYOUT_BARNER = 0;
    int LAYOUT_RECTANGLE = 1;
    int LAYOUT_AUTO = 2;
    void insertAds(Activity activity, ViewGroup layout, int style);
    void destroy();
}
