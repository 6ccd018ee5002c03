package com.calrozo.subscriptions.subscriptions;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.calrozo.myutillibrary.otherUtils.MiscUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the subscription the server last confirmed for the user (cached in shared preferences)
 * and tracks the server sync of a purchase: onSyncStarted, then storeReceivedSubscription on
 * success or onSyncFailed. The listener hears the end of a sync on the main thread.
 */
public class SubscriptionsRepository {

    public static final int TASK_SYNC_SUBSCRIPTION = 1;

    private static final String PREFS_NAME = "subscriptions_repository";
    private static final String PREFS_KEY_SUBSCRIPTION = "stored_subscription";

    public interface OnApiTaskCompletedListener {
        void onTaskSuccess(int taskCode);

        void onTaskFailed(int taskCode, String errorMessage);
    }

    private final SharedPreferences mPrefs;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private OnApiTaskCompletedListener mListener;
    private Subscription mSubscription;
    private boolean mIsTaskRunning = false;

    public SubscriptionsRepository(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String stored = mPrefs.getString(PREFS_KEY_SUBSCRIPTION, null);
        if (stored != null) {
            try {
                mSubscription = new Subscription(new JSONObject(stored));
            } catch (JSONException e) {
                MiscUtils.log("Stored subscription can't be read: " + e.getMessage(), true);
            }
        }
    }

    /**
     * Null to stop listening.
     */
    public void setOnTaskCompletedListener(OnApiTaskCompletedListener listener) {
        mListener = listener;
    }

    public boolean isTaskRunning() {
        return mIsTaskRunning;
    }

    /**
     * The stored subscription if it has not expired yet, otherwise null.
     */
    public Subscription getActiveSubscription() {
        Subscription subscription = mSubscription;
        if (subscription == null || !subscription.isActive()) {
            return null;
        }
        return subscription;
    }

    /**
     * Marks the start of a server sync of the owned purchase.
     */
    public void onSyncStarted() {
        mIsTaskRunning = true;
    }

    /**
     * Ends a running sync with an error; the stored subscription is kept.
     */
    public void onSyncFailed(String errorMessage) {
        if (!mIsTaskRunning) {
            return;
        }
        mIsTaskRunning = false;
        final String message = errorMessage == null ? "" : errorMessage;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                OnApiTaskCompletedListener listener = mListener;
                if (listener != null) {
                    listener.onTaskFailed(TASK_SYNC_SUBSCRIPTION, message);
                }
            }
        });
    }

    /**
     * Stores what the server answered for the user; null means the user has no subscription.
     * A running sync ends successfully.
     */
    public void storeReceivedSubscription(Subscription subscription) {
        mSubscription = subscription;
        SharedPreferences.Editor editor = mPrefs.edit();
        if (subscription == null) {
            editor.remove(PREFS_KEY_SUBSCRIPTION);
        } else {
            editor.putString(PREFS_KEY_SUBSCRIPTION, subscription.toJSONObject().toString());
        }
        editor.apply();

        if (!mIsTaskRunning) {
            return;
        }
        mIsTaskRunning = false;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                OnApiTaskCompletedListener listener = mListener;
                if (listener != null) {
                    listener.onTaskSuccess(TASK_SYNC_SUBSCRIPTION);
                }
            }
        });
    }
}
