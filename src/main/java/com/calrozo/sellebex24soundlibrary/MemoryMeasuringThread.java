/*
 * Watches free space on the storage path from a minimum-priority thread, polling every 250 ms and
 * posting its reactions to the UI thread. Below six minutes of audio it shows a warning toast
 * once; below one minute it shows a stop toast, runs the stop callback and ends its loop.
 * stopMemoryMeasuringThread sets the volatile flag that the loop checks.
 */
package com.calrozo.sellebex24soundlibrary;

import static com.calrozo.sellebex24constants.Constants.LDP_SAMPLE_RATE;

import android.app.Activity;
import android.widget.Toast;

import com.calrozo.myutillibrary.otherUtils.ToastFactory;

import java.io.File;

public class MemoryMeasuringThread extends Thread {
    /**
     * Six minutes of stereo 16-bit audio in bytes: rate × 2 channels × 2 bytes × 360 s, which is
     * 63,504,000 at 44100 Hz.
     */
    public static long SIX_MINUTES = LDP_SAMPLE_RATE * 2 * 2 * 60 * 6;
    /**
     * One minute of the same audio, the level below which recording is stopped.
     */
    public static long CRITICAL_SIZE = LDP_SAMPLE_RATE * 2 * 2 * 60;

    String mStoragePath = "";
    File mStorageFile = null;
    Activity mActivity;

    Runnable mStopRunnable;
    boolean mWarningShown = false;

    volatile boolean mExitThread = false;

    public MemoryMeasuringThread(String path, Activity parent, Runnable stopRunnable) {
        this.mStoragePath = path;
        mStorageFile = new File(mStoragePath);
        mActivity = parent;

        mStopRunnable = stopRunnable;
    }

    @Override
    public void run() {
        setPriority(Thread.MIN_PRIORITY);

        while (!mExitThread) {
            long size = mStorageFile.getUsableSpace();
            if (size < CRITICAL_SIZE) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastFactory.makeText(mActivity, mActivity.getString(R.string.free_storage_low_stop), Toast.LENGTH_LONG).show();
                    }
                });

                // Ends the loop after this pass, so the stop callback is posted only once.
                mExitThread = true;
                mActivity.runOnUiThread(mStopRunnable);
            } else if (size < SIX_MINUTES && !mWarningShown) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastFactory.makeText(mActivity, mActivity.getString(R.string.free_storage_low_warning), Toast.LENGTH_LONG).show();
                    }
                });
                mWarningShown = true;
            }

            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void stopMemoryMeasuringThread() {
        mExitThread = true;
    }
}
