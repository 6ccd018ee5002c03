/*
 * Keeps a static list of AsyncTasks, each paired with a caller-chosen int id, so they can be
 * cancelled later by id or all at once. init must run before addTask, cancelTask or clearAll,
 * because the list is null until then. addTask records the task and starts it through
 * MyThreadPool, and cancellation interrupts the task and drops its entry.
 */
package com.calrozo.myutillibrary.androidViews;

import android.os.AsyncTask;

import androidx.core.util.Pair;

import com.calrozo.myutillibrary.systemUtils.MyThreadPool;

import java.util.ArrayList;
import java.util.Iterator;

public class AsyncUpdateTaskPool {

    private static ArrayList<Pair<AsyncTask<Void, Void, Boolean>, Integer>> mTaskPool;

    public static void init() {
        mTaskPool = new ArrayList<>();
    }

    public static void addTask(AsyncTask<Void, Void, Boolean> updateTask, int id) {
        mTaskPool.add(new Pair<>(updateTask, id));
        MyThreadPool.executeAsyncTaskParallel(updateTask, 2);
    }

    public static void cancelTask(int id) {
        Iterator<Pair<AsyncTask<Void, Void, Boolean>, Integer>> i = mTaskPool.iterator();
        while (i.hasNext()) {
            Pair<AsyncTask<Void, Void, Boolean>, Integer> p = i.next();
            // The Integer is unboxed for the comparison. Only the first entry with this id is
            // cancelled, and an unknown id does nothing.
            if (p.second == id) {
                p.first.cancel(true);
                i.remove();
                break;
            }
        }
    }

    public static void clearAll() {
        Iterator<Pair<AsyncTask<Void, Void, Boolean>, Integer>> i = mTaskPool.iterator();
        while (i.hasNext()) {
            Pair<AsyncTask<Void, Void, Boolean>, Integer> p = i.next();
            p.first.cancel(true);
            // Removing through the iterator keeps the loop free of
            // ConcurrentModificationException.
            i.remove();
        }
    }
}
