package com.garmeren.android.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView drawn in a font from the app's assets (assets/fonts/); MuseoSans-500 unless a
 * caller sets another.
 */
public class FontTextView extends TextView {

    public FontTextView(Context context) {
        super(context);
        setFontTypeFace("MuseoSans-500.otf");
    }

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFontTypeFace("MuseoSans-500.otf");
    }

    public void setFontTypeFace(String assetFont) {
        // assetFont is a file name under assets/fonts/ with its extension, e.g.
        // "MuseoSans-500.otf"; a missing file makes createFromAsset throw.
        setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/" + assetFont));
    }
}
