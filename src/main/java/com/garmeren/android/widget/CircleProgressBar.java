package com.garmeren.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A ProgressBar drawn as a ring: a faint full circle with the progress (0 to max, 100 by default)
 * as an arc clockwise from the top.
 */
public class CircleProgressBar extends ProgressBar {

    private Paint trackPaint;
    private Paint arcPaint;
    private RectF oval = new RectF();

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        // No default style: the platform's one makes the bar an indeterminate spinner.
        super(context, attrs, 0);
        // 4 dp, e.g. 8 px at density 2.
        float stroke = 4 * context.getResources().getDisplayMetrics().density;
        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        // White at alpha 80 of 255, about 31% opaque.
        trackPaint.setColor(Color.argb(80, 255, 255, 255));
        // A copy of the track paint, so the arc keeps the same width and style and only the colour
        // differs.
        arcPaint = new Paint(trackPaint);
        arcPaint.setColor(Color.WHITE);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // A stroke is centred on its path; insetting by half its width keeps the ring inside the
        // padding.
        float half = trackPaint.getStrokeWidth() / 2;
        oval.set(getPaddingLeft() + half, getPaddingTop() + half,
                getWidth() - getPaddingRight() - half, getHeight() - getPaddingBottom() - half);
        canvas.drawOval(oval, trackPaint);
        // -90 degrees is the top; e.g. progress 25 of 100 sweeps 90 degrees.
        canvas.drawArc(oval, -90, 360f * getProgress() / getMax(), false, arcPaint);
    }
}
