/*
 * Two fixed-size executors, built on first use and kept in static fields; getExecutor picks one by
 * priority and executeAsyncTaskParallel runs an AsyncTask on it.
 */
package com.calrozo.myutillibrary.systemUtils;

import android.os.AsyncTask;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Thread pools that live as long as the app (not tied to an activity like MyThreadPool): a primary
 * pool of 4 threads and a secondary one of 2, made on first use.
 */
public class MyAppLevelThreadPool {

    public static final int TASK_TYPE_PRIMARY = 1;
    public static final int TASK_TYPE_SECONDARY = 2;

    private static ThreadPoolExecutor mPrimaryThreadPoolExecutor = null;
    private static ThreadPoolExecutor mSecondaryThreadPoolExecutor = null;

    /**
     * Synchronized, so two threads asking at the same moment cannot build two pools for the same
     * priority.
     */
    private static synchronized ThreadPoolExecutor getExecutor(int priority) {
        if (priority == TASK_TYPE_PRIMARY) {
            if (mPrimaryThreadPoolExecutor == null) {
                // Core and maximum sizes are equal and the queue has no bound, so tasks beyond the
                // fourth wait in the queue instead of being rejected.
                mPrimaryThreadPoolExecutor = new ThreadPoolExecutor(4, 4, 20L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
                // Idle threads, core threads included, end after 20 seconds, so a quiet pool holds
                // no threads.
                mPrimaryThreadPoolExecutor.allowCoreThreadTimeOut(true);
            }
            return mPrimaryThreadPoolExecutor;
        }
        if (mSecondaryThreadPoolExecutor == null) {
            mSecondaryThreadPoolExecutor = new ThreadPoolExecutor(2, 2, 20L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
            mSecondaryThreadPoolExecutor.allowCoreThreadTimeOut(true);
        }
        return mSecondaryThreadPoolExecutor;
    }

    /**
     * Runs the task on the pool of this priority (any value other than TASK_TYPE_PRIMARY goes to the
     * secondary pool).
     */
    public static void executeAsyncTaskParallel(AsyncTask<Void, Void, Boolean> asyncTask, int priority) {
        // AsyncTask's rules apply: call this on the main thread, and each task instance can run
        // only once.
        asyncTask.executeOnExecutor(getExecutor(priority));
    }
}
