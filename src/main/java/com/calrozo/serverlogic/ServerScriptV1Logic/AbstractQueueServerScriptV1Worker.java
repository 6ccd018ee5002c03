/*
 * Runs server tasks one after another. addTaskToQueue appends a delegate and its listener to two
 * parallel lists, and starts a task at once if the worker is idle. Each run removes the head of
 * both lists together, so the lists must stay the same length and in the same order. Every
 * completion, success or failure, goes to the caller's listener first and then starts the next
 * queued task.
 */
package com.calrozo.serverlogic.ServerScriptV1Logic;

import android.content.Context;
import android.os.AsyncTask;

import com.calrozo.myutillibrary.systemUtils.MyThreadPool;
import com.calrozo.serverlogic.ServerErrorData;
import com.calrozo.serverlogic.ServerWorker;

import java.util.ArrayList;

import org.json.JSONObject;

public abstract class AbstractQueueServerScriptV1Worker extends AbstractServerScriptV1Worker {
    protected ArrayList<ServerApiTaskDelegate> mRequestQueue = new ArrayList<ServerApiTaskDelegate>();
    protected ArrayList<OnTaskCompletedListener> mRequestListeners = new ArrayList<OnTaskCompletedListener>();

    public AbstractQueueServerScriptV1Worker(Context context)
    {
        super(context);
    }

    protected void addTaskToQueue(final ServerApiTaskDelegate serverApiTaskDelegate, final OnTaskCompletedListener listener)
    {
        mRequestQueue.add(serverApiTaskDelegate);
        mRequestListeners.add(listener);

        if (!isBusy())
        {
            runNextTaskFromQueue();
        }
    }

    private void runNextTaskFromQueue()
    {
        if (mRequestQueue.size() == 0)
            return;

        ServerApiTaskDelegate task = mRequestQueue.get(0);
        mRequestQueue.remove(0);

        final OnTaskCompletedListener listener = mRequestListeners.get(0);
        mRequestListeners.remove(0);

        // The wrapper starts the next run only after the caller has heard the result. When the
        // worker is busy, getAsyncTask calls the wrapper's onTaskFailed straight away, so the next
        // queued task is tried immediately.
        AsyncTask<Void, Void, Boolean> taskAsyncTask = getAsyncTask(task, new OnTaskCompletedListener() {
            @Override
            public void onTaskSuccess(JSONObject responseJSON) {
                listener.onTaskSuccess(responseJSON);

                runNextTaskFromQueue();
            }

            @Override
            public void onTaskFailed(String displayErrorMessage, ServerErrorData serverErrorData) {
                listener.onTaskFailed(displayErrorMessage, serverErrorData);

                runNextTaskFromQueue();
            }
        });

        if (taskAsyncTask == null)
        {
            return;
        }

        MyThreadPool.executeAsyncTaskParallel(taskAsyncTask, 2);
    }
}
