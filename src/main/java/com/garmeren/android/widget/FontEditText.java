package com.garmeren.android.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An EditText in the same asset font as FontTextView.
 */
public class FontEditText extends EditText {

    public FontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The font is loaded from assets for each instance; createFromAsset throws if the file is
        // missing.
        setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/MuseoSans-500.otf"));
    }
}
