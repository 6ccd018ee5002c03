/*
 * Builds a waveform summary of a sound sample: 30000 root-mean-square levels plus their maximum,
 * handed to the PadEditor fragment. loadSoundSample asks the media player controller to load the
 * file and, on success, starts this thread, whose run reads the WAV from its path and posts the
 * completion runnable to the UI thread. loadSoundSampleFromMemory reads already decoded samples
 * instead and runs the completion directly on the listener's thread. onDestroy sets a flag and
 * drops the fragment and callback under one lock, and every later fragment access checks that flag
 * under the same lock first.
 */
package com.calrozo.sellebex24base.padsEditor;

import android.app.Activity;
import android.media.MediaPlayer;
import android.widget.Toast;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24soundlibrary.RawSampleDataNative;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.ToastFactory;
import com.calrozo.wavfiletools.WavFileException;

import java.io.IOException;

public class PadEditorSampleLoader extends Thread {

    /**
     * Number of waveform buckets; every sample, short or long, is reduced to exactly this many
     * values.
     */
    private static final int NUM_AVERAGE_VALUES = 30000;

    /**
     * Set only by onDestroy; the checks in this class test it while holding the mutex.
     */
    private boolean mIsDestroyed = false;

    //guards mIsDestroyed and the fragment against a concurrent onDestroy
    private final Object mutex = new Object();

    /**
     * Holds the result of the last readAverageValues call made through run or the in-memory load;
     * it stays false after a media player failure.
     */
    private boolean mIsDoneWithoutErrors = false;
    public boolean isDoneWithoutErrors(){
        return mIsDoneWithoutErrors;
    }

    private PadEditor mFragment;

    private String mPath;

    @Override
    public void run() {

        // A null raw data argument makes readAverageValues open and read the file at mPath on this
        // worker thread.
        mIsDoneWithoutErrors = readAverageValues(mFragment, null, mPath);

        synchronized (mutex) {

            if (!mIsDestroyed) {

                //TODO fix this workaround: what if fragment exists but activity doesn't?

                mFragment.getMainActivity().runOnUiThread(mOnCompleteRunnable);

            }
        }
    }

    /**
     * After this, run, the load listeners and the reading loop stop before touching the fragment,
     * and the completion runnable is no longer called.
     */
    public void onDestroy(){
        synchronized (mutex) {
            mIsDestroyed = true;
            mFragment = null;
            mOnCompleteRunnable = null;
        }
    }

    private Runnable mOnCompleteRunnable;

    /**
     * Since start() is called from the load listener and a Thread can be started only once, each
     * instance supports one file load this way.
     */
    public void loadSoundSample(final PadEditor fragment, final String path, final Runnable onsuccess){

        MiscUtils.log("[PADS EDITOR] Starting to load sound sample. Path: " + path, false);

        prepareLoader(fragment, path, onsuccess, new PadsEditorMediaPlayerController.OnMediaPlayerLoadListener() {
            @Override
            public void onLoadSuccess(MediaPlayer mp) {
                PadEditorSampleLoader.this.start();
            }

            @Override
            public void onLoadFailed(MediaPlayer mp) {
                // On failure the completion runnable still runs on the UI thread; callers tell
                // failure apart through isDoneWithoutErrors, which is still false.
                synchronized (mutex) {
                    if (!mIsDestroyed)
                        fragment.getMainActivity().runOnUiThread(PadEditorSampleLoader.this.mOnCompleteRunnable);
                }
            }
        });
    }

    /**
     * The fields are assigned before the load starts, so the listener and run see the fragment,
     * path and callback.
     */
    private void prepareLoader(final PadEditor fragment, final String path, final Runnable onsuccess, final PadsEditorMediaPlayerController.OnMediaPlayerLoadListener mediaPlayerLoadListener){
        mFragment = fragment;
        mPath = path;
        mOnCompleteRunnable = onsuccess;
        MiscUtils.log("[PADS EDITOR] prepareLoader is called with path: " + path, false);
        mFragment.getControllers().getMediaPlayerController().loadFileIntoMediaPlayer(path, false, mediaPlayerLoadListener, true, mFragment.getContext());
    }

