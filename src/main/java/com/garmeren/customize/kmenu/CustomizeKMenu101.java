/*
 * A KMenuView variant that shows its child entries as one block of text. getContentView creates a
 * single TextView with text size 18 on its first call, and setData writes each entry's title into
 * it, one title per line. Style, title and redraw do nothing.
 */
package com.garmeren.customize.kmenu;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.garmeren.android.model.Entry;
import com.garmeren.android.widget.KMenuView;

import java.util.List;

public class CustomizeKMenu101 extends KMenuView {
    private TextView tv;

    public CustomizeKMenu101(Activity act) {
        super(act);
    }

    @Override
    public void setStyle(int style) {

    }

    @Override
    public View getContentView() {
        // The view is built once and reused, so every later call returns the same TextView.
        if (tv == null) {
            tv = new TextView(mActivity);
            tv.setTextSize(18);
        }
        return tv;
    }

    @Override
    public void setData(List<Entry> children) {
        // tv is created only in getContentView, so that must run before this. Each call appends to
        // the existing text, and a null list adds nothing.
        if (children != null) {
            for (Entry entry : children) {
                tv.append(entry.getTitle());
                tv.append("\n");
            }
        }
    }

    @Override
    public void setTitle(String title) {

    }

    @Override
    public void redraw() {

    }
}
