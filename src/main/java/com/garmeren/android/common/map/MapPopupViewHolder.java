/*
 * Base for marker popups: holds the popup view, and subclasses fill it from a MapPoint in
 * bindData.
 */
package com.garmeren.android.common.map;

import android.view.View;

public abstract class MapPopupViewHolder {
    public View popupView;

    public MapPopupViewHolder(View popupView) {
        this.popupView = popupView;
    }

    public abstract void bindData(MapPoint mapPoint);
}
