/*
 * Builds a stereo 16-bit WAV by replaying timestamped pad events against loaded sample data. The
 * UI side calls startRecord, queues play and stop events through addRecorderEvent, then calls
 * stopRecord. The recorder thread, started in the constructor and parked on mMutex, advances event
 * time one millisecond per step: it applies due events, mixes 44 or 45 frames with sidechain
 * ducking, and writes them. A stop finalises the header, may append a preset tag, and either
 * offers the file for saving or deletes it. mRecorderEventsMutex guards the queue and session
 * fields; mMutex carries the wait/notify handshake.
 */
package com.calrozo.sellebex24soundlibrary;

import static com.calrozo.sellebex24constants.Constants.LDP_BUNDLE_NAME_PROGRESS;
import static com.calrozo.sellebex24constants.Constants.LDP_NUM_SAMPLES;
import static com.calrozo.sellebex24constants.Constants.LDP_NUM_SAMPLES_SOUND_PANEL;
import static com.calrozo.sellebex24constants.Constants.LDP_SAMPLE_RATE;

import android.os.SystemClock;
import android.util.Log;

import com.calrozo.sellebex24presets.PresetConfig;
import com.calrozo.sellebex24presets.SampleState;
import com.calrozo.wavfiletools.WavFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.LinkedList;

public class SoundPoolRecorder extends Thread {

    /**
     * Every session writes to this same path inside mRecordsDirectory.
     */
    private static final String TEMP_FILE_NAME = "/CustomRecord.wav";
    /**
     * Set by startRecord and stopRecord; the recorder thread applies them to itself in run and
     * clears them.
     */
    private volatile boolean mSetMinPriority = false;
    private volatile boolean mSetNormalPriority = false;

    String mRecordsDirectory;

    LinkedList<RecorderEvent> mRecorderEvents;

    /**
     * Session timing in elapsed-realtime ms. mProgressTime is the event time the renderer has
     * reached, mFrameProgress counts frames written, and mFinishTime is the stop-request time (0
     * while recording), used for progress.
     */
    long mRecStartTime = 0;
    long mProgressTime = 0;
    long mFrameProgress = 0;
    long mFinishTime = 0;

    private int mPresetId;

    /**
     * A reusable one-frame output buffer, filled per frame by nextFrame on the recorder thread.
     */
    int [][] buffer = new int[2][1];

    /**
     * mIsStopped starts true, so events are dropped and rendering idles until startRecord.
     * mStopImmediate makes processEvents finalise without draining the queue.
     */
    boolean mIsStopped = true;
    boolean mIsDestroying = false;
    boolean mStopImmediate = false;

    final Object mMutex = new Object();
    final Object mRecorderEventsMutex = new Object();

    /**
     * Indexed by sample id: pads come first (below LDP_NUM_SAMPLES), then sound-panel samples;
     * only pad indices get sidechain ducking.
     */
    RawSampleDataNative [] mSamples = new RawSampleDataNative[LDP_NUM_SAMPLES +
            LDP_NUM_SAMPLES_SOUND_PANEL];
    SampleState [] mSampleStates = new SampleState[LDP_NUM_SAMPLES +
            LDP_NUM_SAMPLES_SOUND_PANEL];

    /*
     * Callbacks to show/hide processing icon panel
     */
    Runnable mShowWaitPanel = null;
    Runnable mHideWaitPanel = null;
    Runnable mShowSaveDialogRunnable = null;

    BundleParameterRunnable mUpdateWaitPanel = null;

    PresetConfig mPresetConfig = null;

    WavFile mWavFile = null;

    /**
     * Set by any processed play event; it decides whether the finished file is offered for saving
     * or deleted.
     */
    boolean hasProcessedPlayback = false;

    /**
     * Static, so it applies to every recorder. When true, rendering starts at startRecord;
     * otherwise it starts only when stopRecord(false) wakes the thread.
     */
    public static boolean isFastRecordOn = true;

    /**
     * Per pad, the event time at which ducking was triggered, or 0 when there is none.
     */
    long mSidechainStart [] = new long[LDP_NUM_SAMPLES];

    private boolean mIsPresetCustom = false;

