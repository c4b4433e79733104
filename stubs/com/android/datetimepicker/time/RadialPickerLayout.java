// Plain stand-in for the RadialPickerLayout view of the datetimepicker library
// (com.android.datetimepicker.time), which the package registry does not serve: only the part of it
// this app uses. The platform's time picker is the picking view.
package com.android.datetimepicker.time;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TimePicker;

/**
 * The view the time is picked in.
 */
public class RadialPickerLayout extends TimePicker {
    public RadialPickerLayout(Context context) {
        super(context);
    }

    public RadialPickerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
