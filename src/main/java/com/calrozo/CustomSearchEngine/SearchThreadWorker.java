/*
 * Runs search, suggestion and custom tasks one at a time on a single background thread, fed by a
 * queue guarded by one mutex. Queueing a suggestions query removes any suggestions queries still
 * waiting, so only the latest one runs. The thread loop takes the queue head, runs it outside the
 * lock, and each query runnable then delivers its results to its listener under the lock unless a
 * newer suggestions query is waiting or the thread is shutting down. Listeners are therefore
 * called on the worker thread.
 */
package com.calrozo.CustomSearchEngine;

import com.calrozo.myutillibrary.otherUtils.MiscUtils;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Worker for core search.
 * Commands that are sent to worker are processed until thread is destroyed
 */
public class SearchThreadWorker {
    private WorkingThread mThread = new WorkingThread();
    /**
     * Set only by onDestroy; afterwards the three queueing methods drop new requests without
     * notice.
     */
    private boolean mIsDestroyed = false;

    public SearchThreadWorker() {
        // The thread starts at construction and waits on the mutex until a task is queued.
        mThread.start();
    }

    void getSuggestions(String query, CustomSearchWorker.OnSearchResultsReadyListener listener, CustomSearchWorker worker) {
        if (mIsDestroyed) {
            return;
        }

        SuggestionsQueryRunnable suggestionsQuery = new SuggestionsQueryRunnable(query, worker, listener);
        mThread.queueTask(suggestionsQuery);
    }

    void search(String query, CustomSearchWorker.OnSearchResultsReadyListener listener, CustomSearchWorker worker) {
        if (mIsDestroyed) {
            return;
        }

        SearchQueryRunnable searchQuery = new SearchQueryRunnable(query, worker, listener);
        mThread.queueTask(searchQuery);
    }

    void queueCustomTask(Runnable customTask) {
        if (mIsDestroyed) {
            return;
        }

        mThread.queueTask(customTask);
    }

    void onActivityDestroyed() {
        mThread.clearQueue();
        // A null task is consumed like any other but nothing runs, so this only wakes the thread
        // with an empty queue; it does not stop it or block later requests.
        mThread.queueTask(null);
    }

