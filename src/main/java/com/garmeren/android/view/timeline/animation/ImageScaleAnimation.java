package com.garmeren.android.view.timeline.animation;

import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

/**
 * A slow zoom into a freshly loaded image, about its centre; the image stays zoomed.
 */
public class ImageScaleAnimation {

    private ImageView mImageView;

    public ImageScaleAnimation(ImageView imageView) {
        mImageView = imageView;
    }

    public void start() {
        // Grows from 100% to 110% about the image's centre: each pivot is half of the view's own
        // size.
        ScaleAnimation animation = new ScaleAnimation(1f, 1.1f, 1f, 1.1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(6000);
        // Holds the 110% scale after the six seconds instead of jumping back.
        animation.setFillAfter(true);
        mImageView.startAnimation(animation);
    }
}
