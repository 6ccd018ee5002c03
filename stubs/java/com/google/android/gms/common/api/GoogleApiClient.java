// Stand-in for Google Play services (base): a client that "connects" on the main looper; APIs other than Google sign-in need a signed-in Google account of the stand-in.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.auth.api.signin.internal.GoogleSignInApiImpl;
import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public abstract class GoogleApiClient {

    public abstract void connect();

    public abstract void disconnect();

    public abstract boolean isConnected();

    public abstract boolean isConnecting();

    public abstract Context getContext();

    public abstract void registerConnectionCallbacks(ConnectionCallbacks listener);

    public abstract void unregisterConnectionCallbacks(ConnectionCallbacks listener);

    public abstract void registerConnectionFailedListener(OnConnectionFailedListener listener);

    public interface ConnectionCallbacks {
        void onConnected(android.os.Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context mContext;
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<>();
        private FragmentActivity mAutoManageActivity;
        private boolean mNeedsAccount;

        public Builder(Context context) {
            mContext = context;
        }

        /** Connects when the activity starts and disconnects when it stops. */
        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            mAutoManageActivity = activity;
            if (listener != null) {
                mFailedListeners.add(listener);
            }
            return this;
        }

        public Builder addApi(Api<?> api) {
            if (!"Auth.GOOGLE_SIGN_IN_API".equals(api.getName())) {
                mNeedsAccount = true;
            }
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            return addApi(api);
        }

        /**
         * Scopes are ignored here and never checked against the account.
         */
        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            mCallbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            final ClientImpl client = new ClientImpl(mContext, mNeedsAccount, mCallbacks, mFailedListeners);
            if (mAutoManageActivity != null) {
                mAutoManageActivity.getLifecycle().addObserver(new LifecycleEventObserver() {
                    @Override
                    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                        if (event == Lifecycle.Event.ON_START) {
                            client.connect();
                        } else if (event == Lifecycle.Event.ON_STOP) {
                            client.disconnect();
                        }
                    }
                });
            }
            return client;
        }
    }

    private static final class ClientImpl extends GoogleApiClient {
        private final Context mContext;
        private final boolean mNeedsAccount;
        private final List<ConnectionCallbacks> mCallbacks;
        private final List<OnConnectionFailedListener> mFailedListeners;
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        private boolean mConnected;
        private boolean mConnecting;

        ClientImpl(Context context, boolean needsAccount, List<ConnectionCallbacks> callbacks,
                   List<OnConnectionFailedListener> failedListeners) {
            mContext = context;
            mNeedsAccount = needsAccount;
            mCallbacks = new ArrayList<>(callbacks);
            mFailedListeners = new ArrayList<>(failedListeners);
        }

        @Override
        public synchronized void connect() {
            if (mConnected || mConnecting) {
                return;
            }
            mConnecting = true;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    finishConnect();
                }
            });
        }

        private void finishConnect() {
            boolean ok;
            List<ConnectionCallbacks> callbacks;
            List<OnConnectionFailedListener> failedListeners;
            synchronized (this) {
                if (!mConnecting) {
                    return;
                }
                mConnecting = false;
                ok = !mNeedsAccount || GoogleSignInApiImpl.getSignedInAccount() != null;
                mConnected = ok;
                callbacks = new ArrayList<>(mCallbacks);
                failedListeners = new ArrayList<>(mFailedListeners);
            }
            if (ok) {
                for (ConnectionCallbacks c : callbacks) {
                    c.onConnected(null);
                }
            } else {
                ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED);
                for (OnConnectionFailedListener l : failedListeners) {
                    l.onConnectionFailed(result);
                }
            }
        }

        @Override
        public synchronized void disconnect() {
            mConnected = false;
            mConnecting = false;
        }

        @Override
        public synchronized boolean isConnected() {
            return mConnected;
        }

        @Override
        public synchronized boolean isConnecting() {
            return mConnecting;
        }

        @Override
        public Context getContext() {
            return mContext;
        }

        @Override
        public synchronized void registerConnectionCallbacks(ConnectionCallbacks listener) {
            if (!mCallbacks.contains(listener)) {
                mCallbacks.add(listener);
            }
            if (mConnected) {
                final ConnectionCallbacks c = listener;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        c.onConnected(null);
                    }
                });
            }
        }

        @Override
        public synchronized void unregisterConnectionCallbacks(ConnectionCallbacks listener) {
            mCallbacks.remove(listener);
        }

        @Override
        public synchronized void registerConnectionFailedListener(OnConnectionFailedListener listener) {
            if (!mFailedListeners.contains(listener)) {
                mFailedListeners.add(listener);
            }
        }
    }
}
