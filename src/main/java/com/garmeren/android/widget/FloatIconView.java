/*
 * Shows an image as a draggable overlay window. Each move shifts the window's layout position by
 * the finger's raw-coordinate delta and pushes it through the WindowManager. setWindowParams must
 * supply the LayoutParams the view was added with before any drag, because moves write into that
 * object. A release within 100 ms of the press counts as a click, and every other event also
 * notifies the optional IconTouchListener.
 */
package com.garmeren.android.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * Floating icon view shown as a WindowManager overlay, draggable by touch.
 */

public class FloatIconView extends ImageView {
    private WindowManager windowManager;
    private WindowManager.LayoutParams windowManagerParams;
    /**
     * Raw screen coordinates of the last processed touch point. They are reset after each move, so
     * each delta covers only the latest step.
     */
    private float mStartX;
    private float mStartY;
    private long mStartTime;
    private View.OnClickListener mClickListener;
    private IconTouchListener iconTouchListener;

    public FloatIconView(Context context) {
        super(context);
        windowManager = (WindowManager) getContext().getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);
    }

    public void setWindowParams(WindowManager.LayoutParams param) {
        windowManagerParams = param;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final Rect frame = new Rect();
        getWindowVisibleDisplayFrame(frame);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mStartX = event.getRawX();
                mStartY = event.getRawY();
                mStartTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_MOVE:
                // Example: x is 100 and the last raw X was 50. A move to raw X 58 makes x 108, and
                // 58 becomes the new reference.
                windowManagerParams.x = windowManagerParams.x + (int) (event.getRawX() - mStartX);
                windowManagerParams.y = windowManagerParams.y + (int) (event.getRawY() - mStartY);
                windowManager.updateViewLayout(this, windowManagerParams);
                mStartX = event.getRawX();
                mStartY = event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                // Measured from the press, not from the last move, so a drag that ends within 100
                // ms still counts as a click.
                long duration = System.currentTimeMillis() - mStartTime;
                if (duration < 100) {
                    if (mClickListener != null) {
                        mClickListener.onClick(this);
                        // Returning here means a click does not reach the IconTouchListener.
                        return true;
                    }
                }
                break;
        }
        if (iconTouchListener != null) {
            iconTouchListener.touched();
        }
        return true;
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        mClickListener = l;
    }

    public void setIconTouchListener(IconTouchListener l) {
        iconTouchListener = l;
    }

    public interface IconTouchListener {
        public void touched();
    }
}
