/*
 * Draws 27 index letters in equal rows and turns the finger's height into a row index;
 * onTouchEvent updates touchedIndex, which onDraw uses to colour the touched letter, and reports
 * changes to the listener. Measuring asks for 1.5 text heights per letter, but drawing and touch
 * both split whatever height the view really gets.
 */
package com.garmeren.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A column of the letters A to Z and # beside a list. Touching or sliding along it tells the
 * listener the letter under the finger (touched true) each time it changes, and the last letter
 * with touched false on release.
 */
public class IndexSliderBar extends View {

    private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Row of the letter under the finger, or -1 when nothing is touched.
     */
    private int touchedIndex = -1;
    private OnTouchLetterChangeListenner listener;

    public interface OnTouchLetterChangeListenner {
        void onTouchLetterChange(boolean isTouched, String letter);
    }

    public IndexSliderBar(Context context) {
        this(context, null);
    }

    public IndexSliderBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 12 scaled pixels, so the letters follow the user's font size setting.
        paint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnTouchLetterChangeListenner(OnTouchLetterChangeListenner listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: at a scaled density of 2 the text is 24 px, a row 36 px, and the wanted height
        // 27 × 36 = 972 px plus padding.
        int letterHeight = (int) (paint.getTextSize() * 1.5f);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(letterHeight * LETTERS.length + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float letterHeight = (float) (getHeight() - getPaddingTop() - getPaddingBottom()) / LETTERS.length;
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(i == touchedIndex ? Color.rgb(0x33, 0x99, 0xff) : Color.GRAY);
            // ascent is negative, so this puts the middle of the glyphs at the middle of the row.
            float baseline = getPaddingTop() + letterHeight * i + (letterHeight - paint.ascent() - paint.descent()) / 2;
            canvas.drawText(LETTERS[i], getWidth() / 2f, baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float letterHeight = (float) (getHeight() - getPaddingTop() - getPaddingBottom()) / LETTERS.length;
        int index = (int) ((event.getY() - getPaddingTop()) / letterHeight);
        // Touches above or below the letters count as the first or last row. Example: 540 px of
        // rows gives 20 px each; y = 100 gives row 5, "F".
        index = Math.max(0, Math.min(LETTERS.length - 1, index));
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // The listener hears only changes of letter, not every move within one row.
                if (index != touchedIndex) {
                    touchedIndex = index;
                    invalidate();
                    if (listener != null) {
                        listener.onTouchLetterChange(true, LETTERS[index]);
                    }
                }
                // Claiming the down event is what brings the later MOVE and UP events here.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null && touchedIndex >= 0) {
                    listener.onTouchLetterChange(false, LETTERS[touchedIndex]);
                }
                touchedIndex = -1;
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }
}
