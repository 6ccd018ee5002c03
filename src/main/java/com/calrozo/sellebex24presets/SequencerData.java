/*
 * Stores an on/off grid with one row per sample and one column per sequencer step, plus a flag and
 * start time recorded by applySoundPoolSequence; reset clears both grid and flag.
 */
package com.calrozo.sellebex24presets;

import android.os.SystemClock;

import com.calrozo.sellebex24constants.Constants;

import java.util.Arrays;

public class SequencerData {
    boolean[][] mSequence;

    boolean mIsSoundPoolSequence = false;
    long mInitTime;

    public SequencerData()
    {
        mSequence = new boolean[Constants.LDP_NUM_SAMPLES][Constants.LDP_NUM_POINTS_SEQUENCER];
    }

    public boolean[][] getSequence()
    {
        return mSequence;
    }

    public void setSampleSequence(int index, boolean[] sequence) {
        // Copies the array, so later changes by the caller don't alter the stored row.
        mSequence[index] = sequence.clone();
    }

    public void reset() {
        mIsSoundPoolSequence = false;

        for (int i = 0; i < Constants.LDP_NUM_SAMPLES; i++)
        {
            for (int j = 0; j < Constants.LDP_NUM_POINTS_SEQUENCER; j++)
            {
                mSequence[i][j] = false;
            }
        }
    }

    public void applySoundPoolSequence()
    {
        mIsSoundPoolSequence = true;
        // elapsedRealtime counts from boot, so wall-clock changes don't shift this start time.
        mInitTime = SystemClock.elapsedRealtime();
    }

    public boolean isSoundPoolSequence() {
        return mIsSoundPoolSequence;
    }

    public long getInitTime() {
        return mInitTime;
    }

    public void setEmptySequence(int index) {
        // Swaps in a new full-length all-false row instead of clearing in place.
        boolean[] emptySequence = new boolean[Constants.LDP_NUM_POINTS_SEQUENCER];
        Arrays.fill(emptySequence, false);
        mSequence[index] = emptySequence;

    }
}
