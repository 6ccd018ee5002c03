/*
 * Builds the 30000-point amplitude envelope that the ProjectsFragment draws for a loaded WAV: a
 * root mean square value per bucket, plus the largest of them. loadSoundSample reloads the
 * fragment's media player and then computes the envelope on this thread by reading the file.
 * loadSoundSampleFromMemory computes it on the calling thread from samples already in memory. Both
 * end by posting the completion runnable to the UI thread. onDestroy can arrive from another
 * thread at any time, so the destroyed flag and the fragment and runnable references share one
 * mutex, and readAverageValues and run check the flag before touching the fragment.
 */
package com.calrozo.sellebex24base.projectsEditor;

import android.content.Context;
import android.widget.Toast;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24constants.MiscUtils;
import com.calrozo.sellebex24constants.ToastFactory;
import com.calrozo.sellebex24presets.RawSampleData;
import com.calrozo.wavfiletools.WavFileException;

import java.io.IOException;

public class ProjectsSampleLoader extends Thread
{
    private ProjectsFragment mFragment;
    private String mPath;
    private Runnable mOnCompleteRunnable;
    /**
     * Set by the last load and read through isDoneWithoutErrors, typically from the completion
     * runnable.
     */
    private boolean mIsDoneWithoutErrors;

    private boolean mIsDestroyed = false;
    private final Object mutex = new Object();

