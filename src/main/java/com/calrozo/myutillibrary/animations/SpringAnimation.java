/*
 * The settings are held in final fields. start builds a fresh SpringScaleAnimation that lasts
 * bounceDuration times bounceCount and starts it on the view. On each frame, applyTransformation
 * turns the animation's progress into a swing number and a position inside that swing. It then
 * scales the view about its centre by a sine-shaped amount that shrinks with every swing.
 */
package com.calrozo.myutillibrary.animations;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Springy "bounce" of a view's scale around its normal size: bounceCount swings of bounceDuration
 * ms each, the first one range (1.0 = 100 %) wide, every next one smaller by the decay part.
 */
public class SpringAnimation {

    private final float mRange;
    private final float mDecay;
    private final int mBounceDuration;
    private final int mBounceCount;
    private final boolean mGrowFromZero;
    private final boolean mFadeIn;
    private final int mStartOffset;
    private final Animation.AnimationListener mListener;

    /**
     * @param growFromZero the view grows from nothing during the first swing (it pops up)
     * @param fadeIn       the view also fades in during the first swing
     * @param startOffset  delay in ms before the animation starts
     * @param listener     told when the animation starts and ends; may be null
     */
    public SpringAnimation(float range, float decay, int bounceDuration, int bounceCount,
                           boolean growFromZero, boolean fadeIn, int startOffset,
                           Animation.AnimationListener listener) {
        mRange = range;
        mDecay = decay;
        mBounceDuration = bounceDuration;
        // At least one swing, so the duration is never zero and mBounceCount - 1 in
        // applyTransformation never goes below 0.
        mBounceCount = Math.max(1, bounceCount);
        mGrowFromZero = growFromZero;
        mFadeIn = fadeIn;
        mStartOffset = startOffset;
        mListener = listener;
    }

    public void start(View view) {
        Animation animation = new SpringScaleAnimation();
        // The long cast keeps the product from overflowing int.
        animation.setDuration((long) mBounceDuration * mBounceCount);
        animation.setStartOffset(mStartOffset);
        if (mListener != null) {
            animation.setAnimationListener(mListener);
        }
        view.startAnimation(animation);
    }

    /**
     * Inner class, so it reads the outer settings directly; each start call makes a new instance.
     */
    private class SpringScaleAnimation extends Animation {
        private float mPivotX;
        private float mPivotY;

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            // Pivot at the view's centre, from the size passed in when the animation is set up.
            mPivotX = width / 2f;
            mPivotY = height / 2f;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Worked frame: 3 swings at interpolatedTime 0.5 give phase 1.5, bounce 1 and inBounce
            // 0.5; with range 0.2 and decay 0.5 the amplitude is 0.1, the sine is 1 and the sign
            // is negative, so scale is 0.9.
            float phase = interpolatedTime * mBounceCount;
            // On the last frame phase equals mBounceCount; the min keeps bounce on the last swing
            // with inBounce 1, instead of a swing past the end.
            int bounce = Math.min((int) phase, mBounceCount - 1);
            float inBounce = phase - bounce;

            float amplitude = mRange * (float) Math.pow(1.0f - mDecay, bounce);
            // odd swings go the other way, so the view wobbles around its size
            float swing = amplitude * (float) Math.sin(Math.PI * inBounce) * (bounce % 2 == 0 ? 1 : -1);
            float scale = 1.0f + swing;
            // In floating point the sine of pi is not exactly 0, so the end is pinned to exactly
            // normal size.
            if (interpolatedTime >= 1.0f) {
                scale = 1.0f;
            }

            if (bounce == 0 && (mGrowFromZero || mFadeIn)) {
                if (mGrowFromZero) {
                    // During the first swing the scale is multiplied by that swing's progress, so
                    // it grows from 0; with fadeIn, alpha follows the same progress.
                    scale *= inBounce;
                }
                if (mFadeIn) {
                    t.setAlpha(inBounce);
                }
            }

            // With a range above 1 an odd swing could give a negative scale, which would flip the
            // view, so the scale is held at 0.
            scale = Math.max(0f, scale);
            t.getMatrix().setScale(scale, scale, mPivotX, mPivotY);
        }
    }
}
