/*
 * Single page-indicator dot that draws a filled circle, large when selected and smaller otherwise.
 * A colour of zero means falling back to the pager_flipper colour resources. setIndexed queues a
 * redraw, while setPointColor only takes effect at the next draw.
 */
package com.garmeren.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.garmeren.android.R;

public class PagerFlipperPoint extends View {

    private boolean indexed = false;
    private int onColor = 0;
    private int offColor = 0;

    public PagerFlipperPoint(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PagerFlipperPoint(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PagerFlipperPoint(Context context) {
        super(context);
    }

    public boolean isIndexed() {
        return indexed;
    }

    /**
     * postInvalidate queues the redraw, so this may be called off the UI thread.
     */
    public void setIndexed(boolean indexed) {
        this.indexed = indexed;
        postInvalidate();
    }

    public void setPointColor(int onc,int offc){
        onColor = onc;
        offColor = offc;
    }

    /**
     * Centre and radius come from the layout-param width and height, not the measured size. For a
     * 30 px dot the selected circle has radius 15 and the unselected one 15 - 9 = 6. The 2 px
     * stroke with FILL_AND_STROKE adds about 1 px to each edge.
     */
    @Override
    public void onDraw(Canvas canvas){
        super.onDraw(canvas);
        if (indexed) {
            Paint circlePaint = new Paint();
            if (onColor != 0) {
                circlePaint.setColor(onColor);
            } else
                circlePaint.setColor(getResources().getColor(R.color.pager_flipper_selected));
            circlePaint.setStrokeWidth(2);
            circlePaint.setAntiAlias(true);
            circlePaint.setDither(true);
            circlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
            canvas.drawCircle(getLayoutParams().width / 2, getLayoutParams().height / 2, getLayoutParams().width / 2, circlePaint);
        }else {
            Paint circlePaint = new Paint();
            if (offColor != 0) {
                circlePaint.setColor(offColor);
            } else
                circlePaint.setColor(getResources().getColor(R.color.pager_flipper_unselected));
            circlePaint.setStrokeWidth(2);
            circlePaint.setAntiAlias(true);
            circlePaint.setDither(true);
            circlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
            canvas.drawCircle(getLayoutParams().width / 2, getLayoutParams().height / 2, getLayoutParams().width / 2 - 9, circlePaint);
        }
    }
}
