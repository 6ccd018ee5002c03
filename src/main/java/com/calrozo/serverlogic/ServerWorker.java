/*
 * Contract for workers that run numbered server tasks and report each result to a listener, as
 * parsed JSON or as error data.
 */
package com.calrozo.serverlogic;

import org.json.JSONObject;

public interface ServerWorker {
    void runTask(int taskCode, OnTaskCompletedListener callback, Object... objects);
    void recycle();
    boolean isBusy();

    interface OnTaskCompletedListener {
        void onTaskSuccess(JSONObject serverResponse);
        void onTaskFailed(String errorDisplayMessage, ServerErrorData serverErrorData);
    }
}
