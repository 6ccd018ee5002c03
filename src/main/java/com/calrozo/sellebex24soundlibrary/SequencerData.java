/*
 * Keeps a pad-by-step on/off grid, 24 pads by 16 steps with the default constants, plus a flag and
 * start time for sound-pool playback. Rows can be replaced by copies of caller arrays or by empty
 * rows, and reset clears the whole grid in place.
 */
package com.calrozo.sellebex24soundlibrary;

import android.os.SystemClock;

import java.util.Arrays;

/**
 * Data that describes sequencer timing and pattern
 */
public class SequencerData {

    long mInitTime;
    boolean[][] mSequence;
    PadsPlayer mPadsPlayer;
    boolean mIsSoundPoolSequence = false;

    public SequencerData() {
        mSequence = new boolean[SoundLibraryConstants.LDP_NUM_SAMPLES][SoundLibraryConstants.LDP_NUM_POINTS_SEQUENCER];
    }

    public void setPadsPlayer(PadsPlayer pp) {
        mPadsPlayer = pp;
    }

    public boolean[][] getSequence() {
        return mSequence;
    }

    /**
     * Stores a copy, so later edits to bitVector do not reach the grid. reset walks
     * LDP_NUM_POINTS_SEQUENCER entries per row, so a shorter vector makes reset throw
     * ArrayIndexOutOfBoundsException.
     */
    public void setSampleSequence(int sampleNumber, boolean[] bitVector) {
        mSequence[sampleNumber] = bitVector.clone();
    }

    public void reset() {
        // Clears the flag and the grid but leaves mInitTime as it was.
        mIsSoundPoolSequence = false;
        for (int i=0; i<SoundLibraryConstants.LDP_NUM_SAMPLES; i++) {
            for (int j=0; j<SoundLibraryConstants.LDP_NUM_POINTS_SEQUENCER; j++) {
                mSequence[i][j] = false;
            }
        }
    }

    public void applySoundPoolSequence() {
        mIsSoundPoolSequence = true;
        // Milliseconds since boot, counting deep sleep, so the value does not jump with wall-clock
        // changes.
        mInitTime = SystemClock.elapsedRealtime();
    }

    public boolean isSoundPoolSequence() {
        return mIsSoundPoolSequence;
    }

    public long getInitTime() {
        return mInitTime;
    }

    public void setEmptySequence(int padIndex){
        final boolean[] res = new boolean[SoundLibraryConstants.LDP_NUM_POINTS_SEQUENCER];
        Arrays.fill(res, false);

        mSequence[padIndex] = res;
    }
}
