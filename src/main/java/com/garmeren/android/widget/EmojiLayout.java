/*
 * Each addHeart call adds a new 36dp image at the bottom right corner and animates it up by the
 * layout's height less its own size, left by a random amount under a third of the width, and to
 * full transparency over 2.5 to 3.5 seconds; when the animation ends the image is removed.
 */
package com.garmeren.android.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Random;

/**
 * The layer over a broadcast where sent emojis float up from the bottom right corner, drifting
 * sideways and fading out.
 */
public class EmojiLayout extends FrameLayout {

    private Random random = new Random();

    public EmojiLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addHeart(int drawableRes) {
        final ImageView heart = new ImageView(getContext());
        heart.setImageResource(drawableRes);
        int size = (int) (36 * getResources().getDisplayMetrics().density);
        LayoutParams params = new LayoutParams(size, size);
        params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        addView(heart, params);
        heart.animate()
                .translationY(-getHeight() + size)
                .translationX(-random.nextInt(Math.max(1, getWidth() / 3)))
                .alpha(0f)
                .setDuration(2500 + random.nextInt(1000))
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        removeView(heart);
                    }
                });
    }
}
