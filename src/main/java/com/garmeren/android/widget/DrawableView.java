/*
 * Records finger strokes as paths while touchable is set and redraws all of them on each draw.
 * Each ACTION_DOWN starts a new path tagged with the current stroke colour, later moves and the
 * release extend that path, and undo drops the newest one, so a colour change affects only strokes
 * started after it.
 */
package com.garmeren.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A layer to draw on with a finger while touchable; each stroke keeps the colour it was drawn in
 * and undo takes the last one away.
 */
public class DrawableView extends View {

    /**
     * Kept index for index with pathColors: entry i of each list belongs to the same stroke.
     */
    private List<Path> paths = new ArrayList<>();
    private List<Integer> pathColors = new ArrayList<>();
    private Paint paint;
    private int strokeColor;
    private boolean touchable;

    public DrawableView(Context context) {
        super(context);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(6 * context.getResources().getDisplayMetrics().density);
    }

    public boolean canTouchable() {
        return touchable;
    }

    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
    }

    public void undo() {
        if (!paths.isEmpty()) {
            paths.remove(paths.size() - 1);
            // Removed together with the path so the two lists stay aligned.
            pathColors.remove(pathColors.size() - 1);
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchable) {
            // Not consuming the down event leaves the gesture to views underneath, and this view
            // gets no further events of it.
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Path path = new Path();
                path.moveTo(event.getX(), event.getY());
                paths.add(path);
                pathColors.add(strokeColor);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Extends the stroke begun by the last ACTION_DOWN; the release point is added
                // too, so a stroke ends where the finger lifted.
                paths.get(paths.size() - 1).lineTo(event.getX(), event.getY());
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < paths.size(); i++) {
            // One Paint is shared by all strokes, so its colour is set again before each path.
            paint.setColor(pathColors.get(i));
            canvas.drawPath(paths.get(i), paint);
        }
    }
}