    /**
     * Reads the next toFrame1 - fromFrame1 frames from the file's current position, because
     * fromFrame1 is not used to seek. Buckets must therefore be read in order. Two channels are
     * assumed, and a read error returns -1.
     */
    private int getRootMeanSquare(Context context, RawSampleData sampleData, int fromFrame1, int toFrame1)
    {
        // Squares are computed in double so that large sample values cannot overflow an int. The
        // sum is divided by two channels and then by the frame count. For example, one frame with
        // left 3 and right 4 gives (9 + 16) / 2 / 1 = 12.5, whose root truncates to 3.
        int rms = 0;
        int[][] rawDataTmp = new int[2][toFrame1 - fromFrame1];

        try
        {
            sampleData.getWavFile().readFrames(rawDataTmp, toFrame1 - fromFrame1);

            double f = 0;

            for (int c = 0; c < 2; c++)
            {
                for (int i = 0; i < toFrame1 - fromFrame1; i++)
                {
                    f+= rawDataTmp[c][i] * (double)rawDataTmp[c][i];
                }
            }

            f = f / 2.0f;
            f = f / ((double)(toFrame1 - fromFrame1));

            rms = (int)Math.sqrt(f);
        }
        catch (IOException | WavFileException e)
        {
            // The toast is posted to the UI thread because this runs on the loader thread, and the
            // -1 tells the caller to stop.
            MiscUtils.log("Error while reading wav file. ", true);
            final String message = mFragment.getString(R.string.wav_read_error);
            mFragment.getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    ToastFactory.makeText(context, message, Toast.LENGTH_LONG).show();
                }
            });
            e.printStackTrace();
            rms = -1;
        }

        return rms;
    }

    /**
     * Uses the same root mean square formula over an in-memory range indexed from fromFrame, so
     * buckets need no particular order and there is no read error to report.
     */
    private int getRootMeanSquareFromLoadedData(RawSampleData sampleData, int fromFrame, int toFrame)
    {
        double f = 0;

        for (int c = 0; c < 2; c++)
        {
            for (int i = 0; i < (toFrame - fromFrame); i++)
            {
                f += sampleData.mRawData[c][i + fromFrame] * (double)sampleData.mRawData[c][i + fromFrame];
            }
        }

        f = f / 2.0f;
        f = f / ((double)(toFrame - fromFrame));

        return (int)Math.sqrt(f);
    }

    /**
     * Stores the parameters and reloads the media player, whose returned bundle carries a boolean
     * for success. On failure the completion runnable is still posted, so the caller gets its
     * callback without any loading; on success the zoom is reset.
     */
    private boolean prepareLoader(ProjectsFragment f, String path, Runnable runnable)
    {
        boolean isSuccess = false;

        mFragment = f;
        mPath = path;
        mOnCompleteRunnable = runnable;

        boolean fileLoadIsSuccessful = f.reloadMediaPlayer(mPath, false).getBoolean("bunlde_param_boolean");

        if (fileLoadIsSuccessful == false)
        {
            f.getActivity().runOnUiThread(mOnCompleteRunnable);
        }
        else
        {
            f.resetZoom();
            isSuccess = true;
        }

        return isSuccess;
    }

    public boolean isDoneWithoutErrors()
    {
        return mIsDoneWithoutErrors;
    }

    public void loadSoundSample(ProjectsFragment f, String path, Runnable runnable)
    {
        // start is reached only after successful preparation, and as with any Thread it may be
        // called only once per instance.
        if (prepareLoader(f, path, runnable))
            start();
    }

    public void loadSoundSampleFromMemory(RawSampleData sampleData, ProjectsFragment f, String path, Runnable runnable)
    {
        if (prepareLoader(f, path, runnable))
        {
            // Runs on the calling thread and posts completion afterwards, without waiting for any
            // worker.
            mIsDoneWithoutErrors = readAverageValues(f, sampleData, null);
            mFragment.getActivity().runOnUiThread(mOnCompleteRunnable);
        }
    }

    public void onDestroy()
    {
        // Under the mutex, a running loop sees the flag before its next access to the fragment,
        // and never sees half-cleared references.
        synchronized (mutex)
        {
            mIsDestroyed = true;
            mFragment = null;
            mOnCompleteRunnable = null;
        }
    }

    public boolean readAverageValues(ProjectsFragment f, RawSampleData sampleData, String path)
    {
        int maxValue = 0;
        final int totalSize = 30000;

        int[] result = new int[totalSize];

        // Without preloaded data the frames are read from the file
        boolean isReadFromFile = sampleData == null;

        // A RawSampleData opened here is closed on success or after a read error.
        if (sampleData == null)
            sampleData = new RawSampleData(path, true);

        if (sampleData.getWavFile() != null)
        {
            synchronized (mutex)
            {
                if (mIsDestroyed)
                    return false;

                // The frame count is handed to the fragment before the format check.
                f.setNumFrames(sampleData.getWavFile().getNumFrames());
            }
        }

        if (!sampleData.checkFileFormat(true))
        {
            MiscUtils.log("Error while checking wav file format", true);

            synchronized (mutex)
            {
                if (mIsDestroyed)
                    return false;

                f.getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (f != null)
                            ToastFactory.makeText(f.getActivity(), f.getString(R.string.wav_format_error), Toast.LENGTH_LONG).show();
                    }
                });
            }

            return false;
        }

        // For example, 441000 frames gives 14.7 frames per bucket. Buckets then end at frames 14,
        // 29 and 44, so their sizes vary between 14 and 15 while every frame is read once, in
        // order.
        float samplesPerElement = sampleData.getWavFile().getNumFrames() / (float) totalSize;
        MiscUtils.log("framesPerElement: " + samplesPerElement, false);

        int fromData = 0;
        int toData;

        int val = 0;

        for (int i = 0; i < totalSize; i++)
        {
            synchronized (mutex)
            {
                if (mIsDestroyed)
                    return false;
            }

            toData = (int) (samplesPerElement * (i + 1));
            // With fewer frames than buckets, some buckets end where the previous one did and
            // repeat its value. At 15000 frames, or 0.5 per bucket, bucket 0 ends at 0 and gets 0,
            // bucket 1 covers frame 0, and bucket 2 repeats bucket 1.
            if (toData > fromData)
            {
                if (isReadFromFile)
                {
                    synchronized (mutex)
                    {
                        if (mIsDestroyed)
                            return false;

                        // The read happens under the mutex, so onDestroy cannot clear mFragment
                        // while the error path in getRootMeanSquare is using it.
                        val = getRootMeanSquare(f.getActivity(), sampleData, fromData, toData);

                        if (val < 0)
                        {
                            sampleData.close();
                            return false;
                        }
                    }
                }
                else
                    val = getRootMeanSquareFromLoadedData(sampleData, fromData, toData);

                fromData = toData;

                result[i] = val;

                if (result[i] > maxValue)
                    maxValue = result[i];
            }
            else
            {
                result[i] = val;
            }
        }

        synchronized (mutex)
        {
            if (mIsDestroyed)
                return false;

            // The maximum is published together with the values, so the fragment can scale the
            // envelope against it.
            f.setMaxAudioValue(maxValue);

            f.setAudioValues(result);
        }

        sampleData.close();

        return true;
    }

    @Override
    public void run()
    {
        // Entry point of the worker thread; completion is posted only if the loader has not been
        // destroyed meanwhile.
        mIsDoneWithoutErrors = readAverageValues(mFragment, null, mPath);

        synchronized (mutex)
        {
            if (mIsDestroyed)
                return;

            mFragment.getActivity().runOnUiThread(mOnCompleteRunnable);
        }
    }
}
