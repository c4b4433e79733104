// Plain stand-in for the FileBitmapDecoderFactory class of the LargeImage library
// (com.shizhefei.view.largeimage.factory), which the package registry does not serve: only the part
// of it this app uses.
package com.shizhefei.view.largeimage.factory;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * An image file to decode, sampled down to fit a size.
 */
public class FileBitmapDecoderFactory {
    private final File mFile;

    public FileBitmapDecoderFactory(File file) {
        mFile = file;
    }

    /**
     * Decodes the file at the largest power-of-two reduction that fits maxWidth x maxHeight;
     * null when it cannot be decoded.
     */
    public Bitmap decode(int maxWidth, int maxHeight) {
        String path = mFile.getAbsolutePath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sampleSize = 1;
        while (options.outWidth / sampleSize > maxWidth || options.outHeight / sampleSize > maxHeight) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
