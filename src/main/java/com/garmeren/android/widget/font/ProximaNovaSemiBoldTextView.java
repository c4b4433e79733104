/*
 * Each instance is built in code from a Context alone and gets its typeface from the app's asset
 * file as it is constructed.
 */
package com.garmeren.android.widget.font;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 * A TextView in Proxima Nova Semibold, from assets/fonts/.
 */
public class ProximaNovaSemiBoldTextView extends TextView {

    public ProximaNovaSemiBoldTextView(Context context) {
        super(context);
        setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/ProximaNova-Semibold.otf"));
    }
}
