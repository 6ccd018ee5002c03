// Stand-in for the Google Play services Tasks API: producer side of a Task; listeners run on the main looper.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class TaskCompletionSource<TResult> {

    private final TaskImpl<TResult> mTask = new TaskImpl<>();

    public Task<TResult> getTask() {
        return mTask;
    }

    public void setResult(TResult result) {
        mTask.complete(result, null);
    }

    /**
     * A null exception completes the task as a success with a null result, unlike Play services,
     * which rejects null.
     */
    public void setException(Exception e) {
        mTask.complete(null, e);
    }

    private static final class TaskImpl<TResult> extends Task<TResult> {
        private final List<OnCompleteListener<TResult>> mListeners = new ArrayList<>();
        private boolean mComplete;
        private TResult mResult;
        private Exception mException;

        void complete(TResult result, Exception e) {
            List<OnCompleteListener<TResult>> listeners;
            synchronized (this) {
                if (mComplete) {
                    throw new IllegalStateException("Task is already complete");
                }
                mComplete = true;
                mResult = result;
                mException = e;
                listeners = new ArrayList<>(mListeners);
                mListeners.clear();
            }
            for (OnCompleteListener<TResult> l : listeners) {
                post(l);
            }
        }

        private void post(final OnCompleteListener<TResult> listener) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(TaskImpl.this);
                }
            });
        }

        @Override
        public synchronized boolean isSuccessful() {
            return mComplete && mException == null;
        }

        @Override
        public synchronized TResult getResult() {
            if (!mComplete) {
                throw new IllegalStateException("Task is not yet complete");
            }
            if (mException != null) {
                // A plain RuntimeException is thrown, where Play services throws
                // RuntimeExecutionException.
                throw new RuntimeException(mException);
            }
            return mResult;
        }

        @Override
        public synchronized Exception getException() {
            return mException;
        }

        @Override
        public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
            synchronized (this) {
                if (!mComplete) {
                    mListeners.add(listener);
                    return this;
                }
            }
            post(listener);
            return this;
        }
    }
}
