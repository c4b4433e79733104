/*
 * Draws a stored bitmap over each video frame, passing rotation and the EGL utility on to
 * OverlayEffect.
 */
package org.m4m.effects;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import org.m4m.domain.graphics.IEglUtil;

/**
 *  This effect overlays the video with an image stretched over the whole frame.
 */
public class ImageOverlayEffect extends OverlayEffect {

	Bitmap mBitmap;
	private Paint paint;
	
	public ImageOverlayEffect(int rotation, Bitmap bitmap, IEglUtil eglUtill) {
		super(rotation, eglUtill);
		mBitmap = bitmap;
        paint = new Paint();
        // Filtering smooths the bitmap when it is scaled to the frame size.
        paint.setFilterBitmap(true);
	}

	@Override
	protected void drawCanvas(Canvas canvas) {
		Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// The destination covers the whole canvas, so the bitmap's aspect ratio is not kept.
		Rect dst = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
		canvas.drawBitmap(mBitmap, src, dst, paint);
	}

}
