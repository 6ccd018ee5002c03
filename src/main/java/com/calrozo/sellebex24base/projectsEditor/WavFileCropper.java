/*
 * Cuts a stretch of at most five seconds out of a WAV file on its own thread and writes it to a
 * new 16-bit stereo WAV file at 44100 Hz. The constructor opens the source. cropWavFile stores the
 * times, target path and callback, then starts the thread. The thread's run skips frames up to the
 * start time, recreates the target file and copies the frames up to the stop time. Every failure
 * inside run goes through riseError, which records the message, clears the result and calls the
 * callback, so the same callback fires on success and on failure, on the worker thread. Callers
 * then read getResultState and getErrorMessage.
 */
package com.calrozo.sellebex24base.projectsEditor;

import android.content.Context;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24constants.MiscUtils;
import com.calrozo.wavfiletools.WavFile;
import com.calrozo.wavfiletools.WavFileException;

import java.io.File;
import java.io.IOException;

public class WavFileCropper extends Thread
{
    /**
     * Source file, opened once in the constructor and read forward only; left null if opening
     * fails.
     */
    private WavFile mWavFile = null;
    private String mCroppedFileName;
    private WavFile mCroppedWavFile;

    /**
     * Crop bounds in seconds from the start of the source.
     */
    private float mStartTime;
    private float mStopTime;

    private boolean mResult = false;
    private String mErrorString;

    private Context mContext;
    private String mDefaultFileNameErrorString;


    private Runnable mOnCompleteRunnable = null;


    /**
     * A failure to open is reported here before any callback has been set, so it only records the
     * error message and a false result.
     */
    public WavFileCropper(final String fileName, Context context)
    {
        mContext = context;
        try
        {
            mWavFile = WavFile.openWavFile(new File(fileName), true);
        }
        catch (IOException | WavFileException e)
        {
            e.printStackTrace();
            riseError(context.getString(R.string.wav_read_error_param, e.getMessage()));
        }
    }

    public void cropWavFile(float start, float stop, String resultFilename, Runnable onCompleteRunnable, String defaultFileName)
    {
        mDefaultFileNameErrorString = defaultFileName;

        mStartTime = start;
        mStopTime = stop;
        mCroppedFileName = resultFilename;
        mOnCompleteRunnable = onCompleteRunnable;

        // Thread.start may be called only once per object, so each cropper performs a single crop.
        this.start();
    }

    /**
     * Copies frames in 1024-frame blocks plus a remainder, then closes both files; for example,
     * 2500 frames move as 1024, 1024 and 452. Returns false, after reporting through riseError, if
     * reading or writing throws.
     */
    private boolean copyFrames(long frames)
    {
        boolean result = true;
        final int blockSize = 1024;
        final int channelsNumber = 2;

        long blockToMove = frames / (long)blockSize;
        int lastBlock = (int) (frames - (long)blockSize * blockToMove);

        int[][] frameBuffer = new int[channelsNumber][blockSize];

        try
        {

            // Move by blocks.
            for (long i = 0; i < blockToMove; i++)
            {
                mWavFile.readFrames(frameBuffer, blockSize);
                mCroppedWavFile.writeFrames(frameBuffer, blockSize);
            }

            // Copy last partial block.
            if (lastBlock > 0)
            {
                mWavFile.readFrames(frameBuffer, lastBlock);
                mCroppedWavFile.writeFrames(frameBuffer, lastBlock);
            }

            mCroppedWavFile.close();
            mWavFile.close();

        }
        catch (IOException | WavFileException e)
        {
            e.printStackTrace();
            riseError(mContext.getString(R.string.error_crop_file, e.getMessage()));
            result = false;
        }


        return result;
    }

    /**
     * Advances the source's read position by reading and discarding the given number of frames,
     * using the same block split as copyFrames, because reading is sequential.
     */
    private boolean skitToFrame(long frames)
    {
        boolean result = true;
        final int blockSize = 1024;
        final int channelsNumber = 2;

        long blockToMove = frames / (long)blockSize;
        int lastBlock = (int)(frames - (long)blockSize * blockToMove);

        int[][] frameBuffer = new int[channelsNumber][blockSize];

        try
        {
            // Move by blocks.
            for (long i = 0; i < blockToMove; i++)
            {
                mWavFile.readFrames(frameBuffer, blockSize);
            }

            // Skip last partial block.
            if (lastBlock > 0)
            {
                mWavFile.readFrames(frameBuffer, lastBlock);
            }


        }
        catch (IOException | WavFileException e)
        {
            e.printStackTrace();
            riseError(mContext.getString(R.string.error_crop_file, e.getMessage()));
            result = false;
        }

        return result;
    }

    @Override
    public void run()
    {
        // A span longer than five seconds ends the thread before any file is touched.
        if (!checkFragmentLength(mStartTime, mStopTime))
        {
            riseError(mContext.getString(R.string.sample_is_too_long));
            return;
        }

        long numFrames = mWavFile.getNumFrames();
        float totalDur = (float)numFrames / (float)mWavFile.getSampleRate();

        // start / totalDur * numFrames equals start times the sample rate. At 44100 Hz a file of
        // 441000 frames lasts 10 s, so a start of 2.0 skips 88200 frames.
        long framesToSkip = (long)(mStartTime / totalDur * numFrames);
        long framesToCrop = (long)(mStopTime / totalDur * numFrames);

        if (!skitToFrame(framesToSkip))
        {
            mResult = false;
            return;
        }

        File croppedFile = new File(mCroppedFileName);

        // An existing target is deleted first so createNewFile below can succeed; if deletion
        // fails the crop stops.
        if (croppedFile.exists() && !croppedFile.delete())
        {
            riseError(mContext.getString(R.string.error_overwrite_file_param, mCroppedFileName));
            return;
        }

        try
        {
            if (!croppedFile.createNewFile())
            {
                riseError(mContext.getString(R.string.error_create_new_file, mDefaultFileNameErrorString));
                return;
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            riseError(mContext.getString(R.string.error_create_new_file, e.getMessage()));
            return;
        }

        try
        {
            // The declared frame count, stop frames minus start frames, is the same count
            // copyFrames is asked to write.
            mCroppedWavFile = WavFile.newWavFile(croppedFile, 2, framesToCrop - framesToSkip, 16, 44100L);
        }
        catch (IOException | WavFileException e)
        {
            e.printStackTrace();
            riseError(mContext.getString(R.string.error_write_file, e.getMessage()));
            return;
        }

        if (!copyFrames(framesToCrop - framesToSkip))
        {
            mResult = false;
            return;
        }
        else
        {
            mResult = true;
            // The context reference is dropped before the callback, as riseError does on failure.
            mContext = null;
            mOnCompleteRunnable.run();
            return;
        }


    }

    private void riseError(final String message)
    {
        MiscUtils.log(message, true);
        mResult = false;
        mErrorString = message;

        if (mOnCompleteRunnable != null)
        {
            mOnCompleteRunnable.run();
        }

        mContext = null;
    }

    public String getErrorMessage()
    {
        return mErrorString;
    }

    /**
     * Times are in seconds: 1.0 to 6.5 spans 5.5 and is rejected, while a span of exactly 5.0 is
     * accepted.
     */
    public static boolean checkFragmentLength(float start, float stop)
    {
        return (stop - start) <= 5.0f;
    }

    public boolean getResultState()
    {
        return mResult;
    }
}
