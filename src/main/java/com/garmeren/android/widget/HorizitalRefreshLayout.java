/*
 * Pull-to-refresh from the left. The layout adds a ProgressBar child, parks it just past its left
 * edge, vertically centred, and draws it above the other children. When the content child cannot
 * scroll further left and the finger moves right beyond the touch slop, the layout takes the
 * gesture and slides the bar right by the drag offset. Releasing at or past standardPositionX
 * settles the bar there, marks the layout refreshing and calls onRefresh; releasing short of it
 * slides the bar back out. While refreshing, touches go to FrameLayout until setRefreshing(false)
 * returns the bar.
 */
package com.garmeren.android.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.garmeren.android.R;
import com.garmeren.android.utils.Util;

/**
 * Layout for Horizital Refreshing.
 */

public class HorizitalRefreshLayout extends FrameLayout {

    /**
     * Platform minimum movement in pixels. A pull must travel right beyond it, and vertical drift
     * must stay under half of it.
     */
    private int touchSlop;

    /**
     * Press position in this view's coordinates. Zero is treated as no tracked press, and UP and
     * CANCEL set it back to zero.
     */
    private float startX;
    private float startY;

    /**
     * Current translation of the progress bar, compared with standardPositionX on release.
     */
    private float mTargetTranslationX;

    /**
     * Bar translation at the press. Drags over a disabled content child add their offset to it.
     */
    private float downTranslateX;

    /**
     * Index of the ProgressBar among the children, found in onMeasure. Until then, -1 keeps the
     * default drawing order.
     */
    private int progressIndex = -1;

    /**
     * Values from Util.dip2px of 80 and 150. The first is both the release threshold and where a
     * refresh settles; the second caps how far a drag moves the bar.
     */
    private int standardPositionX;
    private int maxPositionX;

    private View mTargetView;
    private ProgressBar mProgressView;

    private OnRefreshListener mListener;

    private int measureHeight;

    /**
     * Set to true as soon as the settle-in animation starts and back to false as soon as the
     * slide-out starts, not when either animation finishes.
     */
    private boolean isRefreshing = false;

    public void setmListener(OnRefreshListener mListener) {
        this.mListener = mListener;
    }

    public interface OnRefreshListener {
        public void onRefresh();
    }

    public HorizitalRefreshLayout(Context context) {
        super(context);
        init(context, null);
    }

