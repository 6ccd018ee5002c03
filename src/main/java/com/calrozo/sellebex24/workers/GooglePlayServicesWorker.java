/*
 * Runs sign-in and sign-out through a Google Play services client that initLoginWorker builds with
 * the Plus API and its login and profile scopes. beginUserInitiatedSignIn either reads the profile
 * at once or connects. onConnected then copies the Plus profile into the inherited user fields and
 * sends the user id to the app's server worker, whose completion callback loads user data with or
 * without migration. Connection failures are resolved through an activity started with RC_SIGN_IN;
 * its result comes back through handleOnActivityResult, which reconnects. Logout reuses the
 * connect path, and mIsLogoutPending makes onConnected clear the default account instead of
 * reading the profile.
 */
package com.calrozo.sellebex24.workers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.calrozo.sellebex24.R;
import com.calrozo.sellebex24.googleServicesHelpers.BaseGameUtils;
import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24base.workers.AbstractLoginWorker;
import com.calrozo.sellebex24configs.AppStructure;
import com.calrozo.sellebex24configs.ServerWorkerTaskResult;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;

import org.json.JSONObject;

public class GooglePlayServicesWorker extends AbstractLoginWorker implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    /**
     * Request code given to the resolution activity; handleOnActivityResult treats a result as a
     * sign-in result only when it carries this code.
     */
    private static final int RC_SIGN_IN = 9001;
    private byte[] mFinancialData;
    protected boolean mUseMigrationData;
    private GoogleApiClient mGoogleApiClient;

    /**
     * True while a resolution activity is in flight, so repeated onConnectionFailed calls do not
     * start a second one; it is cleared when that activity's result arrives.
     */
    private boolean mIsResolving = false;
    /**
     * Set by googleLogout before it connects, so the next onConnected signs out instead of reading
     * the profile.
     */
    private boolean mIsLogoutPending  = false;

    @Override
    public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_SIGN_IN) {
            MiscUtils.log("onActivityResult: RC_SIGN_IN, resultCode = " + resultCode, false);

            mIsResolving = false;
            if (resultCode == Activity.RESULT_OK) {
                MiscUtils.log("onActivityResult: RC_SIGN_IN (OK)", false);
                // Reconnecting after a successful resolution leads to onConnected, which carries
                // on with the sign-in.
                mGoogleApiClient.connect();
            } else {
                MiscUtils.log("onActivityResult: RC_SIGN_IN (Error)", false);
                riseError("Google Play services error. Result code: " + resultCode);
            }
        } else {
            // Any other request code that reaches this worker is reported as a failed login.
            riseError("Login failed. Probably, user cancelled it.");
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        MiscUtils.log("onConnected", false);

        if(mIsLogoutPending) {
            // The flag is cleared first, so later connections take the normal sign-in path.
            mIsLogoutPending = false;
            Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
            mGoogleApiClient.disconnect();
            MiscUtils.log("Logged out after onConnected", false);

            ServerWorkerTaskResult result = new ServerWorkerTaskResult(1, 1, "");
            // Ends the login process that googleLogout opened with onLoginProcessStarted.
            onLoginProcessCompleted(result);
        } else {
            getUserDataFromGoogle();
        }
    }



    @Override
    public void onConnectionSuspended(int i) {
        MiscUtils.log("onConnectionSuspended: " + i, false);
        if(mGoogleApiClient != null) {
            // Reconnects only while a login task is running; a suspension at any other time is
            // only logged.
            if(mIsLoginTaskInProgress) {
                mGoogleApiClient.connect();
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        MiscUtils.log("onConnectionFailed", false);
        if (mIsResolving) {
            MiscUtils.log("onConnectionFailed: already resolving", false);
        } else {
            MiscUtils.log("onConnectionFailed: begin resolution.", false);
            // resolveConnectionFailure returns whether a resolution was started, and that result
            // becomes mIsResolving; when it is false, the failure is raised as an error right
            // away.
            mIsResolving = BaseGameUtils.resolveConnectionFailure(mApp.getActivity(),
                    mGoogleApiClient, connectionResult, RC_SIGN_IN, mApp.getContext().getString(R.string.signin_other_error));
            MiscUtils.log("Google Play Services error. is resolving: " + mIsResolving, false);

            if(!mIsResolving) {
                riseError("Google Play services error. Error code: " + connectionResult.getErrorCode());
            }
        }
    }

    /**
     * Returns an empty string on success, or error text after setting mIsError;
     * getUserDataFromGoogle decides by mIsError, not by the text.
     */
    private String getProfileInformation() {
        String errorText = "";

        try {
            // A null current person counts as an error, and only the account email is logged.
            if (Plus.PeopleApi.getCurrentPerson(mGoogleApiClient) != null) {
                Person currentPerson = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
                mUserName = currentPerson.getDisplayName();
                mUserAvatar = currentPerson.getImage().getUrl();
                mPersonEmail = Plus.AccountApi.getAccountName(mGoogleApiClient);
                mUserId = currentPerson.getId();
            } else {
                String email = Plus.AccountApi.getAccountName(mGoogleApiClient);

                MiscUtils.log("Person information is null. Email is: " + email, true);
                mIsError = true;
                errorText = "Person information request returned null - unknown google play services internal error";
            }
        } catch (SecurityException e) {
            MiscUtils.log("Exception: " + e.getMessage(), true);
            mIsError = true;
            e.printStackTrace();
            errorText = e.getMessage();
        }

        return errorText;
    }

    private void getUserDataFromGoogle() {
        // Reads the profile and moves on to startMigrationTask only when no error was flagged.
        String exception = getProfileInformation();

        if(mIsError) {
            riseError("Error while reading Google+ user profile. Error: " + exception);
        } else {
            startMigrationTask();
        }
    }

    @Override
    public void beginUserInitiatedSignIn() {

        // Without the accounts permission, a login process is started and at once completed, so
        // listeners see a finished attempt with no Google connection.
        if(!((MainActivity)mApp.getActivity()).checkAccountsPermission()) {
            onLoginProcessStarted();
            ServerWorkerTaskResult result = new ServerWorkerTaskResult(1, 1, "");
            onLoginProcessCompleted(result);
        } else {
            super.beginUserInitiatedSignIn();

            // A client that is already connected reads the profile directly; otherwise connect()
            // leads to onConnected.
            if (mGoogleApiClient.isConnected()) {
                getUserDataFromGoogle();
            } else {
                mGoogleApiClient.connect();
            }
        }
    }

    /**
     * Does nothing when the app has no server worker; otherwise it sends the Google user id as
     * task 1, and the callback picks how user data is loaded from the response.
     */
    protected void startMigrationTask() {
        if(mApp.getServerWorker() != null) {
            if (!mApp.getServerWorker().canStartTask()) {
                riseError("Other network operation in still in progress. Please try again later.");
            } else {

                final Runnable onMigrationTaskEnd = new Runnable() {
                    @Override
                    public void run() {

                        String errorText = "";
                        if (mApp.isFinished()) {
                            riseError("Activity finished.");
                        } else {
                            // The callback reads the result from the same server worker; a null
                            // result is reported together with that worker's last exception text.
                            JSONObject res = mApp.getServerWorker().getResultObject();
                            if (res == null) {
                                riseError("Error reading server response. " + mApp.getServerWorker().getLastExceptionText());
                            } else {
                                try {
                                    // "0" sets mUseMigrationData and loads with migration; any
                                    // other value loads without it. A missing key makes getString
                                    // throw, and the catch below handles it.
                                    if (res.getString("isDataTransferred").equals("0")) {
                                        mUseMigrationData = true;
                                        MiscUtils.log("AbstractLoginWorker login: mUseMigrationData = " + mUseMigrationData, false);
                                        MiscUtils.log("Migrating user data to own server", false);
                                        loadUserDataFromServer(true);
                                    } else {
                                        mUseMigrationData = false;
                                        MiscUtils.log("AbstractLoginWorker login: mUseMigrationData = " + mUseMigrationData, false);
                                        loadUserDataFromServer(false);
                                    }

                                } catch (Exception e) {
                                    MiscUtils.log("Exception: " + e.getMessage(), true);
                                    e.printStackTrace();
                                    errorText = e.getMessage();
                                    riseError("Error reading server response on migration task end. " + errorText);
                                }
                            }
                        }
                    }
                };

                // Only the user id is filled in; the other seven parameters are empty strings.
                mApp.getServerWorker().setParams(mUserId, "", "", "", "", "", "", "");
                mApp.getServerWorker().runTask(1, onMigrationTaskEnd);
            }
        }
    }

    /**
     * Builds a semicolon-terminated list of the indexes 0 to 89 whose mPurchasedPresets entry is
     * 1; for example, entries 2 and 5 set give "2;5;".
     */
    private String getPresetIdsString() {
        String res = "";
        for(int i = 0; i < 90; i++) {
            if(mPurchasedPresets[i] == 1) {
                res += i + ";";
            }
        }
        return res;
    }

    private void googleLogout() {
        MiscUtils.log("Entering Google logout method", false);

        // When connected, this signs out at once. When not connected, it connects with
        // mIsLogoutPending set so onConnected signs out, unless the soft_logout_flag preference is
        // already true, in which case nothing happens.
        if(mGoogleApiClient.isConnected()) {
            MiscUtils.log("Already connected, logging out", false);
            clearUserData();
        } else {
            MiscUtils.log("Not connected, checking if soft reset is already set", false);

            if(!mApp.getSharedPreferences().getBoolean("soft_logout_flag", false)) {
                MiscUtils.log("No soft reset, reconnecting and logging out", false);
                mIsLogoutPending = true;
                mGoogleApiClient.connect();
                // Marks a login process as running, so the completion that onConnected reports
                // pairs with a start.
                onLoginProcessStarted();
            }
        }
    }

    private void clearUserData() {
        // Clears the default Plus account and disconnects; does nothing when the client is not
        // connected.
        if(mGoogleApiClient.isConnected()) {
            Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void initLoginWorker(AppStructure app) {
        super.initLoginWorker(app);

        // The client is built only here, after super sets mApp; every other method uses it, so
        // this must run before any sign-in or logout.
        mGoogleApiClient = new GoogleApiClient.Builder(mApp.getContext())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Plus.API)
                .addScope(Plus.SCOPE_PLUS_LOGIN)
                .addScope(Plus.SCOPE_PLUS_PROFILE)
                .build();
    }

    @Override
    public void logOut() {
        googleLogout();
    }
}
