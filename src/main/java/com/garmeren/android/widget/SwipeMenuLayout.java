/*
 * Lays the content out over the row's full width and the menu just beyond its right edge, then
 * reveals the menu by scrolling the whole layout between offset 0 and the menu's width. Both
 * containers must be set before the first measure. A drag of more than 20 px is taken from the
 * children, the offset follows the finger, and on release or cancel it snaps to whichever end is
 * nearer.
 */
package com.garmeren.android.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * A list row whose menu lies to the right of its content: a swipe to the left shows the menu, a
 * swipe back hides it; a release snaps to whichever is nearer.
 */
public class SwipeMenuLayout extends ViewGroup {

    private RelativeLayout contentContainer;
    private LinearLayout menuContainer;
    private float downX;
    private int downScroll;

    public SwipeMenuLayout(Context context) {
        super(context);
    }

    public void setContentContainer(RelativeLayout contentContainer) {
        this.contentContainer = contentContainer;
    }

    public void setMenuContainer(LinearLayout menuContainer) {
        this.menuContainer = menuContainer;
    }

    public ViewGroup getMenuContainer() {
        return menuContainer;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        contentContainer.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY), height);
        // The menu keeps the width its own children ask for, at the row's height.
        menuContainer.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        contentContainer.layout(0, 0, width, b - t);
        menuContainer.layout(width, 0, width + menuContainer.getMeasuredWidth(), b - t);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downScroll = getScrollX();
        }
        // A down is only recorded, so taps still reach the children.
        return ev.getAction() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > 20;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int menuWidth = menuContainer.getMeasuredWidth();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downScroll = getScrollX();
                return true;
            case MotionEvent.ACTION_MOVE:
                // With menu width 200, a down at x 300 from offset 0 and then a move to x 180
                // gives 120.
                int x = (int) (downScroll + downX - ev.getX());
                scrollTo(Math.max(0, Math.min(menuWidth, x)), 0);
                // Keeps a scrolling parent from taking the gesture back in the middle of a swipe.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // With menu width 200, an offset of 120 opens to 200 and one of 90 closes to 0.
                scrollTo(getScrollX() > menuWidth / 2 ? menuWidth : 0, 0);
                return true;
        }
        return super.onTouchEvent(ev);
    }
}
