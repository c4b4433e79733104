package com.garmeren.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView whose text has an outline: drawn once as a stroke (shaded from top to bottom between
 * two colours) and then filled on top.
 */
public class StrokeTextView extends TextView {

    private int strokeColor;
    private int strokeEndColor;
    private int strokeWidth;

    public StrokeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Colours as "#rrggbb"; the stroke width in pixels and the text size in sp.
     */
    public void setStyle(String textColor, String strokeColor, String strokeEndColor, int strokeWidth, int textSize) {
        // parseColor throws IllegalArgumentException on a string it cannot read.
        setTextColor(Color.parseColor(textColor));
        this.strokeColor = Color.parseColor(strokeColor);
        this.strokeEndColor = Color.parseColor(strokeEndColor);
        this.strokeWidth = strokeWidth;
        // In sp, so the text follows the user's font size setting.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
    }

    /**
     * Radius and offsets in pixels; the colour as a string, as in setStyle.
     */
    public void setShadowLayer(int radius, int dx, int dy, String color) {
        setShadowLayer(radius, dx, dy, Color.parseColor(color));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The outline is drawn first and the fill on top; swapped, the stroke would cover the
        // inner part of the letters.
        if (strokeWidth > 0) {
            Paint paint = getPaint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            // The gradient spans the view's full height, not just the glyphs', and is rebuilt on
            // each draw.
            paint.setShader(new LinearGradient(0, 0, 0, getHeight(), strokeColor, strokeEndColor, Shader.TileMode.CLAMP));
            super.onDraw(canvas);
            // getPaint is the paint the fill pass also uses, so style and shader are put back
            // before it.
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(null);
        }
        super.onDraw(canvas);
    }
}
