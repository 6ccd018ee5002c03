/*
 * Drives a Google sign-in and moves the user's account data from Google's AppState cloud to the
 * app's own server. A sign-in starts in beginUserInitiatedSignIn, passes through the
 * GoogleApiClient callbacks to getUserDataFromGoogle, and then runs server task 1 to ask whether
 * the data was already transferred. If it was not, AppState key 0 is loaded and parsed before
 * server task 2 is run; otherwise task 2 runs at once. Every path ends in onLoginProcessCompleted,
 * which clears mIsLoginTaskInProgress. Only one ServerWorker task can run at a time, so each step
 * checks canStartTask first.
 */
package com.calrozo.sellebex24base.workers;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.appstate.AppStateManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.helpers.BaseGameUtils;
import com.calrozo.sellebex24configs.AppStructure;
import com.calrozo.sellebex24configs.SelleBexLoginWorker;
import com.calrozo.sellebex24configs.ServerWorker;
import com.calrozo.sellebex24configs.ServerWorkerTaskResult;
import com.calrozo.sellebex24configs.UpdatableMenu;
import com.calrozo.googleanalyticslibrary.GoogleAnalyticsUtil;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.ToastFactory;

import io.branch.referral.Branch;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Acts both as the client's connection listener and as the app's login worker, so one instance
 * carries the whole sign-in state across the asynchronous callbacks.
 */
public class GooglePlayServicesWorker implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,SelleBexLoginWorker {

    /**
     * Set by riseError and by a failed profile read, and reset only when a new sign-in begins, so
     * didLastLoginOperationFailed reports on the most recent attempt.
     */
    private boolean mIsError = false;
    /**
     * True while a sign-in resolution is showing, so that a second connection failure does not
     * start another one; handleOnActivityResult clears it.
     */
    private boolean mIsResolving = false;
    /**
     * Makes the next onConnected clear the account and disconnect instead of loading the profile.
     */
    private boolean mIsLogoutPending = false;
    /**
     * Set by onLoginProcessStarted and cleared by onLoginProcessCompleted; it blocks a second
     * sign-in and allows reconnects after a suspension.
     */
    private boolean mIsLoginTaskInProgress = false;
    /**
     * Raw AppState bytes: a little-endian short of coins in bytes 0-1, an ads flag in byte 9, and
     * one flag per preset from byte 10 on.
     */
    private byte[] mFinancialData;
    private int mCurrentCoins;
    private int mIsAdsRemoved;
    /**
     * 90 entries, each 0 or 1 and indexed by preset id, filled either from AppState bytes or from
     * the server's id list.
     */
    private int[] mPurchasedPresets;
    /**
     * Chosen from the task 1 response and used to decide whether task 2 sends the migrated coin,
     * ads and preset values or empty strings.
     */
    private boolean useMigrationData;
    private static final int RC_SIGN_IN = 9001;
    // Client used to interact with Google APIs.
    private GoogleApiClient mGoogleApiClient;
    private AppStructure mApp;
    private String mUserName;
    private String mUserAvatar;
    private String mUserId;

    private String mPersonEmail;


    /**
     * Only builds the client here; nothing connects until a sign-in or logout asks for it. The
     * serverWorker argument is not stored, because later code gets the worker from mApp.
     */
    public GooglePlayServicesWorker(AppStructure app, ServerWorker serverWorker) {
        mApp = app;

        // Create the Google Api Client with access to AppState, Plus and the Drive app folder
        mGoogleApiClient = new GoogleApiClient.Builder(mApp.getContext())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(com.google.android.gms.appstate.AppStateManager.API)
                .addScope(com.google.android.gms.appstate.AppStateManager.SCOPE_APP_STATE)
                .addApi(Plus.API)
                .addScope(Plus.SCOPE_PLUS_LOGIN)
                .addScope(Plus.SCOPE_PLUS_PROFILE)
                .addScope(Drive.SCOPE_APPFOLDER)
                .build();
    }

