/*
 * Holds children that can be dragged with a finger. Each child added through addView(View) is
 * given an 80dp square size, placed 150dp from the top and left, and given one shared touch
 * listener that moves it by raw screen deltas. Because onLayout does nothing, children keep
 * whatever bounds the listener last set. An optional OnDragListener receives the child's center in
 * parent coordinates on press and on release.
 */
package com.garmeren.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.garmeren.android.utils.Util;

public class ViewDragLayout extends FrameLayout {
    private float mStartX;
    private float mStartY;
    private OnDragListener onDragListener;
    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Raw coordinates are screen based, so they do not shift as the view moves
                    // under the finger the way view-relative ones would.
                    mStartX = event.getRawX();
                    mStartY = event.getRawY();
                    if (onDragListener != null)
                        onDragListener.onPress(v, (v.getLeft() + v.getRight()) / 2, (v.getTop() + v.getBottom()) / 2);
                    break;

                case MotionEvent.ACTION_MOVE: {
                    // All four edges move by the same whole-pixel delta, which keeps the size
                    // fixed; for example, rawX going from 100 to 112 moves the view 12 px right.
                    float l = v.getLeft() + (int) (event.getRawX() - mStartX);
                    float t = v.getTop() + (int) (event.getRawY() - mStartY);
                    float r = v.getRight() + (int) (event.getRawX() - mStartX);
                    float b = v.getBottom() + (int) (event.getRawY() - mStartY);
                    v.layout((int) l, (int) t, (int) r, (int) b);
                    // Resetting the start point makes the next move apply only its new increment
                    // rather than the total offset from the press.
                    mStartX = event.getRawX();
                    mStartY = event.getRawY();
                }
                break;
                case MotionEvent.ACTION_UP:
                    if (onDragListener != null)
                        onDragListener.onDrop(v, (v.getLeft() + v.getRight()) / 2, (v.getTop() + v.getBottom()) / 2);
                    break;

                default:
                    break;
            }
            // Returning true consumes every event, so this view keeps getting the MOVE and UP
            // events of the gesture.
            return true;
        }
    };

    public ViewDragLayout(Context context) {
        super(context);
    }

    public ViewDragLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewDragLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnDragListener(OnDragListener listener) {
        onDragListener = listener;
    }

    // Children are positioned manually while dragging, so no layout pass is done here.
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {

    }

    @Override
    public void addView(View view) {
        LayoutParams layoutParams = new LayoutParams(Util.dip2px(getContext(), 80), Util.dip2px(getContext(), 80));
        view.setOnTouchListener(onTouchListener);
        // addViewInLayout adds the child without requesting a layout pass, and the explicit layout
        // call below gives it bounds, since onLayout never will.
        super.addViewInLayout(view, getChildCount(), layoutParams);
        view.layout(Util.dip2px(getContext(), 150), Util.dip2px(getContext(), 150)
                , Util.dip2px(getContext(), 150) + layoutParams.width, Util.dip2px(getContext(), 150) + layoutParams.height);
        super.invalidate();
    }

    public interface OnDragListener {
        void onPress(View view, int centerX, int centerY);

        void onDrop(View view, int centerX, int centerY);
    }

}
