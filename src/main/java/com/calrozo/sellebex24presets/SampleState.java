/*
 * Mutable playback state of one sample: playing flag, frame, loop and rate.
 */
package com.calrozo.sellebex24presets;

public class SampleState {
	public boolean mIsPlaying;
	public int mCurrentFrame;

    public boolean mIsLoop = false;
    public float mRate = 0.0f;

    public SampleState()
    {
        mIsPlaying = false;
        mCurrentFrame = 0;
    }
}
