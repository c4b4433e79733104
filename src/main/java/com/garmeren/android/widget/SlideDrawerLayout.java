/*
 * Frame layout that lets the user drag its target view to the right and snaps it either closed at
 * translation 0 or open at blankMargin. The target is the first child unless setTargetView picks
 * another. onMeasure derives blankMargin from the width and the show_margin attribute,
 * onInterceptTouchEvent decides when a drag belongs to this layout, and onTouchEvent moves the
 * target and picks the snap on release. The target's enabled flag holds the open state: it is
 * false while open, which makes every move intercepted and makes drags continue from the open
 * offset.
 */
package com.garmeren.android.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.garmeren.android.R;

public class SlideDrawerLayout extends FrameLayout {

    private int blankMargin;
    private int showMargin;
    private float startY;
    private float startX;
    private Context mContext;
    private View mTargetView;
    /**
     * Last translation applied through setTargetTranslationX, read on release to pick the snap
     * side.
     */
    private float mTargetTranslationX;
    /**
     * Translation at touch-down, so a drag on the open target continues from where it already
     * sits.
     */
    private float downTranslateX;
    private int touchSlop;

    public SlideDrawerLayout(Context context) {
        super(context);
        init(context, null);
    }

    public SlideDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SlideDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        mContext = context;
        final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.SlideDrawerLayout, 0, 0);
        showMargin = attributes.getDimensionPixelSize(R.styleable.SlideDrawerLayout_show_margin, 0);
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Target offset when open, which leaves showMargin pixels of it on screen. For example, a
        // width of 1080 and show_margin of 200 give 880.
        blankMargin = width - showMargin;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getChildCount() == 0) {
            return;
        }
        if (mTargetView == null)
            ensureTarget();
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * Takes the first child as the target, since the loop stops after one step.
     */
    private void ensureTarget() {
        if (mTargetView == null) {
            for (int i = 0; i < getChildCount(); ++i) {
                View child = getChildAt(i);
                mTargetView = child;
                break;
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean isHandled;
        if (mTargetView == null) {
            isHandled = super.onInterceptTouchEvent(ev);
            return isHandled;
        }
        final int action = MotionEventCompat.getActionMasked(ev);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                startX = ev.getX();
                startY = ev.getY();
                downTranslateX = mTargetView.getTranslationX();
                isHandled = super.onInterceptTouchEvent(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                // && binds tighter than ||. Intercept when the target cannot scroll left, a down
                // position was recorded, the finger moved right beyond touchSlop and the vertical
                // drift is under half the slop. Also intercept any move while the target is
                // disabled, which means open.
                if (!canChildScrollLeft() && startX != 0 && (startX - ev.getX() < -touchSlop)
                        && startY != 0 && Math.abs(startY - ev.getY()) < touchSlop / 2 || !mTargetView.isEnabled())
                    isHandled = true;
                else
                    isHandled = super.onInterceptTouchEvent(ev);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Zero marks that no down position is recorded, which blocks the drag test above
                // until the next down.
                startX = 0;
                startY = 0;
                isHandled = super.onInterceptTouchEvent(ev);
                break;
            default:
                isHandled = super.onInterceptTouchEvent(ev);
                break;
        }
        return isHandled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean isHandled = false;
        if (mTargetView == null) {
            isHandled = super.onTouchEvent(event);
            return isHandled;
        }
        // Only moves and releases are handled here. Downs and every other action go to the default
        // handler.
        switch (event.getAction()){
            case MotionEvent.ACTION_MOVE:
                if (mTargetView.isEnabled()) {
                    // Offsets of blankMargin or more are ignored, so a drag stops updating at the
                    // open position.
                    if (event.getRawX() - startX < blankMargin) {
                        setTargetTranslationX(event.getRawX() - startX);
                        isHandled = true;
                    }
                }else {
                    if (event.getRawX() - startX < blankMargin) {
                        setTargetTranslationX(downTranslateX + (event.getRawX() - startX));
                        isHandled = true;
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Snaps to the nearer end. With blankMargin 880, a release below 440 closes and
                // 440 or more opens.
                if (mTargetTranslationX < blankMargin / 2){
                    smoothToZero();
                }else{
                    smoothToMargin();
                }
                break;
            default:
                isHandled = super.onTouchEvent(event);
        }
        return isHandled;
    }

    /**
     * Animates shut over 200 ms, then records the final offset and re-enables the target to mark
     * it closed.
     */
    private void smoothToZero(){
        mTargetView.animate().translationX(0).setDuration(200).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setTargetTranslationX(mTargetView.getTranslationX());
                mTargetView.setEnabled(true);
            }
        }).start();
    }

    /**
     * Animates open over 200 ms, then records the offset and disables the target, which marks it
     * open for the touch handlers.
     */
    private void smoothToMargin(){
        mTargetView.animate().translationX(blankMargin).setDuration(200).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setTargetTranslationX(mTargetView.getTranslationX());
                mTargetView.setEnabled(false);
            }
        }).start();
    }

    private void setTargetTranslationX(float translationX) {
        mTargetTranslationX = translationX;
        mTargetView.setTranslationX(mTargetTranslationX);
    }

    public void setTargetView(View targetView) {
        this.mTargetView = targetView;
    }

    /**
     * Direction -1 asks whether the target can still scroll toward its left edge. If it can, a
     * rightward swipe is left to the target.
     */
    public boolean canChildScrollLeft() {
        return ViewCompat.canScrollHorizontally(mTargetView, -1);
    }

}
