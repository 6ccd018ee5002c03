/*
 * Wraps a LightShowTimer and decides when pad presses start its animation: each press forbids
 * fade-in and starts an animation for that pad only if none is playing, and releases allow fade-in
 * again. When animations are disabled, presses only update the pressed-pad count. Fade and per-pad
 * state are read straight from the timer.
 */
package com.calrozo.sellebex24base.lightShow;

import android.content.Context;

public class LightShowAnimator {

    private boolean mAreAnimationsDisabled = false;

    private LightShowTimer mTimer;

    /**
     * Incremented on every press, even when disabled, and decremented on every release, so presses
     * and releases must come in pairs.
     */
    private int mPressedPadCounter = 0;

    public LightShowAnimator(Context context, Runnable runnable, int padCount) {
        mTimer = new LightShowTimer(context, runnable, padCount);
    }

    public void setAnimationsDisabled(boolean isDisabled) {
        mAreAnimationsDisabled = isDisabled;
    }

    public void padPressed(int padId) {
        padPressed(padId, false);
    }

    public void padPressed(int padId, boolean isAnimationAllowed) {

        mPressedPadCounter++;
        if (mAreAnimationsDisabled)
            return;

        // we forbid fading in. It does not turns on by itself here
        mTimer.forbidFadeIn();

        // if timer is playing, return
        if (mTimer.isAnimationPlaying())
            return;

        // start new animation
        mTimer.startAnimation(padId, isAnimationAllowed);
    }

    public float getFadeState() {
        return mTimer.getFadeState();
    }

    public LightShowPadState getPadState(int padId) {
        return mTimer.getPadState(padId);
    }

    public void padReleased() {
        mPressedPadCounter--;
        // With animations enabled, fade-in is always allowed on release; when disabled it waits
        // until the count reaches 0, e.g. releasing one of two held pads leaves the count at 1 and
        // does nothing.
        if (mPressedPadCounter == 0 || !mAreAnimationsDisabled)
            mTimer.allowFadeIn();
    }

    public void recycle() {
        mTimer.recycle();
    }

    public boolean isAnimationDisabled() {
        return mAreAnimationsDisabled;
    }
}