    /**
     * Meant for samples already decoded in memory: the waveform is computed on the listener's
     * thread rather than by starting this thread.
     */
    public void loadSoundSampleFromMemory(final RawSampleDataNative rawSampleData, final PadEditor fragment, final String path, final Runnable onSuccess){
        prepareLoader(fragment, path, onSuccess, new PadsEditorMediaPlayerController.OnMediaPlayerLoadListener() {
            @Override
            public void onLoadSuccess(MediaPlayer mp) {
                mIsDoneWithoutErrors = readAverageValues(fragment, rawSampleData, null);
                Runnable onComplete;
                // The runnable is taken under the lock but run outside it, so a slow callback does
                // not block onDestroy.
                synchronized (mutex) {
                    onComplete = mIsDestroyed ? null : mOnCompleteRunnable;
                }
                if (onComplete != null)
                    onComplete.run();
            }

            @Override
            public void onLoadFailed(MediaPlayer mp) {
                // Unlike loadSoundSample, a failed load here only logs and never runs onSuccess.
                MiscUtils.log("Prepare loader failed for loadSoundSampleFromMemory for file " + path, true);
            }
        });
    }


    /**
     * Returns false if destroyed, the format check fails or a read fails. With rawSampleData null
     * it opens path itself and reads frames sequentially.
     */
    public boolean readAverageValues(final PadEditor fragment, RawSampleDataNative rawSampleData, String path) {

        int array[] = new int[NUM_AVERAGE_VALUES];

        RawSampleDataNative rawSampleDataToRead;
        if (rawSampleData == null)
            rawSampleDataToRead = new RawSampleDataNative(path, true);
        else
            rawSampleDataToRead = rawSampleData;

        // The frame count is passed to the fragment before the format check, so it is set even
        // when the check then fails.
        if (rawSampleDataToRead.getWavFile() != null)
            synchronized (mutex) {
                if (mIsDestroyed) {
                    return false;
                } else {
                    fragment.setNumFrames(rawSampleDataToRead.getWavFile().getNumFrames());
                }
            }

        // On a failed format check a toast is posted unless destroyed, and false is returned
        // without filling the fragment's waveform.
        if (!rawSampleDataToRead.checkFileFormat(true)) {
            MiscUtils.log("Error while checking wav file format", true);
            synchronized (mutex) {
                if (!mIsDestroyed) {
                    fragment.getMainActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (fragment != null)
                                ToastFactory.makeText(fragment.getMainActivity(), fragment.getResources().getString(R.string.wav_format_error), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            return false;
        }

        // Each bucket spans framesPerElement frames; for example 90000 frames gives 3.0, so bucket
        // i covers frames from the previous end up to (int)(3.0 * (i + 1)).
        float framesPerElement = (float) rawSampleDataToRead.getWavFile().getNumFrames() / (float) NUM_AVERAGE_VALUES;
        MiscUtils.log("framesPerElement: " + framesPerElement, false);
        int currentIndex = 0;

        int previousFrameIndex = 0;
        int previousSample = 0;
        int maxSample = 0;

        while (true) {
            int frameIndex;

            synchronized (mutex) {
                if (mIsDestroyed) {
                    MiscUtils.log("is destroyed, returning false", false);
                    return false;
                }
            }

            // With fewer frames than buckets this can repeat: 15000 frames gives 0.5, so bucket 0
            // ends at frame 0 and bucket 1 at frame 1.
            frameIndex = (int) (framesPerElement * (float) (currentIndex + 1));

            // An empty range (as for bucket 0 in the 0.5 example) cannot be averaged, so the
            // branch below repeats the previous bucket's level instead.
            if (frameIndex > previousFrameIndex) {
                int currentSample;
                if (rawSampleData == null) {
                    synchronized (mutex) {
                        if (mIsDestroyed) {
                            MiscUtils.log("is destroyed, returning false", false);
                            return false;
                        }
                        // File reads are sequential, so each call consumes exactly the frames from
                        // previousFrameIndex to frameIndex; skipping or reordering buckets would
                        // misalign the levels.
                        currentSample = getRootMeanSquare(fragment.getMainActivity(), rawSampleDataToRead, previousFrameIndex, frameIndex);
                    }
                    // A negative value is the read-error signal from getRootMeanSquare; the file
                    // is closed and loading stops.
                    if (currentSample < 0) {
                        rawSampleDataToRead.close();
                        return false;
                    }
                } else {
                    currentSample = getRootMeanSquareFromLoadedData(rawSampleDataToRead, previousFrameIndex, frameIndex);
                }

                // Levels are capped at Short.MAX_VALUE, keeping every value within the 16-bit
                // range.
                if (currentSample > Short.MAX_VALUE) {
                    currentSample = Short.MAX_VALUE;
                }

                array[currentIndex] = currentSample;
                previousSample = currentSample;
                previousFrameIndex = frameIndex;

                if (currentSample > maxSample)
                    maxSample = currentSample;
            } else {
                array[currentIndex] = previousSample;
            }

            currentIndex += 1;

            if (currentIndex == NUM_AVERAGE_VALUES)
                break;
        }

        // Results reach the fragment only if not destroyed; the maximum lets the waveform be
        // scaled against the loudest bucket.
        synchronized (mutex){
            if (mIsDestroyed){
                return false;
            }else{
                fragment.setMaxAudioValue(maxSample);
                fragment.setAudioValues(array);
            }

        }

        rawSampleDataToRead.close();

        return true;
    }

    /**
     * Reads the next framesToRead frames from the file's current position for two channels, so
     * startFrame is used only to get the count. The level is sqrt(sum of squares / 2 / frames):
     * left 3,3 and right 4,4 give 50 / 2 / 2 = 12.5, whose root is about 3.54, truncated to 3.
     */
    private int getRootMeanSquare(Activity activity, RawSampleDataNative rawSampleData, int startFrame, int endFrame){

        final int framesToRead = endFrame - startFrame;
        int buffer[][] = new int[2][framesToRead];
        try {
            rawSampleData.getWavFile().readFrames(buffer, framesToRead);
            double sum = 0.0;
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < framesToRead; j++) {
                    double sample = buffer[i][j];
                    sum += sample * sample;
                }
            }
            double rootMeanSquare = Math.sqrt( (sum / 2.0) / (double)framesToRead);
            return (int) rootMeanSquare;

        } catch (final IOException | WavFileException e) {
            MiscUtils.log("Error while reading wav file. ", true);
            synchronized (mutex) {
                // When already destroyed no toast is posted; both branches return -1.
                if (mIsDestroyed) {

                    // A read error gives -1, and the caller stops loading.
                    return -1;

                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (activity != null)
                                ToastFactory.makeText(activity, mFragment.getResources().getString(R.string.wav_read_error), Toast.LENGTH_LONG).show();
                        }
                    });
                    e.printStackTrace();
                    return -1;
                }

            }
        }
    }

    /**
     * Same two-channel formula as getRootMeanSquare, but samples are looked up by absolute frame
     * index, so no read position is involved.
     */
    private int getRootMeanSquareFromLoadedData(RawSampleDataNative rawSampleData, int startFrame, int endFrame) {

        final int framesToRead = endFrame - startFrame;

        double sum = 0.0;
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < framesToRead; j++) {
                double sample;
                if (i == 0) {
                    sample = rawSampleData.getRawSampleValueLeft(startFrame + j);
                } else {
                    sample = rawSampleData.getRawSampleValueRight(startFrame + j);
                }

                sum += sample * sample;
            }
        }

        double rootMeanSquare = Math.sqrt((sum / 2.0) / (double)framesToRead);
        return (int) rootMeanSquare;
    }
}
