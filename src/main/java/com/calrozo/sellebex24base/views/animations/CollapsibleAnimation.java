/*
 * Animates a view's layout height from a start value to an end value by recomputing the height on
 * every animation frame and requesting a new layout. An optional listener is wrapped so the
 * animation is cleared from the view before the caller's end callback runs. The duration is 300 ms
 * multiplied by the given scale.
 */
package com.calrozo.sellebex24base.views.animations;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class CollapsibleAnimation {

    public static void expandOrCollapseView(final View v,
                                            final int initialHeight,
                                            final int finalHeight,
                                            final float animationTimeScale,
                                            final Animation.AnimationListener animationListener) {

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Linear interpolation: from 0 to 200 at interpolatedTime 0.5 gives 0 + (int)(200
                // * 0.5) = 100. A negative difference collapses the view the same way.
                int newHeight = initialHeight + (int)((finalHeight - initialHeight) * interpolatedTime);
                v.getLayoutParams().height = newHeight;
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                // Tells the animation framework that this animation resizes the view, not just its
                // drawing.
                return true;
            }
        };

        if (animationListener != null) {
            a.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // Clears the finished animation from the view before forwarding the end
                    // callback, so the caller sees a view with no attached animation.
                    v.clearAnimation();
                    animationListener.onAnimationEnd(animation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    animationListener.onAnimationRepeat(animation);
                }

                @Override
                public void onAnimationStart(Animation animation) {
                    animationListener.onAnimationStart(animation);
                }
            });
        }

        // Base duration of 300 ms, scaled by the given factor
        a.setDuration((long)(300 * animationTimeScale));

        // Nothing changes on screen until the framework runs the frames after this call.
        v.startAnimation(a);
    }
}
