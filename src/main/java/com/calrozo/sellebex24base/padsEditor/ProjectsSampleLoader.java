/*
 * Computes a waveform summary of a WAV sample for a ProjectsFragment: an array of root-mean-square
 * levels and their maximum, handed to the fragment along with the frame count. loadSoundSample
 * first reloads the fragment's media player and resets its zoom. It then runs the computation on
 * this thread, reading the file from disk. loadSoundSampleFromMemory does the same work
 * synchronously on the caller's thread, using sample data already in memory. Both post the
 * completion runnable to the UI thread. onDestroy may run at any time, so fragment access from the
 * worker happens under the shared mutex after checking the destroyed flag.
 */
package com.calrozo.sellebex24base.padsEditor;

import android.content.Context;
import android.widget.Toast;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24soundlibrary.RawSampleDataNative;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.ToastFactory;
import com.calrozo.wavfiletools.WavFileException;

import java.io.IOException;

public class ProjectsSampleLoader extends Thread {

    /**
     * prepareLoader sets this and onDestroy clears it under the mutex, so a destroyed loader holds
     * no reference to the fragment or to the callback.
     */
    private ProjectsFragment mFragment;
    private String mPath;
    /**
     * Once true, the worker returns false at its next mutex-guarded check and skips the completion
     * callback.
     */
    private boolean mIsDestroyed = false;
    private Runnable mOnCompleteRunnable;
    private final Object mutex = new Object();
    /**
     * Assigned before the completion runnable is posted, so that runnable sees the final value.
     */
    private boolean mIsDoneWithoutErrors;

    public ProjectsSampleLoader() {

    }

    public boolean isDoneWithoutErrors() {
        return mIsDoneWithoutErrors;
    }

    @Override
    public void run() {
        // Background path: loadedData is null, so readAverageValues opens the file by path and
        // reads frames sequentially.
        mIsDoneWithoutErrors = readAverageValues(mFragment, null, mPath);

        // The callback is skipped if onDestroy ran in the meantime, because mFragment would then
        // be null.
        synchronized (mutex) {
            if (!mIsDestroyed) {
                mFragment.getMainActivity().runOnUiThread(mOnCompleteRunnable);
            }
        }
    }

    /**
     * The worker notices this at its next locked check and stops without touching the fragment
     * again.
     */
    public void onDestroy() {
        synchronized (mutex) {
            mIsDestroyed = true;
            mFragment = null;
            mOnCompleteRunnable = null;
        }
    }

    /**
     * The thread starts only if the media player reload succeeded; on failure prepareLoader has
     * already posted onComplete.
     */
    public void loadSoundSample(final ProjectsFragment fragment, String path,  Runnable onComplete) {
        if(prepareLoader(fragment, path, onComplete)) {
            this.start();
        }
    }

    /**
     * Stores the arguments for later use by the worker. The boolean under "bunlde_param_boolean"
     * in the bundle returned by reloadMediaPlayer decides whether analysis proceeds.
     */
    private boolean prepareLoader(final ProjectsFragment fragment, String path,  Runnable onComplete) {
        mFragment = fragment;
        mPath = path;
        mOnCompleteRunnable = onComplete;

        boolean result = fragment.reloadMediaPlayer(path, false).getBoolean("bunlde_param_boolean");
        // If something went wrong, loading is finished
        if(!result) {
            fragment.getMainActivity().runOnUiThread(mOnCompleteRunnable);
            return false;
        } else {
            fragment.resetZoom();
            return true;
        }
    }

    /**
     * Blocks the calling thread until all levels are computed, then posts onComplete.
     */
    public void loadSoundSampleFromMemory(RawSampleDataNative memRawSampleData, final ProjectsFragment fragment, String path,  Runnable onComplete) {
        if(prepareLoader(fragment, path, onComplete)) {
            mIsDoneWithoutErrors = readAverageValues(fragment, memRawSampleData, null);
            mFragment.getMainActivity().runOnUiThread(mOnCompleteRunnable);
        }
    }

    /**
     * Returns false if the loader was destroyed, the format check failed or a file read failed,
     * and true once the values reach the fragment. A non-null loadedData selects indexed in-memory
     * reads; otherwise path is opened.
     */
    public boolean readAverageValues(final ProjectsFragment fragment, RawSampleDataNative loadedData, String path) {

        // Number of RMS values computed across the whole sample
        int samplesPerAverageValue = 30000;
        int[] audioValues = new int[samplesPerAverageValue];
        RawSampleDataNative rawSampleData;
        if(loadedData == null) {
            rawSampleData = new RawSampleDataNative(path, true);
        } else {
            rawSampleData = loadedData;
        }

        if (rawSampleData.getWavFile() != null) {
            synchronized (mutex) {
                if (mIsDestroyed)
                    return false;

                fragment.setNumFrames(rawSampleData.getWavFile().getNumFrames());
            }
        }

        // On a format failure, a toast is posted and nothing is handed to the fragment apart from
        // the frame count set above.
        if(!rawSampleData.checkFileFormat(true)) {

            MiscUtils.log("Error while checking wav file format", true);
            synchronized (mutex) {
                if (mIsDestroyed)
                    return false;

                fragment.getMainActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (fragment != null) {
                            ToastFactory.makeText(fragment.getMainActivity(), fragment.getResources().getString(R.string.wav_format_error), Toast.LENGTH_LONG).show();
                        }
                    }
                });

