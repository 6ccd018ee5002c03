/*
 * Keeps two fixed-size static pools, four threads for primary tasks and two for secondary, each
 * with an unbounded queue. init must run before addTask or executeAsyncTaskParallel. recycle shuts
 * both pools down and clears them, after which addTask fails until init runs again, while
 * removeTask returns false. Any priority other than TASK_TYPE_PRIMARY goes to the secondary pool.
 */
package com.calrozo.myutillibrary.systemUtils;

import android.os.AsyncTask;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MyThreadPool {
    private static ThreadPoolExecutor mPrimaryThreadPoolExecutor = null;
    private static ThreadPoolExecutor mSecondaryThreadPoolExecutor = null;

    public static int TASK_TYPE_PRIMARY = 1;
    public static int TASK_TYPE_SECONDARY = 2;

    public static void init()
    {
        // Core and maximum sizes are equal and the queue is unbounded, so extra tasks wait in the
        // queue instead of creating threads or being rejected.
        mPrimaryThreadPoolExecutor = new ThreadPoolExecutor(4, 4, 20L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        mSecondaryThreadPoolExecutor = new ThreadPoolExecutor(2, 2, 20L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    }

    public static void recycle()
    {
        // shutdown lets running and queued tasks finish but refuses new ones; it does not wait for
        // them.
        mPrimaryThreadPoolExecutor.shutdown();
        mSecondaryThreadPoolExecutor.shutdown();

        mPrimaryThreadPoolExecutor = null;
        mSecondaryThreadPoolExecutor = null;
    }

    public static void addTask(Runnable runnable, int priority)
    {
        if (priority == TASK_TYPE_PRIMARY) {
            mPrimaryThreadPoolExecutor.execute(runnable);
        } else {
            mSecondaryThreadPoolExecutor.execute(runnable);
        }
    }

    /**
     * Takes the task out of the queue it was added to with addTask, if it has not started yet.
     */
    public static boolean removeTask(Runnable runnable, int priority)
    {
        ThreadPoolExecutor executor = priority == TASK_TYPE_PRIMARY ? mPrimaryThreadPoolExecutor : mSecondaryThreadPoolExecutor;
        if (executor == null) {
            return false;
        }
        // remove only matches the same Runnable object that was handed to execute.
        return executor.remove(runnable);
    }

    public static ThreadPoolExecutor getPrimaryExecutor()
    {
        return mPrimaryThreadPoolExecutor;
    }

    public static ThreadPoolExecutor getSecondaryExecutor()
    {
        return mSecondaryThreadPoolExecutor;
    }

    public static void executeAsyncTaskParallel(AsyncTask<Void, Void, Boolean> asyncTask, int priority)
    {
        if (priority == TASK_TYPE_PRIMARY) {
            asyncTask.executeOnExecutor(MyThreadPool.getPrimaryExecutor());
        } else {
            asyncTask.executeOnExecutor(MyThreadPool.getSecondaryExecutor());
        }
    }
}
