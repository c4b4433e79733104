// Plain stand-in for the ParticleSystem class of the Leonids particle library
// (com.plattysoft.leonids), which the package registry does not serve: only the part of it this app
// uses. It keeps the settings but draws no particles.
package com.plattysoft.leonids;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.view.animation.Interpolator;

/**
 * A particle effect of up to maxParticles copies of a drawable, each living timeToLive ms, drawn in
 * the given parent. Nothing is drawn by this stand-in.
 */
public class ParticleSystem {
    private final Activity mActivity;
    private final int mMaxParticles;
    private final Drawable mDrawable;
    private final long mTimeToLive;
    private final ViewGroup mParentView;
    private boolean mEmitting;

    public ParticleSystem(Activity activity, int maxParticles, Drawable drawable, long timeToLive,
                          ViewGroup parentView) {
        mActivity = activity;
        mMaxParticles = maxParticles;
        mDrawable = drawable;
        mTimeToLive = timeToLive;
        mParentView = parentView;
    }

    /**
     * These setters ignore their arguments, unlike Leonids, which applies them to the particles.
     */
    public ParticleSystem setScaleRange(float minScale, float maxScale) {
        return this;
    }

    public ParticleSystem setSpeedModuleAndAngleRange(float speedMin, float speedMax, int minAngle, int maxAngle) {
        return this;
    }

    public ParticleSystem setRotationSpeedRange(float minRotationSpeed, float maxRotationSpeed) {
        return this;
    }

    public ParticleSystem setAcceleration(float acceleration, int angle) {
        return this;
    }

    public ParticleSystem setFadeOut(long milliseconds, Interpolator interpolator) {
        return this;
    }

    /** Starts emitting particlesPerSecond from (emitterX, emitterY) until cancel(). */
    public void emit(int emitterX, int emitterY, int particlesPerSecond) {
        mEmitting = true;
    }

    public void cancel() {
        mEmitting = false;
    }
}
