/*
 * Frame layout that fixes its own size and its child's bounds at the first measure pass and never
 * lays children out again, so later size changes from the parent do not resize the content.
 * addView lays the newest child out at once when the size is already known. Otherwise onMeasure
 * does it when the size is first captured.
 */
package com.garmeren.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class NoResizeLayout extends FrameLayout {
    private int measureWidth;
    private int measureHeight;
    private View childView;

    public NoResizeLayout(final Context context) {
        super(context);
    }

    public NoResizeLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public NoResizeLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Left empty so normal layout passes never move or resize children. Their bounds come only
     * from addView and the first onMeasure.
     */
    @Override
    public void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
    }

    @Override
    public void addView(final View view) {
        childView = view;
        final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // addViewInLayout adds the child without requesting a new layout pass.
        super.addViewInLayout(view, getChildCount(), lp);
        if (measureWidth > 0 && measureHeight > 0) {
            view.layout(0, 0, measureWidth, measureHeight);
        }
        super.invalidate();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Both values zero means no size has been captured yet. Once a size is stored, later
        // passes only run the default measure and leave the child's bounds as they are.
        if (measureWidth == 0 && measureHeight == 0) {
            measureWidth = MeasureSpec.getSize(widthMeasureSpec);
            measureHeight = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(measureWidth, measureHeight);
            if (childView != null) {
                childView.layout(0, 0, measureWidth, measureHeight);
            }
        }
    }
}