    /**
     * The thread starts before the callbacks are stored, but run first blocks on mMutex until
     * startRecord or stopRecord notifies it.
     */
    public SoundPoolRecorder(Runnable showWaitPanel, Runnable hideWaitPanel, BundleParameterRunnable updateWaitPanel, Runnable showSaveDialogRunnable,
                             PresetConfig presetConfig, boolean isPresetCustom) {
        mIsPresetCustom = isPresetCustom;
        start();

        mShowWaitPanel = showWaitPanel;
        mHideWaitPanel = hideWaitPanel;

        mUpdateWaitPanel = updateWaitPanel;

        mPresetConfig = presetConfig;
        mShowSaveDialogRunnable = showSaveDialogRunnable;
    }

    public void setRecordsDirectory(String dir) {
        synchronized (mRecorderEventsMutex) {
            mRecordsDirectory = dir;
        }
    }

    /**
     * Resets session state under the event lock and creates the output WAV, then wakes the
     * renderer if fast recording is on. presetId must parse as an int, or NumberFormatException is
     * thrown before anything is reset.
     */
    public void startRecord(String presetId) {
        synchronized (mRecorderEventsMutex) {
            mPresetId = Integer.parseInt(presetId);
            mSetMinPriority = true;
            hasProcessedPlayback = false;

            // Callers must stamp events on this same elapsed-realtime clock, because mProgressTime
            // starts here and advances one ms per render step.
            mRecStartTime = SystemClock.elapsedRealtime();
            mProgressTime = mRecStartTime;
            mFrameProgress = 0;
            mFinishTime = 0;

            mIsStopped = false;
            mStopImmediate = false;

            for (int i = 0; i < LDP_NUM_SAMPLES + LDP_NUM_SAMPLES_SOUND_PANEL; i++) {
                mSampleStates[i] = new SampleState();
            }

            mRecorderEvents = new LinkedList<>();

            try {
                // The frame count covers four hours at LDP_SAMPLE_RATE; the real sizes are patched
                // into the header in stopAndWriteWavFile.
                mWavFile = WavFile.newWavFile(new File(mRecordsDirectory + TEMP_FILE_NAME), 2,
                        LDP_SAMPLE_RATE*60*60*4, 16, LDP_SAMPLE_RATE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (isFastRecordOn) {
            synchronized (mMutex) {
                mMutex.notify();
            }
        }
    }

    /**
     * Marks destroying and wakes the thread so run can exit once stopped; a recording still in
     * progress is stopped immediately, which finalises its file.
     */
    public void onDestroy() {
        synchronized (mMutex) {
            mIsDestroying = true;
        }

        synchronized (mMutex) {
            mMutex.notify();
        }

        if (!mIsStopped) {
            stopRecord(true);
        }
    }

    /**
     * Does nothing if no session is active. An immediate stop skips the queued events and
     * finalises on the next render step. Otherwise a stop event stamped now is queued, so
     * everything before it is still rendered, at a raised priority, while the wait panel shows.
     */
    public void stopRecord(boolean immediate) {

        if (mIsStopped) {
            return;
        }

        if (immediate) {
            synchronized (mRecorderEventsMutex) {
                mStopImmediate = true;
            }

            synchronized (mMutex) {
                mMutex.notify();
            }
        } else {
            // A non-zero mFinishTime also turns on progress updates in nextMillisecond.
            mFinishTime = SystemClock.elapsedRealtime();

            addRecorderEvent(new RecorderEvent(RecorderEvent.EVENT_STOP_RECORDING, false,
                    SystemClock.elapsedRealtime(), 0, 1.0f));

            mSetNormalPriority = true;

            mShowWaitPanel.run();

            // With fast record off the renderer is still parked, so this notify is what starts it.
            if (!isFastRecordOn) {
                synchronized (mMutex) {
                    mMutex.notify();
                }
            }
        }
    }

    /**
     * Runs on the recorder thread from processEvents. It closes the writer, then overwrites the
     * header sizes with the real byte count, since the file was created for four hours. For
     * non-custom presets it appends 16 bytes: a fixed marker int three times, then the preset id.
     */
    private void stopAndWriteWavFile() {

        try {
            // An odd frame count gets one silent frame appended before the sizes are computed.
            if ((mFrameProgress % 2) != 0) {
                int [][] buf = new int[2][1];
                buf[0][0] = 0x00;
                buf[1][0] = 0x00;
                try {
                    mWavFile.writeFrames(buf, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                mFrameProgress ++;
            }

            mWavFile.close();
            // Four bytes per stereo 16-bit frame. For 44100 frames the data size is 176400 and the
            // RIFF size 176436: 36 header bytes after the size field, plus the data.
            long subChunk2Size = mFrameProgress * 4;
            byte[] longByte = new byte[4];
            long chunkSize = 36 + subChunk2Size;
            WavFile.putLE(chunkSize, longByte, 0, 4);

            RandomAccessFile raf = new RandomAccessFile(mRecordsDirectory +
                    TEMP_FILE_NAME, "rw");
            // Offsets 4 and 40 hold the RIFF size and the data size in a canonical 44-byte header,
            // both little-endian.
            raf.seek(4);
            raf.write(longByte);

            WavFile.putLE(subChunk2Size, longByte, 0, 4);
            raf.seek(40);
            raf.write(longByte);
            raf.close();

            // The tag goes after the data chunk, outside the sizes just written into the header.
            if (!mIsPresetCustom) {
                int magic = 0xDEADBEEF;

                ByteBuffer buf = ByteBuffer.allocate(16);
                buf.putInt(magic);
                buf.putInt(magic);
                buf.putInt(magic);
                buf.putInt(mPresetId);
                longByte = buf.array();

                FileOutputStream fos = new FileOutputStream(mRecordsDirectory +
                        TEMP_FILE_NAME, true);
                fos.write(longByte);
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        File outputFile = new File(mRecordsDirectory + TEMP_FILE_NAME);

        // With no play event processed, only silence was written, so the file is deleted instead
        // of offered. These callbacks run on the recorder thread.
        if (hasProcessedPlayback) {
            if (outputFile.exists()) {
                mShowSaveDialogRunnable.run();
            }
        } else {
            outputFile.delete();
            Log.d("SPRecorder", "file deleted - no audio data");
        }

        // Reached even after a write error, because the exception is caught above.
        mHideWaitPanel.run();
    }

    public File getTempRecordFile() {
        return new File(mRecordsDirectory + TEMP_FILE_NAME);
    }

    public String getRecordDirectoryPath() {
        return mRecordsDirectory;
    }

    /**
     * The index must match the sample ids used in play events. A null slot still counts as playing
     * but adds nothing and never ends by itself.
     */
    public void setSample(RawSampleDataNative sample, int index) {
        mSamples[index] = sample;
    }

    public RawSampleDataNative getSample(int index) {
        return mSamples[index];
    }

    /**
     * Dropped while stopped. Events should arrive in time order: processEvents only checks the
     * head, so a later-stamped head holds back anything queued behind it.
     */
    public void addRecorderEvent(RecorderEvent event) {
        if (mIsStopped) {
            return;
        }

        synchronized (mRecorderEventsMutex) {
            mRecorderEvents.add(event);
        }
    }

    /**
     * After the first wake-up, loops until the recorder is both destroying and stopped: it renders
     * while a session is active and waits on mMutex otherwise.
     */
    @Override
    public void run() {
        setPriority(MIN_PRIORITY);

        try {
            synchronized (mMutex) {
                mMutex.wait();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.e("Recorder Thread", "This exceptions shouldn't have happened : " + e.getMessage());
        }

        while (!mIsDestroying || !mIsStopped) {
            if (!mIsStopped) {
                if (mSetNormalPriority) {
                    setPriority(4);
                    mSetNormalPriority = false;
                }

                if (mSetMinPriority) {
                    setPriority(MIN_PRIORITY);
                    mSetMinPriority = false;
                }

                nextMillisecond();
            } else {
                try {
                    synchronized (mMutex) {
                        // Rechecked under the lock, so a destroy that has already been flagged is
                        // not waited out.
                        if (!mIsDestroying && (mIsStopped || !isFastRecordOn)) {
                            mMutex.wait();
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Log.e("Recorder Thread", "This exceptions shouldn't have happened : " + e.getMessage());
                }
            }
        }

        Log.d("Recorder Thread", "Recorder thread is finishing");
    }

    /**
     * Advances event time by one ms: it applies due events, then mixes and writes that
     * millisecond's frames. When event time is within 1 ms of real time, it sleeps 200 ms instead,
     * so rendering never runs ahead of events that may still be queued.
     */
    private void nextMillisecond() {
        if (mProgressTime >= SystemClock.elapsedRealtime() - 1) {
            try {
                sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return;
        }

        // 44 frames per ms, plus one extra every tenth ms, gives 441 frames per 10 ms, i.e. 44100
        // per second.
        int framesToProcess = 44;

        if (mProgressTime % 10 == 0) {
            framesToProcess = 45;
        }

        long startTime = mProgressTime;
        long startFrame = mFrameProgress;

        // A due stop event sets mIsStopped and closes the writer, so no frames are written for
        // this millisecond.
        processEvents(mProgressTime);

        if (!mIsStopped) {
            for (int frameCounter = 0; frameCounter < framesToProcess; frameCounter++) {
                nextFrame(startFrame + frameCounter, startTime);
            }

            mProgressTime++;
            mFrameProgress += framesToProcess;
        }

        // Every 100 ms of event time after a stop request, reports progress as a share of the span
        // from start to stop request. For example, start 1000, finish 11000 and progress 6000 give
        // 50; the callback runs on this thread.
        if (mProgressTime%100 == 0 && mFinishTime != 0) {

            long progressTime = mProgressTime;
            long finishTime = mFinishTime;
            long startRecTime = mRecStartTime;

            Log.d("Recorder\u00a0thread", "progress time: " + mProgressTime +
                    ", finish time: " + mFinishTime + ", start time: " + mRecStartTime);

            mUpdateWaitPanel.getBundle().clear();

            mUpdateWaitPanel.getBundle().putInt(LDP_BUNDLE_NAME_PROGRESS,
                    (int)((((float)(progressTime - startRecTime))/(finishTime - startRecTime)) * 100));

            mUpdateWaitPanel.run();
        }

    }

    /**
     * Mixes one output frame. It first ends or rewinds samples whose position has passed their
     * length, then sums each playing sample's value scaled by its sidechain gain, clamps the sum
     * and writes it. currentTime is this frame's millisecond, so ducking changes in 1 ms steps.
     */
    private void nextFrame(long frameToProcess, long currentTime) {
        int counter = 0;

        for (int i = 0; i < LDP_NUM_SAMPLES + LDP_NUM_SAMPLES_SOUND_PANEL; i++) {
            float rate = mSampleStates[i].mRate;

            // The source position is mCurrentFrame × rate. At rate 2.0 and frame 500 it reads
            // source frame 1000, so a 1000-frame sample ends there.
            if (mSampleStates[i].mIsPlaying &&
                    mSamples[i] != null &&
                    mSampleStates[i].mCurrentFrame * rate >= mSamples[i].getNumFrames()) {

                if (mSampleStates[i].mIsLoop) {
                    mSampleStates[i].mCurrentFrame = 0;
                } else {
                    mSampleStates[i].mIsPlaying = false;
                }
            }
        }

        int sampleLeft = 0;
        int sampleRight = 0;

        for (int i = 0; i < LDP_NUM_SAMPLES + LDP_NUM_SAMPLES_SOUND_PANEL; i++) {
            float rate = mSampleStates[i].mRate;

            if (mSampleStates[i].mIsPlaying) {
                float sidechainCoeff = 1;

                if (i < LDP_NUM_SAMPLES) {
                    final int attack = mPresetConfig.getSidechainAttack();
                    final int release = mPresetConfig.getSidechainRelease();
                    final int level = mPresetConfig.getSidechainLevel();

                    // Over time t in ms since the trigger, the gain falls linearly from 1 to
                    // level/100 during attack, climbs back during release, and then the trigger is
                    // cleared. With attack 10, release 20 and level 40: t=5 gives 0.7, t=25 gives
                    // 0.85. A zero attack or release skips its branch.
                    if (mSidechainStart[i] != 0) {
                        long time = Math.abs(currentTime - mSidechainStart[i]);

                        if (time < attack) {
                            sidechainCoeff *= 1 - ((float)time/attack)*(1 - ((float)level/100));
                        } else if (time < attack + release) {
                            sidechainCoeff *= ((float)level/100) + (1 - ((float)level/100)) * ((float)(time - attack)/release);
                        } else {
                            mSidechainStart[i] = 0;
                        }
                    }
                }

                int sLeft = 0;
                int sRight = 0;

                if (mSamples[i] != null) {
                    sLeft = (int)(mSamples[i].getRawSampleValueLeft((int) (mSampleStates[i].mCurrentFrame * rate))*sidechainCoeff);
                    sRight = (int)(mSamples[i].getRawSampleValueRight((int) (mSampleStates[i].mCurrentFrame * rate))*sidechainCoeff);

                    sampleLeft += sLeft;
                    sampleRight += sRight;
                }

                counter++;
                mSampleStates[i].mCurrentFrame++;
            }
        }

        // counter counts playing slots. Sums are clamped to signed 16-bit, so two samples at 20000
        // are written as 32767; when nothing plays, silence is written.
        if (counter != 0) {

            if(sampleLeft > Short.MAX_VALUE) sampleLeft = Short.MAX_VALUE;
            if(sampleRight > Short.MAX_VALUE) sampleRight = Short.MAX_VALUE;

            if(sampleLeft < Short.MIN_VALUE) sampleLeft = Short.MIN_VALUE;
            if(sampleRight < Short.MIN_VALUE) sampleRight = Short.MIN_VALUE;

            buffer[0][0] = (int)sampleLeft;
            buffer[1][0] = (int)sampleRight;
        } else {
            buffer[0][0] = 0x00;
            buffer[1][0] = 0x00;
        }

        try {
            mWavFile.writeFrames(buffer, 1);
        } catch (Exception e) {
            // write errors are ignored
        }
    }

    /**
     * Under the event lock, applies in queue order each event stamped at or before currentTime,
     * and returns once the queue is empty. An immediate stop skips the queue and finalises the
     * file.
     */
    private void processEvents(long currentTime) {
        synchronized (mRecorderEventsMutex) {
            if (!mStopImmediate) {
                while (true) {
                    if (mRecorderEvents.size() == 0) {
                        return;
                    }

                    RecorderEvent event = mRecorderEvents.get(0);

                    // The first event that is not yet due ends draining for this millisecond and
                    // stays at the head.
                    if (event.mTime > currentTime) {
                        break;
                    } else {
                        mRecorderEvents.remove(0);
                    }

                    switch (event.mEvent) {
                        case RecorderEvent.EVENT_SAMPLE_PLAY:
                            hasProcessedPlayback = true;

                            mSampleStates[event.mSampleId].mIsPlaying = true;
                            mSampleStates[event.mSampleId].mIsLoop = event.mIsLoop;
                            mSampleStates[event.mSampleId].mCurrentFrame = 0;
                            mSampleStates[event.mSampleId].mRate = event.mRate;

                            // Only pads carry sidechain targets. Each entry is a 1-based pad
                            // number, or -1 for none, and starting this pad (re)starts ducking on
                            // those pads.
                            if (event.mSampleId < LDP_NUM_SAMPLES) {
                                final int sidechains [] = mPresetConfig
                                        .getPadsInfoArray()[event.mSampleId].getSidechain();

                                for (int i = 0; i < sidechains.length; i++) {
                                    if ( sidechains[i] != -1) {
                                        mSidechainStart[sidechains[i] - 1] = currentTime;
                                    }
                                }
                            }

                            break;
                        case RecorderEvent.EVENT_SAMPLE_STOP:
                            mSampleStates[event.mSampleId].mIsPlaying = false;
                            break;
                        case RecorderEvent.EVENT_STOP_RECORDING:
                            // Set before finalising, so nextMillisecond writes no frames after the
                            // writer is closed.
                            mIsStopped = true;
                            stopAndWriteWavFile();
                            Log.d("Recorder thread", "Record completed");
                            break;
                    }
                }
            } else {
                mIsStopped = true;
                stopAndWriteWavFile();
                Log.d("Recorder thread", "Record force-completed");
            }
        }
    }
}
