/*
 * One-method callback that OnboardingView calls after its final scene.
 */
package com.calrozo.onboardinglibrary;

/**
 * Told when the user has gone through the last scene of an OnboardingView.
 */
public interface OnOnboardingCompletedListener {
    void onOnboardingCompleted();
}