    /**
     * Handles the result of the resolution screen that onConnectionFailed opened. RESULT_OK
     * retries connect(), and any other result ends the login with an error.
     */
    public void handleOnActivityResult(int requestCode, int responseCode, Intent intent) {
        switch (requestCode) {
            case RC_SIGN_IN:
                MiscUtils.log("onActivityResult: RC_SIGN_IN, resultCode = " + responseCode, false);
                // Cleared before the result is checked, so a later failure can start a new
                // resolution whether or not this one succeeded.
                mIsResolving = false;
                if (responseCode == Activity.RESULT_OK) {
                    MiscUtils.log("onActivityResult: RC_SIGN_IN (OK)", false);
                    mGoogleApiClient.connect();
                } else {
                    MiscUtils.log("onActivityResult: RC_SIGN_IN (Error)", false);
                    riseError("Google Play services error. Please try again later.");
                }
                break;
            default:
                // A null message means onLoginProcessError shows nothing, and analytics records
                // "no data".
                riseError(null);
                break;
        }

    }

    @Override
    public void onConnected(Bundle connectionHint) {
        MiscUtils.log("onConnected", false);

        // googleLogout only connects a disconnected client so that it can clear the default
        // account; this branch finishes that logout and reports it through the same completion
        // path a sign-in uses.
        if (mIsLogoutPending) {
            mIsLogoutPending = false;
            Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
            mGoogleApiClient.disconnect();
            MiscUtils.log("Logged out after onConnected", false);
            ServerWorkerTaskResult result = new ServerWorkerTaskResult(1, 1, "");
            onLoginProcessCompleted(result);
        } else {
            getUserDataFromGoogle();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Attempt to reconnect
        MiscUtils.log("onConnectionSuspended: " + cause    , false);
        // Reconnects only while a login is running, so a suspension after the flow has ended
        // leaves the client disconnected.
        if (mGoogleApiClient != null && mIsLoginTaskInProgress) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {

        MiscUtils.log("onConnectionFailed", false);
        if (mIsResolving) {
            MiscUtils.log("onConnectionFailed: already resolving", false);
        } else {
            MiscUtils.log("onConnectionFailed: begin resolution.", false);
            // The helper returns true only when it has started a resolution whose outcome comes
            // back through handleOnActivityResult with RC_SIGN_IN; if it returns false the login
            // ends at once with an error.
            mIsResolving = BaseGameUtils.resolveConnectionFailure(mApp.getActivity(),
                    mGoogleApiClient, result,
                    RC_SIGN_IN, mApp.getContext().getString(R.string.signin_other_error));

            MiscUtils.log("Google Play Services error. is resolving: " + mIsResolving, false);
            if (!mIsResolving) {
                riseError("Google Play services error. Please try again later.");
            }
        }

    }

    /**
     * Fills the user fields from the connected client. It never throws: a missing person or any
     * exception sets mIsError, which getUserDataFromGoogle checks right after.
     */
    private void getProfileInformation() {
        try {
            if (Plus.PeopleApi.getCurrentPerson(mGoogleApiClient) != null) {
                Person currentPerson = Plus.PeopleApi
                        .getCurrentPerson(mGoogleApiClient);

                mUserName = currentPerson.getDisplayName();

                // getImage() returning null ends up in the catch below, which marks the whole
                // profile read as failed.
                mUserAvatar = currentPerson.getImage().getUrl();

                mPersonEmail = Plus.AccountApi.getAccountName(mGoogleApiClient);
                mUserId = currentPerson.getId();

            } else {
                String email = Plus.AccountApi.getAccountName(mGoogleApiClient);
                MiscUtils.log("Person information is null. Email is: " + email, true);

                mIsError = true;
            }
        } catch (Exception e) {
            MiscUtils.log("Exception: " + e.getMessage(), true);
            mIsError = true;
            e.printStackTrace();
        }

    }

    // Calls connect() on the Google API client. This causes an asynchronous connection
    // to begin. Once the connection succeeds or fails, we'll get a callback.
    public void beginUserInitiatedSignIn() {
        MiscUtils.log("beginUserInitiatedSignIn", false);

        // When the accounts permission is not granted, the flow is reported as started and then
        // completed with no error and no connection attempt.
        if(!((MainActivity)mApp.getActivity()).checkAccountsPermission()){
            onLoginProcessStarted();
            ServerWorkerTaskResult result = new ServerWorkerTaskResult(1, 1, "");
            onLoginProcessCompleted(result);
            return;
        }

        // Refuses to start while another server task or sign-in is running, so the shared
        // ServerWorker parameters are never overwritten mid-request.
        if (mApp.getServerWorker().canStartTask() && !isLoginTaskInProgress()) {
            mIsError = false;
            onLoginProcessStarted();
            // An already connected client gets no onConnected callback, so the profile is read
            // directly.
            if (mGoogleApiClient.isConnected()) {
                getUserDataFromGoogle();
            } else {
                mGoogleApiClient.connect();
            }
        } else {
            riseError("Other network operation is still in progress. Please try again later.");
        }
    }

    /**
     * Depends on getProfileInformation running synchronously and setting mIsError before the check
     * below.
     */
    private void getUserDataFromGoogle() {
        getProfileInformation();

        if (mIsError) {
            riseError("Error while reading Google+ user profile.");
        } else {
            startMigrationTask();
        }
    }

    /**
     * Runs server task 1 with only the user id. Its response field isDataTransferred chooses the
     * path: "0" loads AppState data first, while any other value goes straight to task 2 without
     * migration values.
     */
    private void startMigrationTask() {
        if (!mApp.getServerWorker().canStartTask()) {
            riseError("Other network operation in still in progress. Please try again later.");
        } else {
            Runnable onMigrationTaskEnd = new Runnable() {
                @Override
                public void run() {
                    // The callback can run after the activity is gone, so the flow ends with an
                    // error instead of touching the UI.
                    if (mApp.isFinished()) {
                        riseError("Activity finished.");
                    } else {
                        JSONObject res = mApp.getServerWorker().getResultObject();
                        if (res == null) {
                            riseError("Error reading server response.");
                        } else {
                            try {
                                // A missing field throws a JSONException, which the catch below
                                // turns into a login error.
                                if (res.getString("isDataTransferred").equals("0")) {
                                    useMigrationData = true;
                                    MiscUtils.log("GooglePlay login: useMigrationData = " + useMigrationData, false);

                                    MiscUtils.log("Migrating user data to own server", false);
                                    loadFinancialInfo();
                                    // Both loads start together; only key 0 has a case in
                                    // processStateLoaded, so only its result moves the login on to
                                    // the server.
                                    loadFinancialHistory();
                                } else {
                                    useMigrationData = false;
                                    MiscUtils.log("GooglePlay login: useMigrationData = " + useMigrationData, false);
                                    loadUserDataFromServer(false);
                                }
                            } catch (Exception e) {
                                MiscUtils.log("Exception: " + e.getMessage(), true);
                                e.printStackTrace();
                                riseError("Error reading server response.");
                            }

                        }
                    }
                }
            };

            // setParams is called before runTask, and the task reads the values when it runs, so
            // this order must stay.
            mApp.getServerWorker().setParams(mUserId, "", "", "", "", "", "", "");
            mApp.getServerWorker().runTask(1, onMigrationTaskEnd);

        }
    }

    /**
     * Reads the first two bytes as a signed little-endian short; for example bytes 0x2C, 0x01 give
     * 0x012C = 300. Returns 0 when no data has been loaded.
     */
    private short getCoinsAmount() {
        short res = 0;

        if (mFinancialData != null) {
            ByteBuffer byteBuffer = ByteBuffer.wrap(mFinancialData, 0, 2);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            res = byteBuffer.getShort();
        }

        return res;
    }

    private void loadFinancialHistory() {
        GoogleApiClient client = mGoogleApiClient;
        PendingResult pr;
        pr = com.google.android.gms.appstate.AppStateManager.load(client, 3);

        setCallbackOnGameServiceResponse(pr);
    }

    private void loadFinancialInfo() {
        GoogleApiClient client = mGoogleApiClient;
        PendingResult pr;
        pr = com.google.android.gms.appstate.AppStateManager.load(client, 0);

        setCallbackOnGameServiceResponse(pr);
    }

    /**
     * Both a loaded result and a conflict result are handled. A conflict is resolved and its
     * result comes back through this same callback, so the chain ends only when a loaded result
     * arrives.
     */
    private void setCallbackOnGameServiceResponse(PendingResult pendingResult) {
        pendingResult.setResultCallback(new ResultCallback<AppStateManager.StateResult>() {
            @Override
            public void onResult(AppStateManager.StateResult stateResult) {
                AppStateManager.StateConflictResult localStateConflictResult = stateResult.getConflictResult();
                AppStateManager.StateLoadedResult stateLoadedResult = stateResult.getLoadedResult();
                if (stateLoadedResult != null) {
                    processStateLoaded(stateLoadedResult);
                }

                if (localStateConflictResult != null) {
                    processStateConflict(localStateConflictResult);
                }

            }
        });
    }

    // Status code 0 is OK, 2002 means the state key was not found in the cloud
    private void processStateLoaded(int statusCode, int stateKey, byte[] localData) {
        switch (stateKey) {
            case 0:
                // Both codes continue the migration; when the key is missing, a zeroed 100-byte
                // buffer stands in, so the parsed values are 0 coins, no ads removal and no
                // presets.
                if (statusCode == 0
                        || statusCode == 2002) {
                    if (localData != null) {
                        mFinancialData = localData;
                    } else {
                        mFinancialData = new byte[100];
                    }

                    String financialData = parseFinancialData();
                    MiscUtils.log("AppState data for migration is: " + financialData, false);

                    MiscUtils.log("AppSate state is not found? " + (statusCode == 2002), false);

                    // A missing key on AppState is passed on as the request for a first-login
                    // bonus on the server.
                    loadUserDataFromServer((statusCode == 2002));
                } else {
                    riseError("Couldn't load user data from AppState cloud! Please try again later. AppStateStatusCode = " + statusCode);
                }
        }
    }

    /**
     * Decodes mFinancialData into mCurrentCoins, mIsAdsRemoved and mPurchasedPresets and returns a
     * log line. Byte i from 10 to 98 maps to preset i - 10, so byte 13 set to 1 marks preset 3.
     */
    private String parseFinancialData() {
        mCurrentCoins = getCoinsAmount();
        String res = "Coins: " + mCurrentCoins;
        res += "    Is ads removed: " + (mFinancialData[9] == 1 ? "Yes" : "No");
        res += "    Purchased preset ids: ";

        mIsAdsRemoved = mFinancialData[9];
        // A fresh array starts all zeros, so entries the loop does not reach stay unpurchased.
        mPurchasedPresets = new int[90];
        for (int i = 10; i < 99; i++) {
            if (mFinancialData[i] == 1) {
                res += (i - 10) + ", ";
                mPurchasedPresets[i - 10] = 1;
            } else {
                mPurchasedPresets[i - 10] = 0;
            }
        }
        return res;
    }

    private void processStateLoaded(com.google.android.gms.appstate.AppStateManager.StateLoadedResult loadedResult) {
        processStateLoaded(loadedResult.getStatus().getStatusCode(),
                loadedResult.getStateKey(),
                loadedResult.getLocalData());
    }
    /**
     * Sends the server's copy of the data back as the resolved version for that key, so the cloud
     * data wins over the local data.
     */
    public void processStateConflict(AppStateManager.StateConflictResult conflictResult) {
        GoogleApiClient client = mGoogleApiClient;
        PendingResult pr;
        pr = com.google.android.gms.appstate.AppStateManager.resolve(client, conflictResult.getStateKey(), conflictResult.getResolvedVersion(), conflictResult.getServerData());

        setCallbackOnGameServiceResponse(pr);
    }

    /**
     * Builds the list the server expects, with each purchased id followed by ';', for example
     * presets 3 and 17 give "3;17;"; an empty array gives "".
     */
    private String getPresetIdsString() {
        String res = "";
        for (int i = 0; i < 90; i++) {
            if (mPurchasedPresets[i] == 1) {
                res += i + ";";
            }
        }
        return res;
    }

    /**
     * Runs server task 2 to merge local and pending bonus values on the server and then stores the
     * server's answer on the device. needFirstLoginBonus is true only when AppState had no data
     * for key 0.
     */
    private void loadUserDataFromServer(final boolean needFirstLoginBonus) {
        if (!mApp.getServerWorker().canStartTask()) {
            riseError("Other network operation in still in progress. Please try again later.");
        } else {
            MiscUtils.log("GooglePlay login: loadUserDataFromServer, needFirstLoginBonus = " + needFirstLoginBonus, false);

            SharedPreferences sp = mApp.getSharedPreferences();
            // The batch_* and branch_bonus_coins values are rewards held on the device that have
            // not yet been sent; they are added to this request and cleared or reduced only after
            // the server answers.
            boolean batchNoAds = sp.getBoolean("batch_no_ads", false);
            String batchPresets = sp.getString("batch_add_presets", "");
            int batchCoins = sp.getInt("batch_add_coins", 0);

            final int branchCoins = sp.getInt("branch_bonus_coins", 0);

            String batchNoAdsParam = batchNoAds ? "1" : "0";
            String bonusCoinsParam = "" + (batchCoins + branchCoins);

            // Without migration the value slots are sent empty and the first-login bonus flag is
            // always "0".
            if(useMigrationData) {
                mApp.getServerWorker()
                        .setParams(mUserId, "" + mCurrentCoins, "" + mCurrentCoins, "" + mIsAdsRemoved, getPresetIdsString(),
                                needFirstLoginBonus ? "1" : "0",
                                bonusCoinsParam, batchPresets, batchNoAdsParam);
            }else
            {
                mApp.getServerWorker()
                        .setParams(mUserId, "", "", "", "",
                                "0",
                                bonusCoinsParam, batchPresets, batchNoAdsParam);
            }

            // The server response replaces the local coins, ads flag and presets, then the login
            // is reported complete. Any parse failure, including a preset id outside 0 to 89, is
            // caught and reported as a login error.
            Runnable onGetUserDataTaskEnd = new Runnable() {
                @Override
                public void run() {
                if (mApp.isFinished()) {
                    riseError("Activity finished.");
                } else {
                    JSONObject res = mApp.getServerWorker().getResultObject();
                    if (res == null) {
                        riseError("Error reading server response.");
                    } else {
                        try {
                            mCurrentCoins = Integer.parseInt(res.getString("currentCoins"));
                            mIsAdsRemoved = Integer.parseInt(res.getString("isAdsRemoved"));
                            int totalCoins = Integer.parseInt(res.getString("totalCoins"));

                            String presetIds = res.getString("presetsIds");

                            // split drops trailing empty strings, so "3;17;" gives two ids; an
                            // empty list gives one empty entry, which the loop skips.
                            String str[] = presetIds.split(";");

                            // The toast shows only when a bonus was asked for and the returned
                            // balance reaches 150.
                            if (mCurrentCoins >= 150 && needFirstLoginBonus) {
                                ToastFactory.makeText(mApp.getContext(), mApp.getContext().getString(R.string.toast_150_coins_bonus), 1).show();
                            }

                            mPurchasedPresets = new int[90];
                            Arrays.fill(mPurchasedPresets, 0);
                            for (int i = 0; i < str.length; i++) {
                                if (str[i].equals("")) {
                                    continue;
                                }
                                int number = Integer.parseInt(str[i]);
                                mPurchasedPresets[number] = 1;
                            }
                            // Register user with Branch
                            if (mApp.haveUserBeenLoggedIn()) {
                                Branch.getInstance(mApp.getActivity().getApplicationContext()).logout();
                            }
                            Branch.getInstance(mApp.getActivity().getApplicationContext()).setIdentity(mUserId);

                            SharedPreferences sp = mApp.getSharedPreferences();

                            SharedPreferences.Editor spEditor = sp.edit();
                            spEditor.putInt("user_coins", mCurrentCoins);
                            spEditor.putInt("user_noads", mIsAdsRemoved);
                            spEditor.putString("user_email", mUserName);
                            spEditor.putString("user_avatar", mUserAvatar);
                            spEditor.putString("user_presets", presetIds);
                            spEditor.putString("user_id", mUserId);
                            spEditor.putBoolean("soft_logout_flag", false);

                            // These pending rewards were included in this request, so they are
                            // cleared now that the server has accepted them.
                            spEditor.putString("batch_add_presets", "");
                            spEditor.putBoolean("batch_no_ads", false);
                            spEditor.putInt("batch_add_coins", 0);

                                // remove the branch bonus coins already sent to the server from the device
                            int actualBranchCoins = sp.getInt("branch_bonus_coins", 0);
                            // Subtracts only the amount that was sent, so coins added during the
                            // request stay on the device: if 30 were sent and the value is now 40,
                            // 10 remain.
                            actualBranchCoins -= branchCoins;
                            spEditor.putInt("branch_bonus_coins", actualBranchCoins);
                            MiscUtils.log("Branch coins registered on server. Actual value (left on device): " + actualBranchCoins, false);

                            // commit() writes synchronously, so the stored user data is in place
                            // before the menu is told that the login completed.
                            spEditor.commit();

                            mApp.onIsAdsRemovedValueReceived();

                            ServerWorkerTaskResult result = new ServerWorkerTaskResult(1, 1, "");
                            onLoginProcessCompleted(result);

                            UpdatableMenu menu = mApp.getCurrentFragment();
                            if (menu != null) {
                                menu.onEventTriggered(4);
                            }

                            GoogleAnalyticsUtil.trackUserLoggedIn(mApp.getContext(), mUserId);

                            GoogleAnalyticsUtil.setDimensionUserId(mApp.getContext(), mUserId);
                            GoogleAnalyticsUtil.setDimensionCurrentCoins(mApp.getContext(), ""+mCurrentCoins);
                            GoogleAnalyticsUtil.setDimensionTotalCoins(mApp.getContext(), ""+totalCoins);
                        } catch (Exception e) {
                            MiscUtils.log("Exception: " + e.getMessage(), true);
                            e.printStackTrace();
                            riseError("Error reading server response.");
                        }

                    }
                }
            }};

            mApp.getServerWorker().runTask(2, onGetUserDataTaskEnd);

        }
    }

    // Sign-out from google play
    public void googleLogout() {
        MiscUtils.log("Entering Google logout method", false);
        // A connected client is logged out at once. Otherwise, unless a soft logout is already
        // recorded, it connects first and onConnected finishes the logout.
        if (mGoogleApiClient.isConnected()) {
            MiscUtils.log("Already connected, logging out", false);
            clearUserData();
        } else {
            MiscUtils.log("Not connected, checking if soft reset is already set", false);
            SharedPreferences sp = mApp.getSharedPreferences();
            if (!sp.getBoolean("soft_logout_flag", false)) {
                MiscUtils.log("No soft reset, reconnecting and logging out", false);

                mIsLogoutPending = true;
                mGoogleApiClient.connect();
                onLoginProcessStarted();
            }
        }
    }

    /**
     * Does nothing when the client is not connected, because clearing the default account needs a
     * live connection.
     */
    private void clearUserData() {
        if (mGoogleApiClient.isConnected()) {
            Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
            mGoogleApiClient.disconnect();
        }
    }

    public boolean isLoginTaskInProgress() {
        return mIsLoginTaskInProgress;
    }

    /**
     * Ends the login as a failed result: completion runs first, clearing the in-progress flag, and
     * then error display runs. A null message still counts as an error but shows nothing.
     */
    private void riseError(String errorMessage) {
        mIsError = true;

        ServerWorkerTaskResult result = new ServerWorkerTaskResult(1, 2, errorMessage);
        onLoginProcessCompleted(result);
        onLoginProcessError(result);

        if(errorMessage != null) {
            MiscUtils.log(errorMessage, true);
        }else
        {
            errorMessage = "no data";
        }
        GoogleAnalyticsUtil.trackUserFailedToLogIn(mApp.getContext(), errorMessage);
    }


    /**
     * The menu is notified only when the activity is still alive and shows a fragment; the
     * in-progress flag is cleared in every case.
     */
    private void onLoginProcessCompleted(ServerWorkerTaskResult result) {
        mIsLoginTaskInProgress = false;
        if (!mApp.isFinished()) {
            UpdatableMenu menu = mApp.getCurrentFragment();
            if (menu != null) {
                menu.onEventTriggered(1, result);
            }
        }
    }

    private void onLoginProcessError(ServerWorkerTaskResult result) {
        if (result.getMessage() != null && !mApp.isFinished()) {
            UpdatableMenu menu = mApp.getCurrentFragment();
            // The fragment can handle the error itself by returning true; otherwise a message is
            // shown, naming the user who is still signed in when one is stored.
            if (menu != null && !(Boolean) menu.onEventTriggered(2, result)) {
                String currentUser = mApp.getSharedPreferences().getString("user_email", "");
                if (!currentUser.equals("")) {
                    mApp.displayMessageOnUiThread(mApp.getContext().getString(R.string.login_error, result.getMessage())
                            + ". " + mApp.getContext().getString(R.string.user_still_logged_in, currentUser));
                } else {
                    mApp.displayMessageOnUiThread(mApp.getContext().getString(R.string.login_error, result.getMessage()));
                }
            }
        }
    }

    /**
     * Marks the worker busy before any asynchronous step, so isLoginTaskInProgress blocks a second
     * sign-in from this point on.
     */
    private void onLoginProcessStarted() {
        mIsLoginTaskInProgress = true;

        UpdatableMenu menu = mApp.getCurrentFragment();
        if (menu != null) {
            menu.onEventTriggered(3);
        }

        MiscUtils.log("Login to google play services has started", false);
    }

    /**
     * Shows the mIsError value from the latest attempt; the permission-denied path does not set
     * it.
     */
    public boolean didLastLoginOperationFailed() {
        return this.mIsError;
    }
}
