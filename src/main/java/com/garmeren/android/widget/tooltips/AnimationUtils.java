/*
 * Builds the show and hide animations for tooltip views. popup fades and scales a view up from
 * nothing to full size with an overshoot. popout does the reverse, then hides the view and passes
 * the end event to an optional listener. Both return animators that have not been started, so the
 * caller must start them.
 */
package com.garmeren.android.widget.tooltips;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.OvershootInterpolator;

class AnimationUtils {

    static ObjectAnimator popup(final View view, long duration) {
        // Alpha is zeroed before the view becomes visible, so it does not flash at full opacity
        // before the animator's first frame.
        view.setAlpha(0);
        view.setVisibility(View.VISIBLE);

        PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha", 0, 1);
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 0, 1);
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 0, 1);

        ObjectAnimator popup = ObjectAnimator.ofPropertyValuesHolder(view, alpha, scaleX, scaleY);
        popup.setDuration(duration);
        popup.setInterpolator(new OvershootInterpolator());

        return popup;
    }

    static ObjectAnimator popout(final View view, long duration, AnimatorListenerAdapter l) {
        PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha", 1, 0);
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 1, 0);
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 1, 0);

        ObjectAnimator popout = ObjectAnimator.ofPropertyValuesHolder(view, alpha, scaleX, scaleY);
        popout.setDuration(duration);
        popout.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // GONE removes the view from layout once it has shrunk to nothing, and the
                // caller's listener runs only after that.
                view.setVisibility(View.GONE);
                if(l!=null) {
                    l.onAnimationEnd(animation);
                }
            }
        });
        popout.setInterpolator(new AnticipateOvershootInterpolator());
        return popout;

    }



}
