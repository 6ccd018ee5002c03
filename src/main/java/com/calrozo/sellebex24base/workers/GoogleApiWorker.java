/*
 * Wraps a GoogleApiClient set up for Google Sign-In, asking for the user's email and an ID token
 * for the configured web client id. The client is built once in the constructor and auto-managed
 * by the given activity, which connects and disconnects it with that activity's lifecycle.
 * silentSignIn tries to restore an earlier sign-in without UI and reports only success, through
 * SilentSignInCallback. signIn launches the interactive flow, whose result arrives in the
 * activity's onActivityResult under the given request code.
 */
package com.calrozo.sellebex24base.workers;

import android.content.Intent;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.calrozo.sellebex24constants.Settings;
import com.calrozo.googleanalyticslibrary.GoogleAnalyticsUtil;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.ToastFactory;

public class GoogleApiWorker {

    /**
     * Request code that callers can pass to signIn and then match in onActivityResult.
     */
    public static final int RC_SIGN_IN = 9012;

    private GoogleApiClient mGoogleApiClient = null;

    public GoogleApiWorker(FragmentActivity activity){
        MiscUtils.log("[GOOGLE API WORKER] Default web client id is: "+ Settings.LDP_DEFAULT_WEB_CLIENT_ID_GOOGLE_SIGN_IN,false);

        // requestIdToken takes the web client id, so the returned account carries an ID token
        // issued for that client.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(Settings.LDP_DEFAULT_WEB_CLIENT_ID_GOOGLE_SIGN_IN)
                .requestEmail()
                .build();

        mGoogleApiClient = new GoogleApiClient.Builder(activity)
                .enableAutoManage(activity, new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                        MiscUtils.log("Google api client connection failed: "+connectionResult.toString(), true);
                    }
                })
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }

    /**
     * No callback happens when no account is found, on either the immediate or the asynchronous
     * path.
     */
    public void silentSignIn(final SilentSignInCallback callback){
        OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);
        // isDone() is true when a cached sign-in can be returned at once; otherwise the result
        // arrives later through setResultCallback.
        if (opr.isDone()) {
            // The result is available immediately
            GoogleSignInResult result = opr.get();

            // On the immediate path a missing account only shows a debug toast, without the
            // analytics event or disconnect done on the asynchronous path.
            if(result.getSignInAccount() == null){

                if(Settings.DEBUG){
                    ToastFactory.makeText(mGoogleApiClient.getContext(), "[DEBUG] User is not signed in into google", Toast.LENGTH_LONG).show();
                }

            }else {
                if(Settings.DEBUG){
                    ToastFactory.makeText(mGoogleApiClient.getContext(), "[DEBUG] User is silently logged into google: "+result.getSignInAccount().getEmail(), Toast.LENGTH_LONG).show();
                }

                callback.silentSignInCompletedSuccessfully(result.getSignInAccount());
            }

        } else {
            // The result is not ready yet, wait for it asynchronously
            opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                @Override
                public void onResult(GoogleSignInResult result) {
                    if(result.getSignInAccount() == null){

                        if(Settings.DEBUG){
                            ToastFactory.makeText(mGoogleApiClient.getContext(), "[DEBUG] User is not signed in into google (async)", Toast.LENGTH_LONG).show();
                        }

                        //non silent auth
                        GoogleAnalyticsUtil.trackUserFailedLoginGoogle(mGoogleApiClient.getContext(), "autologin failed - no old account data or user prompt required");
                        // After a failed asynchronous attempt the event is tracked as a failed
                        // login and the shared client is disconnected.
                        mGoogleApiClient.disconnect();
                    }else {
                        if(Settings.DEBUG){
                            ToastFactory.makeText(mGoogleApiClient.getContext(), "[DEBUG] User is silently logged into google async: "+result.getSignInAccount().getEmail(), Toast.LENGTH_LONG).show();
                        }

                        callback.silentSignInCompletedSuccessfully(result.getSignInAccount());
                    }
                }
            });
        }
    }

    /**
     * The parameter shadows the RC_SIGN_IN constant, so the caller's value is what reaches
     * onActivityResult. Nothing starts while the client is still connecting.
     */
    public boolean signIn(FragmentActivity activity, int RC_SIGN_IN){
        //Method returns true if sign in is started
        //false if already connecting
        if(mGoogleApiClient.isConnecting()){

            if(Settings.DEBUG){
                ToastFactory.makeText(activity, "[DEBUG] Please wait, logging in to google...",
                        Toast.LENGTH_LONG).show();
            }

            return false;
        }else{
            //auth

            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
            activity.startActivityForResult(signInIntent, RC_SIGN_IN);
            return true;
        }
    }

    /**
     * Returns the same client this worker uses, so disconnecting it also affects silentSignIn and
     * signIn.
     */
    public GoogleApiClient getGoogleApiClient(){
        return mGoogleApiClient;
    }

    /**
     * Called only with a non-null account.
     */
    public interface SilentSignInCallback {
        void silentSignInCompletedSuccessfully(GoogleSignInAccount account);
    }
}
