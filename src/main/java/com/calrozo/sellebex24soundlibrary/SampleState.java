package com.calrozo.sellebex24soundlibrary;

/**
 * State information for n-th sample
 */
public class SampleState {
    /**
     * Per-sample playback state. It starts stopped at frame 0, not looping, with rate 0.
     */
    public boolean mIsPlaying = false;
    public int mCurrentFrame = 0;
    public boolean mIsLoop = false;
    public float mRate = 0f;
}
