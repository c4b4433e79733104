/*
 * Animates a stroke around the border of a given rectangle. start builds a closed rectangular
 * path, then a linear ValueAnimator moves fraction from 0 to 1 over the duration, and each draw
 * strokes that share of the path's length. Calling start again cancels the running animation and
 * begins anew from the corner.
 */
package com.garmeren.android.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * A timer drawn as a frame: over the duration a line runs clockwise round the edge of a w x h
 * rectangle, from the top left corner until it closes.
 */
public class PathView extends View {

    private Paint paint;
    private Path path = new Path();
    private Path drawn = new Path();
    private PathMeasure measure = new PathMeasure();
    /**
     * Milliseconds; read only by start, so a change applies from the next start on.
     */
    private long duration = 8000;
    private float fraction;
    private ValueAnimator animator;

    public PathView(Context context) {
        this(context, null);
    }

    public PathView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void start(int width, int height) {
        // The corners sit half the stroke width inside so the whole line shows; at density 2 the
        // stroke is 8 px and the top edge runs at y = 4.
        float half = paint.getStrokeWidth() / 2;
        path.reset();
        path.moveTo(half, half);
        path.lineTo(width - half, half);
        path.lineTo(width - half, height - half);
        path.lineTo(half, height - half);
        path.close();
        measure.setPath(path, false);
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(0f, 1f).setDuration(duration);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                fraction = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawn.reset();
        // Copies the first length times fraction of the path into drawn, just emptied; before any
        // start the measure has no path and nothing is drawn.
        measure.getSegment(0, measure.getLength() * fraction, drawn, true);
        canvas.drawPath(drawn, paint);
    }
}