                return false;
            }
        }

        int numFramesPrev = 0;
        int currentAverageValue = 0;
        float numFramesTotal = rawSampleData.getWavFile().getNumFrames();
        // Example: a 90,000-frame file gives 3.0 frames per element, so element 0 covers frames 0
        // to 3 and element 1 covers frames 3 to 6. The last end index equals the frame count.
        float framesPerElement =  numFramesTotal / samplesPerAverageValue;
        int currNumForPosition = 0;
        int maxAudioValue = 0;

        MiscUtils.log("framesPerElement: " + framesPerElement, false);

        for (int positionNo = 0; positionNo < samplesPerAverageValue; positionNo++) {

            synchronized (mutex) {
                if (mIsDestroyed)
                    return false;
            }

            // Example with fewer frames than elements: 15,000 frames gives 0.5 per element.
            // Element 0 ends at 0, which is not past numFramesPrev, so it copies the previous
            // value (0). Element 1 ends at 1 and computes the RMS of frame 0. Short files
            // therefore repeat levels across neighbouring elements.
            currNumForPosition = (int) (framesPerElement * (positionNo + 1));

            if(currNumForPosition > numFramesPrev) {

                // The file reader is sequential, so each getRootMeanSquare call continues where
                // the previous one stopped. This works because the chunks are consecutive. The
                // lock is held during the read because the error path uses mFragment.
                if(loadedData == null) {
                    synchronized (mutex) {
                        if (mIsDestroyed)
                            return false;
                        currentAverageValue = getRootMeanSquare(fragment.getMainActivity(), rawSampleData, numFramesPrev, currNumForPosition);
                        // A negative value signals a read error whose toast is already posted, so
                        // the file is closed and analysis is abandoned.
                        if (currentAverageValue < 0) {
                            rawSampleData.close();
                            return false;
                        }
                    }
                } else {
                    currentAverageValue = getRootMeanSquareFromLoadedData(rawSampleData, numFramesPrev, currNumForPosition);
                }

                numFramesPrev = currNumForPosition;

                audioValues[positionNo] = currentAverageValue;

                if (audioValues[positionNo] > maxAudioValue) {
                    maxAudioValue = audioValues[positionNo];
                }
            } else {
                audioValues[positionNo] = currentAverageValue;
            }
        }

        // The maximum and the array are published together under the lock, and only if the loader
        // is still alive.
        synchronized (mutex) {
            if (mIsDestroyed)
                return false;
            fragment.setMaxAudioValue(maxAudioValue);
            fragment.setAudioValues(audioValues);
        }

        rawSampleData.close();
        return true;
    }

    /**
     * RMS over both channels: sqrt(sum of squares / 2 / numFrames). For example, one frame with
     * samples 3 and 4 gives sqrt(25 / 2) = 3.53, which becomes 3. Returns -1 after a read error.
     */
    private int getRootMeanSquare(Context context, RawSampleDataNative mRawSampleData, int startIndex, int endIndex) {

        // The buffer holds exactly one chunk for two channels. startIndex only sets the count,
        // because the read position is the file's own.
        int numFrames = endIndex - startIndex;
        int numCh = 2;
        int[][] sampleBuffer = new int[2][numFrames];
        double accumValue = 0;

        int returnValue;
        try {
                mRawSampleData.getWavFile().readFrames(sampleBuffer, numFrames);
        } catch (IOException | WavFileException e) {
            MiscUtils.log("Error while reading wav file. ", true);
            final Context toastContext = context;
            // The caller holds the mutex and has checked the destroyed flag, so mFragment is still
            // set here.
            final String message = mFragment.getResources().getString(R.string.wav_read_error);
            mFragment.getMainActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastFactory.makeText(toastContext, message, Toast.LENGTH_LONG).show();
                }
            });
            e.printStackTrace();
            return -1;
        }

        for (int ch = 0; ch < numCh; ch++) {
            for(int i = 0; i < numFrames; i++) {
                double value = sampleBuffer[ch][i];
                accumValue += value * value;
            }
        }

        accumValue = Math.sqrt(accumValue / numCh / numFrames);
        returnValue = (int) accumValue;

        return returnValue;
    }

    /**
     * Same RMS formula as getRootMeanSquare, but frames are read by absolute index. For example,
     * start 3 and end 6 read left and right values at indices 3, 4 and 5, so chunks need not be
     * requested in order.
     */
    private int getRootMeanSquareFromLoadedData(RawSampleDataNative mRawSampleData, int startIndex, int endIndex) {

        int numCh = 2;
        double accumValue = 0;

        int returnValue;

        int numReadFrames = endIndex - startIndex;

        for (int ch = 0; ch < numCh; ch++) {
            for(int i = 0; i < numReadFrames; i++) {
                if(ch == 0) {
                    double value = mRawSampleData.getRawSampleValueLeft(i + startIndex);
                    accumValue += value * value;
                } else {
                    double value = mRawSampleData.getRawSampleValueRight(i + startIndex);
                    accumValue += value * value;
                }
            }
        }

        accumValue = Math.sqrt(accumValue / numCh / numReadFrames);
        returnValue = (int) accumValue;

        return returnValue;
    }
}
