package com.garmeren.android.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.util.List;

/**
 * Joins up to JoinLayout.max() member faces into one group avatar: one face fills it, two sit side
 * by side, three or four share a 2x2 grid.
 */
public class JoinBitmaps {

    public static Bitmap createBitmap(int width, int height, List<Bitmap> bitmaps) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // Faces beyond max() are left out; an empty list gives a blank, transparent bitmap.
        int count = Math.min(bitmaps.size(), JoinLayout.max());
        // One face: 1x1; two: 2 columns by 1 row; three or four: 2x2, and with three the bottom
        // right cell stays transparent.
        int columns = count == 1 ? 1 : 2;
        int rows = count <= 2 ? 1 : 2;
        int cellWidth = width / columns;
        int cellHeight = height / rows;
        for (int i = 0; i < count; i++) {
            Bitmap face = bitmaps.get(i);
            // Cells fill row by row: face 2 of a 2x2 grid goes to left 0, top cellHeight.
            int left = i % columns * cellWidth;
            int top = i / columns * cellHeight;
            // The face's centre part with the cell's proportions, so it is cropped, not squeezed.
            float scale = Math.min((float) face.getWidth() / cellWidth, (float) face.getHeight() / cellHeight);
            int srcWidth = (int) (cellWidth * scale);
            int srcHeight = (int) (cellHeight * scale);
            int srcLeft = (face.getWidth() - srcWidth) / 2;
            int srcTop = (face.getHeight() - srcHeight) / 2;
            canvas.drawBitmap(face, new Rect(srcLeft, srcTop, srcLeft + srcWidth, srcTop + srcHeight),
                    new Rect(left, top, left + cellWidth, top + cellHeight), null);
        }
        return result;
    }
}
