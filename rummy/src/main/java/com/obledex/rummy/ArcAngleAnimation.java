/*
 * Animates an ArcView's sweep from the angle it had when this animation was built to a target
 * angle, rewriting the view's percentage label on every frame.
 */
package com.obledex.rummy;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ArcAngleAnimation extends Animation {

    private ArcView arcView;

    private float oldAngle;
    private float newAngle;

    public ArcAngleAnimation(ArcView outerCircle, int newAngle) {
        this.oldAngle = outerCircle.getArcAngle();
        this.newAngle = newAngle;
        this.arcView = outerCircle;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        float angle = oldAngle;
        angle += interpolatedTime * (newAngle - oldAngle);
        // 360 degrees map to 100; from 0 to 360 at interpolatedTime 0.5 the angle is 180, so the
        // label reads "50%".
        double percent = angle / 3.6;
        arcView.percentage = String.valueOf((int)percent)+"%";

        arcView.setArcAngle(angle);
        arcView.requestLayout();
    }
}
