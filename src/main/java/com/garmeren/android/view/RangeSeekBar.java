/*
 * Maps values onto a horizontal track with toX and back with toValue, draws it, and moves lowValue
 * or highValue under the finger. The span and mode are read once from XML attributes; the setValue
 * calls only change the thumbs and redraw, so the listener hears only touches. In single mode only
 * lowValue moves and highValue keeps its start.
 */
package com.garmeren.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.garmeren.android.R;

/**
 * A seek bar over a span of values (rsb_min to rsb_max in the layout) with one thumb, or with two
 * that choose a range when rsb_mode is "range". The listener hears every move the user makes; in
 * single mode min is the thumb's value and max the top of the span.
 */
public class RangeSeekBar extends View {

    private float minValue;
    private float maxValue;
    private boolean rangeMode;
    private float lowValue;
    private float highValue;
    /**
     * Set on each touch down: whether this gesture moves the high thumb; always false in single
     * mode.
     */
    private boolean draggingHigh;
    private float thumbRadius;
    private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnRangeChangedListener listener;

    public interface OnRangeChangedListener {
        void onRangeChanged(RangeSeekBar view, float min, float max, boolean isFromUser);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RangeSeekBar);
        minValue = a.getFloat(R.styleable.RangeSeekBar_rsb_min, 0);
        maxValue = a.getFloat(R.styleable.RangeSeekBar_rsb_max, 100);
        // Mode 1 means two thumbs; any other value, or none, gives one.
        rangeMode = a.getInt(R.styleable.RangeSeekBar_rsb_mode, 0) == 1;
        a.recycle();
        // The thumbs start at the two ends of the span.
        lowValue = minValue;
        highValue = maxValue;
        float density = context.getResources().getDisplayMetrics().density;
        // Radius and stroke are 10 dp and 3 dp converted to pixels.
        thumbRadius = 10 * density;
        linePaint.setStrokeWidth(3 * density);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        thumbPaint.setColor(Color.rgb(0x33, 0x99, 0xff));
    }

    public void setOnRangeChangedListener(OnRangeChangedListener listener) {
        this.listener = listener;
    }

    public void setValue(float value) {
        lowValue = clamp(value);
        invalidate();
    }

    public void setValue(float min, float max) {
        lowValue = clamp(min);
        highValue = clamp(max);
        invalidate();
    }

    private float clamp(float value) {
        return Math.max(minValue, Math.min(maxValue, value));
    }

    private float toX(float value) {
        // The track is inset by a thumb radius at each end so a thumb at min or max stays wholly
        // inside the padding. Example: 200 px wide, no padding and radius 20 give a 160 px track;
        // with a span of 0 to 100, value 50 sits at 20 + 80 = 100 px.
        float width = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * thumbRadius;
        return getPaddingLeft() + thumbRadius + width * (value - minValue) / (maxValue - minValue);
    }

    private float toValue(float x) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * thumbRadius;
        // Inverse of toX; clamping makes a touch beyond either end give that end's value.
        return clamp(minValue + (x - getPaddingLeft() - thumbRadius) / width * (maxValue - minValue));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Three thumb radii leave room above and below the thumb circle.
        int height = (int) (thumbRadius * 3) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        float low = toX(lowValue);
        float high = rangeMode ? toX(highValue) : low;
        linePaint.setColor(Color.LTGRAY);
        canvas.drawLine(toX(minValue), y, toX(maxValue), y, linePaint);
        linePaint.setColor(Color.rgb(0x33, 0x99, 0xff));
        // The blue part runs between the two thumbs in range mode, and from the start of the track
        // to the thumb in single mode.
        canvas.drawLine(rangeMode ? low : toX(minValue), y, high, y, linePaint);
        canvas.drawCircle(low, y, thumbRadius, thumbPaint);
        if (rangeMode) {
            canvas.drawCircle(high, y, thumbRadius, thumbPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float value = toValue(event.getX());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The thumb nearer the touch moves; with both at one spot, the one on the side
                // touched.
                draggingHigh = rangeMode && Math.abs(value - highValue) < Math.abs(value - lowValue)
                        || rangeMode && highValue == lowValue && value > highValue;
                // Keeps a scrolling parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                // fall through: the touched thumb jumps to the finger
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (draggingHigh) {
                    // The thumbs cannot cross: the high one stops at the low one and the low one
                    // at the high one.
                    highValue = Math.max(lowValue, value);
                } else {
                    lowValue = rangeMode ? Math.min(highValue, value) : value;
                }
                invalidate();
                if (listener != null) {
                    // Called on down, on every move and on up; a cancel goes to super and reports
                    // nothing.
                    listener.onRangeChanged(this, lowValue, rangeMode ? highValue : maxValue, true);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
