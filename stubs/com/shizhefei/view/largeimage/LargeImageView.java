// Plain stand-in for the LargeImageView of the LargeImage library (com.shizhefei.view.largeimage),
// which the package registry does not serve: only the part of it this app uses. It shows the whole
// image once, sampled down, instead of decoding tiles.
package com.shizhefei.view.largeimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.shizhefei.view.largeimage.factory.FileBitmapDecoderFactory;

/**
 * Shows an image file scaled to fit, decoded at no more than the view's (or, before layout, the
 * screen's) size.
 */
public class LargeImageView extends ImageView {

    public LargeImageView(Context context) {
        this(context, null);
    }

    public LargeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdjustViewBounds(true);
        setScaleType(ScaleType.FIT_CENTER);
    }

    public void setImage(FileBitmapDecoderFactory factory) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int maxWidth = getWidth() > 0 ? getWidth() : metrics.widthPixels;
        int maxHeight = getHeight() > 0 ? getHeight() : metrics.heightPixels;
        Bitmap bitmap = factory.decode(Math.max(1, maxWidth), Math.max(1, maxHeight));
        setImageBitmap(bitmap);
    }
}