    /**
     * Requests working thread to perform it's destruction
     */
    void onDestroy() {
        mIsDestroyed = true;

        synchronized (mThread.getMutex()) {
            // Wakes the thread if it is blocked in wait; interruptForRecycle then sets the flag
            // the run loop checks before and after waiting.
            mThread.getMutex().notifyAll();
        }

        mThread.interruptForRecycle();
        mThread.clearQueue();

        try {
            // Blocks the caller until the run loop exits; a task already running finishes first,
            // as the flag is checked only between tasks.
            mThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private class WorkingThread extends Thread {
        private final Object mMutex = new Object();
        private LinkedList<Runnable> mTasksQueue = new LinkedList<>();
        /**
         * Guarded by mMutex; once true, the run loop exits and hasToInterrupt returns true, so
         * pending result delivery is suppressed.
         */
        private boolean mIsInterruptedForRecycle = false;
        /**
         * Written and read only on the worker thread, including from the query runnables through
         * hasToInterrupt.
         */
        private Runnable mExecutingRunnable = null;

        Object getMutex() {
            return  mMutex;
        }

        void interruptForRecycle() {
            synchronized (mMutex) {
                mIsInterruptedForRecycle = true;
                mMutex.notify();
            }
        }

        void queueTask(Runnable newTask) {
            synchronized (mMutex) {
                // Removes every waiting suggestions query before appending, e.g. queue [S1,
                // custom, S2] plus new S3 becomes [custom, S3]; search and custom tasks are kept.
                if (isOfSearchType(newTask)) {
                    // Queue single search task.
                    int i = 0;
                    while (i < mTasksQueue.size()) {
                        if (isOfSearchType(mTasksQueue.get(i))) {
                            mTasksQueue.remove(i);
                            continue;
                        }

                        i++;
                    }
                }

                mTasksQueue.add(newTask);
                MiscUtils.log("[SEARCH ENGINE] SearchThread worker queued another task", false);

                // Wakes the worker if it is waiting for an empty queue to fill.
                mMutex.notify();
            }
        }

        @Override
        public void run() {
            while (true) {
                synchronized (mMutex) {
                    if (mIsInterruptedForRecycle) {
                        break;
                    }
                }

                try {
                    synchronized (mMutex) {
                        if (!mIsInterruptedForRecycle) {
                            // The thread waits only when the queue is empty, so tasks queued
                            // during a run are taken without waiting.
                            if (mTasksQueue.size() == 0) {
                                mMutex.wait();
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupt is only printed; the loop re-checks the flag and carries on.
                    e.printStackTrace();
                }

                synchronized (mMutex) {
                    if (mIsInterruptedForRecycle) {
                        break;
                    }
                }

                consumeNewQuery();
                if (mExecutingRunnable != null) {
                    // Runs outside the mutex, so callers queueing tasks are not blocked while a
                    // query is computed.
                    mExecutingRunnable.run();
                }

                // better set it here just after query processed
                mExecutingRunnable = null;
            }
        }

        private boolean hasToInterrupt() {
            // True when a suggestions query is running and another suggestions query is at the
            // queue head, or whenever the recycle flag is set.
            return (mExecutingRunnable != null && mTasksQueue.size() > 0) &&
                    (isOfSearchType(mExecutingRunnable) && isOfSearchType(mTasksQueue.get(0))) ||
                    mIsInterruptedForRecycle;
        }

        private void consumeNewQuery() {
            synchronized (mMutex) {
                if (mTasksQueue.size() > 0) {
                    // Takes the oldest task, keeping FIFO order among the tasks that remain after
                    // suggestions replacement.
                    mExecutingRunnable = mTasksQueue.get(0);
                    mTasksQueue.remove(0);

                    MiscUtils.log("[SEARCH ENGINE] SearchThread worker new query consumed", false);
                }
            }
        }

        void clearQueue() {
            synchronized (mMutex) {
                mTasksQueue.clear();

                MiscUtils.log("[SEARCH ENGINE] SearchThread worker task queue cleared", false);
            }
        }

        /**
         * @return if passed runnable is a suggestions query; such tasks replace each other in the queue
         */
        private boolean isOfSearchType(Runnable taskRunnable) {
            // Search queries and custom tasks return false, so they are never replaced in the
            // queue and never count as stale in hasToInterrupt.
            return taskRunnable instanceof SuggestionsQueryRunnable;
        }
    }


    /**
     * Runs a search query on the working thread and passes the results to the listener
     * unless the thread has to interrupt.
     */
    private class SearchQueryRunnable implements Runnable {
        private String mSearchQuery;
        private CustomSearchWorker.OnSearchResultsReadyListener mOnSearchResultsReadyListener;
        private CustomSearchWorker mWorkerRef = null;

        SearchQueryRunnable(String searchQuery, CustomSearchWorker workerRef, CustomSearchWorker.OnSearchResultsReadyListener listener) {
            mSearchQuery = searchQuery;
            mOnSearchResultsReadyListener = listener;
            mWorkerRef = workerRef;
        }

        @Override
        public void run() {
            // queryContains reads the filter, exact-match flag and entities of CustomSearchWorker
            // as they are when this runs, not when it was queued.
            HashMap<String, CustomSearchWorker.SearchResult> result = mWorkerRef.queryContains(mSearchQuery, false);

             synchronized (mThread.getMutex()) {
                // The executing task here is not a suggestions query, so only the recycle flag can
                // suppress delivery.
                if (!mThread.hasToInterrupt()) {
                    onSearchProgressUpdatedHandler(result);
                }
            }
        }

        private void onSearchProgressUpdatedHandler(HashMap<String, CustomSearchWorker.SearchResult> searchResults) {
            if (mOnSearchResultsReadyListener != null) {
                // Called on the worker thread while the mutex is held, so queueTask callers wait
                // until the listener returns.
                mOnSearchResultsReadyListener.onSearchResultsReady(searchResults);
            }
        }
    }

    /**
     * Runs a suggestions query on the working thread and passes the results to the listener
     * unless the thread has to interrupt.
     */
    private class SuggestionsQueryRunnable implements Runnable {
        private String mSearchQuery;
        private CustomSearchWorker.OnSearchResultsReadyListener mOnSearchResultsReadyListener;
        private CustomSearchWorker mWorkerRef = null;

        SuggestionsQueryRunnable(String searchQuery, CustomSearchWorker workerRef, CustomSearchWorker.OnSearchResultsReadyListener listener) {
            mSearchQuery = searchQuery;
            mOnSearchResultsReadyListener = listener;
            mWorkerRef = workerRef;
        }

        @Override
        public void run() {
            HashMap<String, CustomSearchWorker.SearchResult> result = mWorkerRef.queryContains(mSearchQuery, true);

            synchronized (mThread.getMutex()) {
                // Results are dropped when a newer suggestions query already waits at the queue
                // head, which then runs next.
                if (!mThread.hasToInterrupt()) {
                    onSearchProgressUpdatedHandler(result);
                }
            }
        }

        private void onSearchProgressUpdatedHandler(HashMap<String, CustomSearchWorker.SearchResult> searchResults) {
            if (mOnSearchResultsReadyListener != null) {
                mOnSearchResultsReadyListener.onSearchResultsReady(searchResults);
            }
        }
    }
}