    public HorizitalRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public HorizitalRefreshLayout(Context context, AttributeSet attrs,
                                  int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {

        final ViewConfiguration viewConfiguration = ViewConfiguration
                .get(context);
        touchSlop = viewConfiguration.getScaledTouchSlop();

        standardPositionX = Util.dip2px(getContext(), 80);
        maxPositionX = Util.dip2px(getContext(), 150);

        // Without this, getChildDrawingOrder is not consulted.
        ViewCompat.setChildrenDrawingOrderEnabled(this, true);

        ProgressBar mpv = new ProgressBar(context);
        mpv.setBackgroundResource(R.mipmap.oval_white_btn_bg);
        int paddingDP = Util.dip2px(context, 13);
        int sizeDP = Util.dip2px(context, 50);
        mpv.setPadding(paddingDP, paddingDP, paddingDP, paddingDP);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(sizeDP, sizeDP);
        addView(mpv, layoutParams);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureHeight = MeasureSpec.getSize(heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ProgressBar) {
                progressIndex = i;
                break;
            }
        }
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // draw the progress view last so it stays on top
        if (progressIndex < 0) {
            return i;
        } else if (i == childCount - 1) {
            // With 3 children and the bar at index 0, draw slots 0, 1, 2 map to children 1, 2, 0.
            // The bar is drawn last and the other children keep their relative order.
            return progressIndex;
        } else if (i >= progressIndex) {
            return i + 1;
        } else {
            return i;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (getChildCount() == 0) {
            return;
        }
        if (mTargetView == null) {
            ensureTarget();
        }
        if (mProgressView == null) {
            ensureProgress();
        } else {
            int progressWidth = mProgressView.getMeasuredWidth();
            int progressHeight = mProgressView.getMeasuredHeight();
            // Replaces the position FrameLayout just gave the bar, with its right edge at 0.
            // Example: a height of 600 and a bar height of 150 give top 225 and bottom 375.
            mProgressView.layout(0 - progressWidth, (measureHeight - progressHeight) / 2, 0,
                    (measureHeight + progressHeight) / 2);
        }
    }

    private void ensureProgress() {
        if (mProgressView == null) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child instanceof ProgressBar) {
                    mProgressView = (ProgressBar) child;
                    // Hidden on first discovery; the first move in a pull makes it visible again.
                    mProgressView.setVisibility(INVISIBLE);

                    int childleft = 0 - mProgressView.getMeasuredWidth();
                    int childTop = (measureHeight - mProgressView.getMeasuredHeight()) / 2;
                    int childRight = 0;
                    int childBottom = (measureHeight + mProgressView.getMeasuredHeight()) / 2;
                    mProgressView.layout(childleft, childTop, childRight,
                            childBottom);

                    break;
                }
            }
        }
    }

    private void ensureTarget() {
        if (mTargetView == null) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // The content child is the first child that is not a ProgressBar. The drag checks
                // and the re-enabling act on it.
                if (!(child instanceof ProgressBar)) {
                    mTargetView = child;
                    break;
                }
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Without a content child, or while refreshing, interception is left entirely to
        // FrameLayout.
        if (mTargetView == null || isRefreshing) {
            return super.onInterceptTouchEvent(ev);
        }
        boolean intercept;
        switch (MotionEventCompat.getActionMasked(ev)) {
            case MotionEvent.ACTION_DOWN:
                startX = ev.getX();
                startY = ev.getY();
                // Records where the bar sits at the press, for drags over a disabled content
                // child.
                downTranslateX = mProgressView.getTranslationX();
                intercept = super.onInterceptTouchEvent(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                // Because && binds tighter than ||, a disabled content child always intercepts
                // moves. Otherwise the pull needs the child at its left limit, a tracked press,
                // rightward travel beyond the slop, and vertical drift under half the slop; a slop
                // of 16 allows under 8 pixels.
                if (!canChildScrollLeft() && startX != 0 && startX - ev.getX() < -touchSlop
                        && startY != 0 && Math.abs(startY - ev.getY()) < touchSlop / 2
                        || !mTargetView.isEnabled()) {
                    intercept = true;
                } else {
                    intercept = super.onInterceptTouchEvent(ev);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                startX = 0;
                startY = 0;
                intercept = super.onInterceptTouchEvent(ev);
                break;
            default:
                intercept = super.onInterceptTouchEvent(ev);
        }
        return intercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mTargetView == null || isRefreshing) {
            return super.onTouchEvent(event);
        }
        boolean result;
        switch (event.getAction()) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Releasing short of standardPositionX abandons the pull. At or past it, the
                // settle animation starts and the listener is called right away, before that
                // animation ends.
                if (mTargetTranslationX < standardPositionX) {
                    smoothToZero();
                } else {
                    smoothToMargin();
                    if (mListener != null) {
                        mListener.onRefresh();
                    }
                }
                result = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mProgressView.getVisibility() != VISIBLE) {
                    mProgressView.setVisibility(VISIBLE);
                }
                if (mTargetView.isEnabled()) {
                    // The offset is raw X minus startX. Below maxPositionX the bar follows it;
                    // otherwise the move is not consumed and the bar stays where it was.
                    if (event.getRawX() - startX < maxPositionX) {
                        setTargetTranslationX(event.getRawX() - startX);
                        result = true;
                    } else {
                        result = false;
                    }
                } else {
                    if (event.getRawX() - startX < maxPositionX) {
                        // For a disabled content child, the offset is added to the bar's
                        // translation at press time instead of replacing it.
                        setTargetTranslationX(downTranslateX + (event.getRawX() - startX));
                        result = true;
                    } else {
                        result = false;
                    }
                }
                break;
            default:
                result = super.onTouchEvent(event);

        }
        return result;
    }

    private void smoothToZero() {
        isRefreshing = false;
        // Slides the bar a further full width left of its parked spot over 200 ms. At the end it
        // hides the bar, syncs mTargetTranslationX so the next release compares against the real
        // position, and re-enables the content child.
        mProgressView
                .animate()
                .translationX(0 - mProgressView.getMeasuredWidth())
                .setDuration(200)
                .setListener(new AnimatorListenerAdapter() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mProgressView.setVisibility(INVISIBLE);
                        setTargetTranslationX(mProgressView.getTranslationX());
                        mTargetView.setEnabled(true);
                    }
                }).start();
    }

    private void smoothToMargin() {
        isRefreshing = true;
        // Moves the bar to standardPositionX over 200 ms and leaves it shown. Because isRefreshing
        // is already true, touches pass through until setRefreshing(false).
        mProgressView.animate().translationX(standardPositionX).setDuration(200)
                .setListener(new AnimatorListenerAdapter() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        setTargetTranslationX(mProgressView.getTranslationX());
                        mTargetView.setEnabled(true);
                    }
                }).start();
    }

    private void setTargetTranslationX(float translation) {
        mTargetTranslationX = translation;
        mProgressView.setTranslationX(mTargetTranslationX);
    }

    public boolean canChildScrollLeft() {
        // True while the content child can still scroll toward its left; in that case the pull is
        // left to the child.
        return ViewCompat.canScrollHorizontally(mTargetView, -1);
    }

    /**
     * Return whether this layout is actively showing refresh progress.
     */
    public boolean isRefreshing() {
        return isRefreshing;
    }

    public void setRefreshing(boolean refreshing) {
        // Acts only when the state changes, so repeated calls do not restart the animation.
        if (refreshing) {
            if (!isRefreshing) {
                // slide the progress view in
                smoothToMargin();
            }
        } else if (isRefreshing) {
            smoothToZero();
        }
    }

}
