/*
 * Per-pad animation state: whether it runs, when it started, its tint filter and the alpha that
 * updateAlpha computes for a frame time.
 */
package com.calrozo.sellebex24base.lightShow;

import android.graphics.LightingColorFilter;

public class LightShowPadState {

    public boolean isAnimated = false;
    public LightingColorFilter colorFilter = null;
    public long animationStartTime = 0;
    public float alpha = 0;

    // animation constants
    private static final long PAD_ANIMATION_FADE_IN_TIME = 80;
    private static final long PAD_ANIMATION_WHITE_TIME = 40;
    private static final long PAD_ANIMATION_FADE_OUT_TIME = 200;

    public LightShowPadState() {

    }

    /**
     * Leaves alpha as it is; the next updateAlpha call sets it to 0 because isAnimated is false.
     */
    public void reset() {
        isAnimated = false;
        animationStartTime = 0;
        colorFilter = null;
    }

    /**
     * singleFrameTiming and animationStartTime must share a time base. Alpha rises linearly for 80
     * ms, stays 1 for 40 ms, falls linearly over 200 ms, then the animation stops at 0; e.g. an
     * offset of 40 gives 0.5 and 200 gives 1 - 80/200 = 0.6.
     */
    public void updateAlpha(long singleFrameTiming) {
        if (!isAnimated) {
            alpha = 0;
            return;
        }

        // moments when animation phases end
        long fadeInEnd = PAD_ANIMATION_FADE_IN_TIME;
        long whiteEnd = PAD_ANIMATION_FADE_IN_TIME + PAD_ANIMATION_WHITE_TIME;
        long fadeOutEnd = PAD_ANIMATION_FADE_IN_TIME + PAD_ANIMATION_WHITE_TIME + PAD_ANIMATION_FADE_OUT_TIME;

        long timeOffset = singleFrameTiming - animationStartTime;

        if (timeOffset <= fadeInEnd) {
            // fade in
            alpha = (float) timeOffset / (float) fadeInEnd;
        } else if ((timeOffset - fadeInEnd) <= PAD_ANIMATION_WHITE_TIME) {
            // showing white
            alpha = 1.0f;
        } else if ((timeOffset - whiteEnd) <= PAD_ANIMATION_FADE_OUT_TIME){
            // fading out
            alpha = 1.0f - (float) (timeOffset - whiteEnd) / PAD_ANIMATION_FADE_OUT_TIME;
        } else {
            // animation end
            isAnimated = false;
            alpha = 0;
        }
    }
}
