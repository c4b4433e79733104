/*
 * Interpolates points along a cubic Bezier curve for property animations; the two control points
 * are fixed at construction, and the start and end points arrive with each frame.
 */
package com.garmeren.android.widget;

import android.animation.TypeEvaluator;
import android.graphics.PointF;

public class BezierEvaluator implements TypeEvaluator<PointF> {
    private PointF controlPoint1;
    private PointF controlPoint2;

    public BezierEvaluator(PointF controlPoint1, PointF controlPoint2) {
        this.controlPoint1 = controlPoint1;
        this.controlPoint2 = controlPoint2;
    }

    @Override
    public PointF evaluate(float time, PointF startValue, PointF endValue) {
        float timeLeft = 1.0f - time;
        PointF point = new PointF();

        // The Bernstein weights (1-t)^3, 3(1-t)^2t, 3(1-t)t^2 and t^3 sum to 1. At t = 0.5 they
        // are 0.125, 0.375, 0.375 and 0.125, so the midpoint is pulled toward the control points.
        point.x = timeLeft * timeLeft * timeLeft * (startValue.x)
                + 3 * timeLeft * timeLeft * time * (controlPoint1.x)
                + 3 * timeLeft * time * time * (controlPoint2.x)
                + time * time * time * (endValue.x);

        point.y = timeLeft * timeLeft * timeLeft * (startValue.y)
                + 3 * timeLeft * timeLeft * time * (controlPoint1.y)
                + 3 * timeLeft * time * time * (controlPoint2.y)
                + time * time * time * (endValue.y);
        return point;
    }
}
