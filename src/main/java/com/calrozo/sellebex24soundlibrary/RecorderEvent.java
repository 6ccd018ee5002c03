/*
 * A timestamped command for the recorder thread: play or stop one sample, with its loop flag and
 * rate, or end the recording. mTime is compared against elapsed-realtime milliseconds.
 */
package com.calrozo.sellebex24soundlibrary;

public class RecorderEvent {
    public static final int EVENT_SAMPLE_PLAY = 1;
    public static final int EVENT_SAMPLE_STOP = 2;
    public static final int EVENT_STOP_RECORDING = 3;

    public int mEvent = 0;

    public boolean mIsLoop = false;
    public long mTime = 0;
    public int mSampleId = 0;
    public float mRate = 1.0f;

    public RecorderEvent(int event, boolean isLoop, long time, int sampleId, float rate) {
        mEvent = event;

        mIsLoop = isLoop;
        mTime = time;
        mSampleId = sampleId;
        mRate = rate;
    }
}
