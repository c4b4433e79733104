/*
 * Abstract base for a menu view tied to an Activity. Subclasses build contentView and handle the
 * title, the Entry list, the style code and redrawing.
 */
package com.garmeren.android.widget;

import android.app.Activity;
import android.view.View;

import com.garmeren.android.model.Entry;

import java.util.List;

public abstract class KMenuView {
    protected Activity mActivity;
    protected View contentView;

    public KMenuView(Activity act) {
        mActivity = act;
    }

    public abstract void setTitle(String title);
    public abstract void setData(List<Entry> entry);
    public abstract View getContentView();
    public abstract void setStyle(int style);
    public abstract void redraw();
}
