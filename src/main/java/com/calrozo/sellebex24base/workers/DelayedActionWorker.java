/*
 * Runs runnables on a Handler after a delay, optionally ignoring repeat requests with the same
 * event code, and stops pending work at onDestroy.
 */
package com.calrozo.sellebex24base.workers;

import android.os.Handler;

import java.util.ArrayList;

public class DelayedActionWorker {

    private Handler mHandler;
    private boolean mIsDestroyed = false;

    ArrayList<Integer> mPendingEventCodes = new ArrayList<>();

    public DelayedActionWorker(){

        // The no-argument Handler binds to the creating thread's Looper, so runnables run there.
        mHandler = new Handler();
    }

    public void delayedAction(final Runnable runnable, int delayMs){

        Runnable r = new Runnable() {
            @Override
            public void run() {

                if (mIsDestroyed) {
                    return;
                }

                runnable.run();
            }
        };
        mHandler.postDelayed(r, delayMs);
    }

    public void delayedActionOnce(final Runnable runnable, int delayMs, final int eventCode){

        // A code already pending is ignored; it is freed just before its runnable runs.
        if (mPendingEventCodes.contains(eventCode)) {

            return;
        }
        mPendingEventCodes.add(eventCode);

        Runnable r = new Runnable() {
            @Override
            public void run() {

                if (mIsDestroyed) {
                    return;
                }

                // The cast removes by value; an int argument would remove by index.
                mPendingEventCodes.remove((Integer) eventCode);
                runnable.run();
            }
        };
        mHandler.postDelayed(r, delayMs);
    }

    public void onDestroy() {

        // Callbacks already running see the flag and return.
        mIsDestroyed = true;
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
    }
}
