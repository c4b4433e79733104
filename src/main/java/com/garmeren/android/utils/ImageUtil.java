package com.garmeren.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtil {

    /**
     * A blurred copy of the bitmap: three box-blur passes of the given radius over rows and
     * columns, which comes close to a Gaussian blur. With reuse and a mutable bitmap the pixels
     * are blurred in place and the same bitmap is returned.
     */
    public static Bitmap blurImage(Bitmap source, int radius, boolean reuse) {
        // The copy is ARGB_8888 and mutable because setPixels needs a mutable bitmap; the source
        // is changed only with reuse.
        Bitmap bitmap = reuse && source.isMutable() ? source : source.copy(Bitmap.Config.ARGB_8888, true);
        // With a radius below 1 the copy, or the reused source, comes back unblurred.
        if (radius < 1)
            return bitmap;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        // Sized to the longer side so one buffer holds any row or column.
        int[] buffer = new int[Math.max(w, h)];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int pass = 0; pass < 3; pass++) {
            for (int y = 0; y < h; y++) {
                boxBlur(pixels, y * w, 1, w, radius, buffer);
            }
            for (int x = 0; x < w; x++) {
                boxBlur(pixels, x, w, h, radius, buffer);
            }
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Averages each of the count pixels at offset, offset+step, ... over the window of radius
     * pixels either side (clamped at the edges), per ARGB channel.
     */
    private static void boxBlur(int[] pixels, int offset, int step, int count, int radius, int[] out) {
        long a = 0, r = 0, g = 0, b = 0;
        // Radius 2 averages 5 pixels.
        int window = radius * 2 + 1;
        // Positions outside the line repeat the edge pixel: with radius 2, pixel 0 counts three
        // times in the first sum.
        for (int i = -radius; i <= radius; i++) {
            int p = pixels[offset + clamp(i, count) * step];
            // The unsigned shift is needed for alpha: with >> an opaque pixel would give a
            // negative value.
            a += p >>> 24;
            r += (p >> 16) & 0xff;
            g += (p >> 8) & 0xff;
            b += p & 0xff;
        }
        for (int i = 0; i < count; i++) {
            // Results go to out, not pixels, because the sliding sum still needs the unblurred
            // neighbours; integer division rounds each channel down.
            out[i] = (int) (a / window) << 24 | (int) (r / window) << 16 | (int) (g / window) << 8 | (int) (b / window);
            // The window slides one step: the pixel at i+radius+1 enters and the one at i-radius
            // leaves, both clamped to the line.
            int add = pixels[offset + clamp(i + radius + 1, count) * step];
            int remove = pixels[offset + clamp(i - radius, count) * step];
            a += (add >>> 24) - (remove >>> 24);
            r += ((add >> 16) & 0xff) - ((remove >> 16) & 0xff);
            g += ((add >> 8) & 0xff) - ((remove >> 8) & 0xff);
            b += (add & 0xff) - (remove & 0xff);
        }
        for (int i = 0; i < count; i++) {
            pixels[offset + i * step] = out[i];
        }
    }

    private static int clamp(int i, int count) {
        return i < 0 ? 0 : (i >= count ? count - 1 : i);
    }

    public static byte[] bmpToByteArray(Bitmap bitmap) {
        return bmpToByteArray(bitmap, false);
    }

    /**
     * The bitmap as PNG bytes; with recycle the bitmap is recycled afterwards.
     */
    public static byte[] bmpToByteArray(Bitmap bitmap, boolean recycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG ignores the quality; the bitmap is recycled only after compress has read its pixels.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        if (recycle)
            bitmap.recycle();
        return out.toByteArray();
    }

    /**
     * A bitmap whose JPEG encoding fits in maxBytes: the quality is lowered step by step, and
     * when even the lowest does not fit the image is halved in size and tried again.
     */
    public static Bitmap compressBitmap(Bitmap bitmap, int maxBytes) {
        Bitmap current = bitmap;
        while (true) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Nine tries per size, from quality 90 down to 10.
            for (int quality = 90; quality >= 10; quality -= 10) {
                out.reset();
                current.compress(Bitmap.CompressFormat.JPEG, quality, out);
                if (out.size() <= maxBytes)
                    return BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
            }
            // Halving stops at one pixel, since a 1-pixel side would halve to 0; then the
            // quality-10 encoding is returned even when it exceeds maxBytes.
            if (current.getWidth() <= 1 || current.getHeight() <= 1)
                return BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
            current = Bitmap.createScaledBitmap(current, current.getWidth() / 2, current.getHeight() / 2, true);
        }
    }

    /**
     * An image from the app's assets, or null when it is missing.
     */
    public static Bitmap loadAssetsImage(Context context, String path) {
        InputStream in = null;
        try {
            in = context.getAssets().open(path);
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing left to do
                }
            }
        }
    }

    public static Bitmap scaleImage(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Scales the bitmap to width x height and writes it to the file as JPEG (quality 90).
     */
    public static void saveScaleImage(Bitmap bitmap, int width, int height, File file) throws IOException {
        Bitmap scaled = scaleImage(bitmap, width, height);
        FileOutputStream out = new FileOutputStream(file);
        try {
            scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            // Closed in finally so the file is released even when compress throws.
            out.close();
        }
    }
}
