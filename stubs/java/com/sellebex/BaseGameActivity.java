// Stand-in for the BaseGameActivity helper of the Google Play games samples: an activity with a games/app-state GoogleApiClient that signs in on start.
package com.sellebex;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.appstate.AppStateManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public abstract class BaseGameActivity extends FragmentActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    public static final int CLIENT_GAMES = 1;
    public static final int CLIENT_APPSTATE = 4;

    private final int mRequestedClients;
    private GoogleApiClient mClient;
    private boolean mSignedIn;

    protected BaseGameActivity() {
        this(CLIENT_GAMES);
    }

    protected BaseGameActivity(int requestedClients) {
        mRequestedClients = requestedClients;
    }

    public abstract void onSignInFailed();

    public abstract void onSignInSucceeded();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this);
        // CLIENT_GAMES adds only the app-state API and scope here; the samples' helper adds the
        // Games API for it.
        if ((mRequestedClients & CLIENT_APPSTATE) != 0 || (mRequestedClients & CLIENT_GAMES) != 0) {
            builder.addApi(AppStateManager.API).addScope(AppStateManager.SCOPE_APP_STATE);
        }
        mClient = builder.build();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mClient.disconnect();
        mSignedIn = false;
    }

    public GoogleApiClient getApiClient() {
        return mClient;
    }

    public boolean isSignedIn() {
        return mSignedIn && mClient.isConnected();
    }

    public void beginUserInitiatedSignIn() {
        if (isSignedIn()) {
            onSignInSucceeded();
        } else {
            mClient.connect();
        }
    }

    public void signOut() {
        mClient.disconnect();
        mSignedIn = false;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        mSignedIn = true;
        onSignInSucceeded();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        mSignedIn = false;
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        mSignedIn = false;
        onSignInFailed();
    }
}
