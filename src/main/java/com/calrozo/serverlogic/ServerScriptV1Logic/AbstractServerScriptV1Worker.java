/*
 * Base for workers that send one server request at a time on an AsyncTask. getAsyncTask creates a
 * fresh request and error record. The task sends through the delegate, parses the JSON reply, runs
 * the error parser and then the delegate's hash check, and stops at the first error. onPostExecute
 * passes the failure or the parsed reply to the listener. recycle cancels the request and clears
 * the context, so a running task stops before parsing and gives no callback.
 */
package com.calrozo.serverlogic.ServerScriptV1Logic;

import android.content.Context;
import android.os.AsyncTask;

import com.example.serverlogic.R;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.TextUtils;
import com.calrozo.serverlogic.ErrorParser;
import com.calrozo.serverlogic.ServerWorker;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractServerScriptV1Worker implements ServerWorker {
    protected Context mContext;

    // For server requests and worker data
    protected ServerScriptV1Request mServerRequest = null;
    protected ServerScriptV1ErrorData mErrorData = null;
    protected ErrorParser mErrorParser = null;

    /**
     * Held while recycle clears the fields and while the background task reads them, so the task
     * sees either a live worker or a null context.
     */
    protected final Object mMutex = new Object();


    /**
     * Private so that every worker is built with a context and gets its error parser from the
     * public constructor.
     */
    private AbstractServerScriptV1Worker() {

    }

    public AbstractServerScriptV1Worker(Context context) {
        mContext = context;
        initErrorParser();
    }

    protected abstract void initErrorParser();

    @Override
    public void recycle() {
        // Cancelling first lets a request that is reading its reply stop adding lines and return
        // empty text.
        if (mServerRequest != null) {
            mServerRequest.cancel();
        }

        synchronized (mMutex) {
            mServerRequest = null;
            mErrorData = null;

            mContext = null;
        }
    }

    @Override
    public boolean isBusy() {
        // A new request is busy from the moment it is created, so this is true as soon as
        // getAsyncTask has succeeded, until the send finishes.
        return ((mServerRequest != null) && (mServerRequest.isBusy()));
    }

    /**
     * Returns null when error is null. Otherwise it returns the lowercase hex MD5 of the UTF-8
     * bytes, always 32 characters. For example, byte -1 masks to 255 and gives "ff", and byte 5 is
     * below 0x10 and is padded to "05".
     */
    protected String getMd5EncryptedString(String password, ServerScriptV1ErrorData error) {
        synchronized (mMutex) {
            if (error != null) {
                MessageDigest md = null;
                byte passwordBytes[] = null;
                try {
                    md = MessageDigest.getInstance("MD5");
                    passwordBytes = md.digest(password.getBytes("UTF-8"));
                } catch (NoSuchAlgorithmException e) {
                    throw new RuntimeException("Huh, MD5 should be supported?", e);
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException("Huh, UTF-8 should be supported?", e);
                }

                StringBuilder sb = new StringBuilder(passwordBytes.length * 2);
                for (byte b : passwordBytes) {
                    int i = b & 0xff;
                    if (i < 0x10) sb.append('0');
                    sb.append(Integer.toHexString(i));
                }

                return sb.toString();
            }
        }

        return null;
    }

    protected boolean hasError(ServerScriptV1ErrorData errorData) {
        synchronized (mMutex) {
            // A missing record counts as an error.
            if (errorData == null)
                return true;

            return errorData.hasError;
        }
    }

    /**
     * The task calls sendServerRequest to get the raw reply, then checkResponseHash on the parsed
     * JSON. Either method reports failure by setting hasError in errorData.
     */
    public interface ServerApiTaskDelegate {
        public String sendServerRequest(ServerScriptV1Request serverRequest, ServerScriptV1ErrorData errorData);

        public void checkResponseHash(JSONObject responseJSON, ServerScriptV1ErrorData errorData) throws JSONException;
    }

    protected abstract ServerApiTaskDelegate getTaskByCode(int taskCode, Object... args);

    protected AsyncTask<Void, Void, Boolean> getAsyncTask
            (final ServerApiTaskDelegate delegate, final OnTaskCompletedListener onTaskCompletedListener) {
        // The failure is reported to the listener right away and null is returned, so the caller
        // has nothing to execute.
        if (isBusy()) {
            mErrorData = new ServerScriptV1ErrorData();
            mErrorData.hasError = true;
            mErrorData.displayErrorMessage = mContext.getString(R.string.server_worker_error_busy);
            onTaskCompletedListener.onTaskFailed(mErrorData.displayErrorMessage, mErrorData);
            return null;
        }

        mServerRequest = new ServerScriptV1Request();
        mErrorData = new ServerScriptV1ErrorData();

        // The task reads the worker's current mServerRequest and mErrorData fields rather than
        // captured copies. The busy check above refuses a new task, which would replace these
        // fields, until the request finishes.
        return new AsyncTask<Void, Void, Boolean>() {
            private JSONObject mResult;

            @Override
            protected Boolean doInBackground(Void... params) {
                Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

                String responseString = delegate.sendServerRequest(mServerRequest, mErrorData);

                // The steps after the send are skipped once recycle has cleared the context or the
                // task has been cancelled. The Boolean result is always null, so the outcome
                // travels in mResult and mErrorData.
                synchronized (mMutex) {
                    if ((mContext == null) || (isCancelled())) {
                        return null;
                    }

                    if (mErrorData.hasError)
                        return null;


                    try {
                        mResult = new JSONObject(responseString);

                        mErrorParser.parseServerResponse(mResult, mErrorData);
                        if (mErrorData.hasError)
                            return null;

                        delegate.checkResponseHash(mResult, mErrorData);
                        if (mErrorData.hasError)
                            return null;

                    } catch (JSONException e) {
                        e.printStackTrace();
                        mErrorData.hasError = true;
                        mErrorData.displayErrorMessage =
                                mContext.getString(R.string.server_worker_error_parsing_json, TextUtils.getErrorMessageFromException(e));

                        MiscUtils.log("[AbstractServerScriptV1Worker] Error parsing server response: " + e.toString(), true);
                        return null;
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);

                // A recycled worker gives no callback at all.
                if (mContext == null)
                    return;

                if (mErrorData.hasError) {
                    onTaskCompletedListener.onTaskFailed(mErrorData.displayErrorMessage, mErrorData);
                } else {
                    onTaskCompletedListener.onTaskSuccess(mResult);
                }
            }
        };
    }
}
