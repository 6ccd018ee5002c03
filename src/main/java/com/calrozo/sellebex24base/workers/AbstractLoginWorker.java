/*
 * Runs account operations against the server through the shared server worker held by the
 * AppStructure: loading user data at login, restoring an older account's data, deleting a user,
 * following another user and updating a profile. Each operation checks that the worker can start a
 * task and sets its parameters. It then hands the worker a Runnable that reads the JSON result,
 * writes it into LocalUserData and SharedPreferences, and reports back. Start, completion and
 * failure all go through onLoginProcessStarted, onLoginProcessCompleted and riseError, which
 * notify the current UpdatableMenu fragment and log analytics. initLoginWorker must run first,
 * since every path dereferences mApp.
 */
package com.calrozo.sellebex24base.workers;

import android.content.Context;
import android.content.SharedPreferences;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24base.mainActivity.MainApplication;
import com.calrozo.sellebex24configs.AppStructure;
import com.calrozo.sellebex24configs.ServerWorkerTaskResult;
import com.calrozo.sellebex24configs.UpdatableMenu;
import com.calrozo.googleanalyticslibrary.GoogleAnalyticsUtil;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.subscriptions.subscriptions.Subscription;

import sellebex24.calrozo.com.localuserdata.LocalUserData;

import io.branch.referral.Branch;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses set the user ids and call the protected operations; the class declares no abstract
 * methods of its own.
 */
public abstract class AbstractLoginWorker {
    /**
     * Compared against the "code" field of the error JSON in restoreOldUserData; each of the two
     * codes selects its own localized message.
     */
    private static final String ERROR_CODE_USER_NOT_FOUND = "8"; // just sync with other account
    private static final String ERROR_CODE_USER_NOT_FOUND_OLD_ACCOUNT = "32768"; // sync with old account
    /**
     * Static, so one value is shared by every instance; it keeps this initial text until riseError
     * runs.
     */
    private static String mLastErrorMessage = "no error yet";

    /**
     * Key in the app-wide preferences, written false after a successful load or restore.
     */
    protected static final String PREFS_IS_FIRST_TIME_LOGIN = "is_user_logging_in_first_time";

    /**
     * Filled from the "currentCoins" field, which the server sends as a string and which is parsed
     * here.
     */
    protected int mCurrentCoins;
    /**
     * Holds the parsed "isAdsRemoved" value; only 1 is treated as removed when stored locally.
     */
    protected int mIsAdsRemoved;
    /**
     * Sent as the user id and set as the Branch identity; when null or empty, profile writes fall
     * back to LocalUserData.getId().
     */
    protected String mUserId;
    /**
     * Sent as the last-but-one parameter by both parameter setters.
     */
    protected String mOldUserId;
    protected String mPersonEmail;
    protected String mUserName;
    protected String mUserAvatar;
    protected AppStructure mApp;
    /**
     * riseError sets this to true.
     */
    protected boolean mIsError = false;
    /**
     * Set by riseError and cleared only after a successful load or restore; delete, follow and
     * profile updates leave it as it was.
     */
    protected boolean mDidLastOperationFailed = false;
    /**
     * Cleared in onLoginProcessCompleted, which riseError also calls, so every reported error
     * resets it.
     */
    protected boolean mIsLoginTaskInProgress = false;

    /**
     * Must be called before any other method, because all of them reach the server worker or
     * activity through mApp.
     */
    public void initLoginWorker(AppStructure app){
        mApp = app;
    }

    /**
     * Passes eleven parameters in a fixed order: user id, four empty strings, the restore flag,
     * coins, preset ids, the no-ads flag, the old user id and the owned subscription purchase. For
     * example, restoreOldUserData=false sends "0" in the sixth slot.
     */
    protected void setServerWorkerParamsForLoadUserDataRequest(boolean restoreOldUserData, String addCoins, String addPresetsIds, String noAds){
        mApp.getServerWorker().setParams(
                mUserId,
                "",
                "",
                "",
                "",
                restoreOldUserData ? "1" : "0",
                addCoins,
                addPresetsIds,
                noAds,
                mOldUserId,
                getMainApp().getOwnedSubscriptionPurchase()
        );
    }

    /**
     * Same layout as the load request, but the restore flag is "0" and the coin, preset and ad
     * slots are empty.
     */
    protected void setServerWorkerParamsForRestoreOldData(){
        mApp.getServerWorker().setParams(
                mUserId,
                "",
                "",
                "",
                "",
                "0",
                "",
                "",
                "",
                mOldUserId,
                getMainApp().getOwnedSubscriptionPurchase()
        );
    }

    /**
     * Assumes the activity's Application is a MainApplication; any other type would throw
     * ClassCastException here.
     */
    private MainApplication getMainApp(){
        return (MainApplication) mApp.getActivity().getApplication();
    }

    /**
     * Deletes the given user on the server as task 8 and reports a completion of kind 6. No local
     * profile data is changed.
     */
    public void deleteUserFromServer(String userId){
        // A busy worker is reported through riseError with isLogin true, so it counts as a failed
        // login in analytics.
        if (!mApp.getServerWorker().canStartTask()){
            riseError("Other network operation in still in progress. Please try again later.", null);
            return;
        }
        // onLoginProcessStarted sets the flag as well; completion or any riseError clears it
        // again.
        mIsLoginTaskInProgress = true;

        mApp.getServerWorker().setParams(
                userId,
                "",
                "",
                "",
                "",
                "",
                "",
                ""
        );

        // The fragment is told about the start before the task is queued, so it sees event 3
        // before any result.
        onLoginProcessStarted();

        // The server worker runs this after the task finishes; every UI call inside is guarded by
        // the isFinished check.
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Once the host has finished, the abort is reported as an error instead of
                // touching the fragment or views.
                if (mApp.isFinished()){
                    riseError("Activity finished. Operation aborted", null);
                    return;
                }
                JSONObject result = mApp.getServerWorker().getResultObject();
                // A null result means the request failed; the worker's last exception text
                // supplies the reason.
                if (result == null){
                    riseError("Error reading server response. " + mApp.getServerWorker().getLastExceptionText(), null);
                    return;
                }

                // The raw response is serialized into the result so the fragment can read it.
                ServerWorkerTaskResult taskResult = new ServerWorkerTaskResult(6, 1, result.toString());
                onLoginProcessCompleted(taskResult);

                // Event 4 goes out after the completion notification.
                UpdatableMenu menu = mApp.getCurrentFragment();
                if (menu != null) {
                    menu.onEventTriggered(4);
                }
            }
        };

        MiscUtils.log("[LOGIN WORKER] Starting to execute deleteUser task", false);
        mApp.getServerWorker().runTask(8, runnable);
    }

    /**
     * Sends a follow request for userIdToFollow. The response's profile fields are written locally
     * at once, then a completion of kind 8 is reported and the side menu is refreshed.
     */
    public void followUser(String userId, String userIdToFollow){
        if (!mApp.getServerWorker().canStartTask()){
            riseError("Other network operation in still in progress. Please try again later.", null);
            return;
        }
        mIsLoginTaskInProgress = true;

        // Unlike deleteUserFromServer, no setParams call is made; the ids go straight to
        // runTaskFollowUser.
        onLoginProcessStarted();

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (mApp.isFinished()){
                    riseError("Activity finished. Operation aborted", null);
                    return;
                }
                JSONObject result = mApp.getServerWorker().getResultObject();
                if (result == null){
                    riseError("Error reading server response. " + mApp.getServerWorker().getLastExceptionText(), null);
                    return;
                }

                try {

                    // applyChanges true commits the editor here, because this path writes no
                    // financial data that would share it.
                    updateUserProfileLocalDataFromServerResponse(result, true);

                    ServerWorkerTaskResult taskResult = new ServerWorkerTaskResult(8, 1, result.toString());
                    onLoginProcessCompleted(taskResult);

                    ((MainActivity) mApp.getActivity()).updateUserDataInSideMenu();

                } catch (JSONException e) {
                    // JSON failures here go through riseError with isLogin false, so analytics
                    // records them as a failed sync and the result kind is 7.
                    MiscUtils.log("Exception: " + e.getMessage(), true);
                    riseError("Error reading server response. " + e.getMessage(), null, false);
                }

            }
        };

        MiscUtils.log("[LOGIN WORKER] Starting to execute followUser task", false);
        // The worker's dedicated method takes both ids directly.
        mApp.getServerWorker().runTaskFollowUser(runnable, userId, userIdToFollow);
    }

    /**
     * Sends the edited profile fields to the server, then writes whatever profile fields the
     * response returns into local data.
     */
    public void updateUserProfile(String userId, String email, String username, String link, String name, String description){
        if (!mApp.getServerWorker().canStartTask()){
            riseError("Other network operation in still in progress. Please try again later.", null);
            return;
        }
        mIsLoginTaskInProgress = true;

        onLoginProcessStarted();

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (mApp.isFinished()){
                    riseError("Activity finished. Operation aborted", null);
                    return;
                }
                JSONObject result = mApp.getServerWorker().getResultObject();
                if (result == null){
                    riseError("Error reading server response. " + mApp.getServerWorker().getLastExceptionText(), null);
                    return;
                }

                try {

                    // Fields missing from the response keep their current local values.
                    updateUserProfileLocalDataFromServerResponse(result, true);

                    // Kind 1 is the same kind that a successful login load reports.
                    ServerWorkerTaskResult taskResult = new ServerWorkerTaskResult(1, 1, result.toString());
                    onLoginProcessCompleted(taskResult);

                    ((MainActivity) mApp.getActivity()).updateUserDataInSideMenu();

                } catch (JSONException e) {
                    MiscUtils.log("Exception: " + e.getMessage(), true);
                    riseError("Error reading server response. " + e.getMessage(), null, false);
                }

            }
        };

        MiscUtils.log("[LOGIN WORKER] Starting to execute updateUserProfile task", false);
        // The arguments are passed in the order the worker method expects; reordering them would
        // send values under the wrong fields.
        mApp.getServerWorker().runTaskUpdateUserProfile(
                runnable,
                userId,
                email,
                username,
                link,
                name,
                description
        );
    }

    /**
     * Fetches the previous account's data as task 9 and stores it as the current user's local
     * data. Every failure passes isLogin false, so it is tracked as a failed sync rather than a
     * failed login.
     */
    protected void restoreOldUserData(){
        // Progress is signalled before the busy check, so a busy worker still produces a started
        // event followed by a completed event through riseError.
        mIsLoginTaskInProgress = true;
        onLoginProcessStarted();

        if (!mApp.getServerWorker().canStartTask()){
            riseError("Other network operation in still in progress. Please try again later.", null, false);
            return;
        }
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Each failure inside the Runnable also sets the old-account sync failure flag
                // before reporting.
                if (mApp.isFinished()){
                    saveRestoreOldUserDataErrorToSharedPreferences();
                    riseError("Activity finished. Operation aborted", null, false);
                    return;
                }

                JSONObject result = mApp.getServerWorker().getResultObject();
                if (result == null){
                    MiscUtils.log("[LOGIN] User not logged in. Probably, server returned error.", true);
                    saveRestoreOldUserDataErrorToSharedPreferences();
                    try {
                        // On a null result, the last exception text is expected to be a JSON
                        // object with code, message and details. If it is not, the catch below
                        // shows the raw text instead.
                        JSONObject errorObject = new JSONObject(mApp.getServerWorker().getLastExceptionText());
                        String errorCode = errorObject.getString("code");

                        MiscUtils.log("[LOGIN] Server returned error code: " + errorCode, true);

                        // For example, code "8" shows the no-user-data message and "32768" the
                        // old-account message; any other code, such as "500", becomes "Error 500.
                        // <message>. <details>".
                        switch (errorCode){
                            case ERROR_CODE_USER_NOT_FOUND:
                                riseError(
                                        mApp.getActivity().getResources().getString(R.string.firebase_login_google_sync_no_user_data),
                                        mApp.getServerWorker().getLastExceptionText(),
                                        false
                                );
                                break;
                            case ERROR_CODE_USER_NOT_FOUND_OLD_ACCOUNT:
                                riseError(
                                        mApp.getActivity().getResources().getString(R.string.firebase_login_google_sync_no_user_data_old_account),
                                        mApp.getServerWorker().getLastExceptionText(),
                                        false
                                );
                                break;
                            default:
                                // A missing message or details field throws JSONException, which
                                // falls to the raw-text branch.
                                String errorMessage = "Error " + errorCode + ". " + errorObject.getString("message") + ". " + errorObject.getString("details");
                                riseError(
                                        errorMessage,
                                        mApp.getServerWorker().getLastExceptionText(),
                                        false
                                );
                                break;
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        riseError(mApp.getServerWorker().getLastExceptionText(), null, false);
                    }

                    // Stops here so the success path never runs on a failed request.
                    return;
                }
                try {
                    // Numbers arrive as strings; a non-numeric value throws NumberFormatException,
                    // which the generic catch below handles.
                    mCurrentCoins = Integer.parseInt(result.getString("currentCoins"));
                    mIsAdsRemoved = Integer.parseInt(result.getString("isAdsRemoved"));
                    // True only when the field parses to exactly 1.
                    boolean isAndroidSynced = (Integer.parseInt(result.getString("isAndroidSynced")) == 1);
                    String presetsIds = result.getString("presetsIds");
                    presetsIds.split(";");

                    // reset Branch identity of the previous user
                    if (mApp.haveUserBeenLoggedIn()) {
                        Branch branch = Branch.getInstance(mApp.getActivity().getApplicationContext());
                        branch.logout();
                    }

                    // Create a branch current_user_id
                    Branch branch = Branch.getInstance(mApp.getActivity().getApplicationContext());
                    // The identity set is the current mUserId, not the old account's id.
                    branch.setIdentity(mUserId);

                    // applyChanges false keeps the profile writes in this editor, so they commit
                    // together with the financial data in the single apply below.
                    SharedPreferences.Editor editor = updateUserProfileLocalDataFromServerResponse(
                            result,
                            false
                    );
                    //Update local data for user financial data
                    LocalUserData.updateUserFinancialData(
                            editor,
                            mCurrentCoins,
                            mIsAdsRemoved == 1,
                            presetsIds,
                            isAndroidSynced
                    );

                    editor.apply();

                    // The two flags go to the app-wide preferences, which are separate from
                    // LocalUserData's editor.
                    SharedPreferences.Editor globalEditor = mApp.getSharedPreferences().edit();
                    globalEditor.putBoolean("soft_logout_flag", false);
                    globalEditor.putBoolean(PREFS_IS_FIRST_TIME_LOGIN, false);
                    globalEditor.apply();

                    // Cleared only after both editors have been applied.
                    mDidLastOperationFailed = false;

                    // Called after local data is written, so the ads state is already stored when
                    // the app reacts.
                    mApp.onIsAdsRemovedValueReceived();

                    // Kind 7 with an empty payload; the fragment gets no response body for a
                    // restore.
                    ServerWorkerTaskResult taskResult = new ServerWorkerTaskResult(7, 1, "");
                    onLoginProcessCompleted(taskResult);

                    UpdatableMenu menu = mApp.getCurrentFragment();
                    if (menu != null) {
                        menu.onEventTriggered(4);
                    }

                    // Analytics calls come last, so a failure in them happens after the fragment
                    // has already been told the restore succeeded.
                    GoogleAnalyticsUtil.trackUserSuccessSyncWithPrevAccount(mApp.getContext());
                    GoogleAnalyticsUtil.setDimensionCurrentCoins(mApp.getContext(), "" + mCurrentCoins);

                } catch (Exception e) {
                    MiscUtils.log("Exception: " + e.getMessage(), true);
                    e.printStackTrace();
                    saveRestoreOldUserDataErrorToSharedPreferences();
                    riseError("Error reading server response. " + e.getMessage(), null, false);
                }

            }
        };

        MiscUtils.log("[LOGIN WORKER] Starting to execute getUserData task", false);
        // Task id 9 selects the restore request; loadUserDataFromServer uses 7.
        mApp.getServerWorker().runTask(9, runnable);
    }

    /**
     * Sets a flag in the app-wide preferences marking that the old-account sync failed.
     */
    private void saveRestoreOldUserDataErrorToSharedPreferences() {
        SharedPreferences.Editor globalEditor = mApp.getSharedPreferences().edit();
        globalEditor.putBoolean("SP_OLD_ACCOUNT_SYNC_FAILED_SINCE_LOGIN", true);
        globalEditor.apply();
    }

    /**
     * Logs the user in by loading server data as task 7. Pending bonuses from
     * "batch_shared_preferences" and the Branch bonus coins are sent along, and they are cleared
     * locally once the server accepts them.
     */
    protected void loadUserDataFromServer() {
        if (!mApp.getServerWorker().canStartTask()){
            riseError("Other network operation in still in progress. Please try again later.", null);
            return;
        }

        SharedPreferences prefs = mApp.getActivity().getSharedPreferences("batch_shared_preferences", Context.MODE_PRIVATE);
        boolean isAdRemoved = prefs.getBoolean("batch_no_ads", false);
        String presetsId = prefs.getString("batch_add_presets", "");
        int coins = prefs.getInt("batch_add_coins", 0);
        // Kept final so the Runnable can subtract exactly the amount that was sent, even if more
        // bonus coins arrive meanwhile.
        final int branchCoins = mApp.getSharedPreferences().getInt("branch_bonus_coins", 0);

        String removeAds = "0";
        if (isAdRemoved) {
            removeAds = "1";
        }

        // Coins are summed before sending; for example, 50 batch coins and 20 Branch coins send
        // "70".
        setServerWorkerParamsForLoadUserDataRequest(
                false,
                "" + (coins + branchCoins),
                presetsId,
                removeAds
        );

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (mApp.isFinished()){
                    riseError("Activity finished, operation aborted", null);
                    return;
                }
                JSONObject result = mApp.getServerWorker().getResultObject();
                if (result == null){
                    riseError("Error reading server response. " + mApp.getServerWorker().getLastExceptionText(), null);
                    return;
                }

                try {
                    mCurrentCoins = Integer.parseInt(result.getString("currentCoins"));
                    mIsAdsRemoved = Integer.parseInt(result.getString("isAdsRemoved"));
                    boolean isAndroidSynced = (Integer.parseInt(result.getString("isAndroidSynced")) == 1);
                    String presetsIds = result.getString("presetsIds");

                    // parse server subscription response if not empty
                    JSONObject subscriptionJsonObj = result.getJSONObject("subscription");
                    Subscription subscription = null;
                    if (subscriptionJsonObj.length() > 0) {
                        subscription = new Subscription(subscriptionJsonObj);
                    } else {
                        MiscUtils.log("Server returned empty subscription");
                    }

                    // caching user subscription locally
                    MainApplication mainApp = (MainApplication) mApp.getActivity().getApplication();
                    // A null subscription is passed on when the server sent an empty object.
                    mainApp.getSubscriptionsRepository().storeReceivedSubscription(subscription);

                    // The profile and financial data share one editor and are committed by the
                    // single apply below.
                    SharedPreferences.Editor editor = updateUserProfileLocalDataFromServerResponse(result, false);
                    //update local data for user financial data here
                    LocalUserData.updateUserFinancialData(
                            editor,
                            mCurrentCoins,
                            mIsAdsRemoved == 1,
                            presetsIds,
                            isAndroidSynced
                    );
                    // Local user data is committed before the Branch identity and preference
                    // updates.
                    editor.apply();

                    // reset Branch identity of the previous user
                    if (mApp.haveUserBeenLoggedIn()) {
                        Branch branch = Branch.getInstance(mApp.getActivity().getApplicationContext());
                        branch.logout();
                    }

                    Branch branch = Branch.getInstance(mApp.getActivity().getApplicationContext());
                    branch.setIdentity(mUserId);


                    // This prefs is the app-wide store, not the batch store read before the
                    // request.
                    SharedPreferences prefs = mApp.getSharedPreferences();
                    SharedPreferences.Editor globalEditor = prefs.edit();
                    globalEditor.putBoolean("soft_logout_flag", false);

                    // clear shared prefs ('AddCoins', 'RemovedAds', etc)
                    SharedPreferences.Editor globalEditorBatch = mApp.getActivity().getSharedPreferences("batch_shared_preferences", Context.MODE_PRIVATE).edit();
                    globalEditorBatch.putBoolean("batch_no_ads", false);
                    globalEditorBatch.putInt("batch_add_coins", 0);
                    globalEditorBatch.putString("batch_add_presets", "");
                    globalEditorBatch.apply();

                    globalEditor.putBoolean(PREFS_IS_FIRST_TIME_LOGIN, false);

                    // Coins earned while the request was in flight are kept. For example, 20 sent
                    // and 25 now stored leaves 5 on the device.
                    int rightNowCoins = prefs.getInt("branch_bonus_coins", 0);
                    int registeredCoins = rightNowCoins - branchCoins;
                    globalEditor.putInt("branch_bonus_coins", registeredCoins);
                    MiscUtils.log("Branch coins registered on server. Actual value (left on device): " + registeredCoins, false);
                    // A single apply commits the soft-logout flag, the first-time flag and the
                    // remaining Branch coins together.
                    globalEditor.apply();

                    // A successful load clears any failure left by an earlier operation.
                    mDidLastOperationFailed = false;

                    mApp.onIsAdsRemovedValueReceived();

                    // Kind 1 with an empty payload marks a completed login.
                    ServerWorkerTaskResult taskResult = new ServerWorkerTaskResult(1, 1, "");
                    onLoginProcessCompleted(taskResult);

                    UpdatableMenu menu = mApp.getCurrentFragment();
                    if (menu != null) {
                        menu.onEventTriggered(4);
                    }
                    ((MainActivity)mApp.getActivity()).updateUserDataInSideMenu();
                    GoogleAnalyticsUtil.trackUserLoggedIn(mApp.getContext(), mUserId);
                    GoogleAnalyticsUtil.setDimensionCurrentCoins(mApp.getContext(), "" + mCurrentCoins);

                } catch (Exception e) {
                    MiscUtils.log("Exception: " + e.getMessage(), true);
                    e.printStackTrace();
                    // Uses the two-argument riseError, so failures here count as login failures.
                    riseError("Error reading server response. " + e.getMessage(), null);
                }

            }

        };

        MiscUtils.log("[LOGIN WORKER] Starting to execute getUserData task", false);
        // Task id 7 selects the user data request; its parameters were set by the call above.
        mApp.getServerWorker().runTask(7, runnable);
    }

    /**
     * Builds each profile value from the response when the key is present, otherwise from the
     * current local value. Followings and followers accept two key names, preferring the
     * "countOfUser" form; for example, only countOfFollowings=12 yields 12. With applyChanges
     * false, the caller must apply the returned editor.
     */
    protected SharedPreferences.Editor updateUserProfileLocalDataFromServerResponse(JSONObject response, boolean applyChanges) throws JSONException {
        String userEmail = (response.has("email"))
                ? response.getString("email")
                : LocalUserData.getEmail();
        String userDescription = (response.has("description"))
                ? response.getString("description")
                : LocalUserData.getDescription();
        String userLink = (response.has("link"))
                ? response.getString("link")
                : LocalUserData.getLink();
        int allPosts = (response.has("countOfAllPosts"))
                ? response.getInt("countOfAllPosts")
                : LocalUserData.getAllPostsCount();
        int publicPosts = (response.has("countOfPublicPosts"))
                ? response.getInt("countOfPublicPosts")
                : LocalUserData.getPublicPostsCount();
        String userName = (response.has("name"))
                ? response.getString("name")
                : LocalUserData.getName();
        String userAvatar = (response.has("imageUrl"))
                ? response.getString("imageUrl")
                : LocalUserData.getAvatarUrl();
        int userFollowings = (response.has("countOfUserFollowings"))
                ? response.getInt("countOfUserFollowings")
                : (response.has("countOfFollowings"))
                ? response.getInt("countOfFollowings")
                : LocalUserData.getCountOfFollowings();
        int userFollowers = (response.has("countOfUserFollowers"))
                ? response.getInt("countOfUserFollowers")
                : (response.has("countOfFollowers"))
                ? response.getInt("countOfFollowers")
                : LocalUserData.getCountOfFollowers();
        String userId;

        // An empty or missing current id falls back to the stored one, so a follow or profile
        // update keeps the stored id.
        if (mUserId == null || mUserId.isEmpty()){
            userId = LocalUserData.getId();
        } else {
            userId = mUserId;
        }

        // Every write below goes into this editor; nothing is saved until apply is called.
        SharedPreferences.Editor editor = LocalUserData.startDataUpdate();

        //Update local data for user profile
        LocalUserData.updateUserProfileData(
                editor,
                userId,
                userName,
                userDescription,
                userAvatar,
                userLink,
                userEmail,
                allPosts,
                publicPosts,
                userFollowings,
                userFollowers
        );
        // When false, the writes stay pending so a caller can add financial data before one apply.
        if (applyChanges){
            editor.apply();
        }
        return editor;
    }

    /**
     * Sends event 3 to the current fragment, if any; there is no finished-activity check here.
     */
    protected void onLoginProcessStarted(){
        mIsLoginTaskInProgress = true;
        UpdatableMenu menu = mApp.getCurrentFragment();
        if (menu != null) {
            menu.onEventTriggered(3);
        }
        MiscUtils.log("[LOGIN] Login process has started", false);
    }

    /**
     * The flag is cleared before the isFinished check, so it resets even when the host is gone and
     * no event is sent.
     */
    protected void onLoginProcessCompleted(ServerWorkerTaskResult result){
        mIsLoginTaskInProgress = false;
        if (mApp.isFinished())
            return;
        UpdatableMenu menu = mApp.getCurrentFragment();
        if (menu != null) {
            menu.onEventTriggered(1, result);
        }
        MiscUtils.log("[LOGIN] Login process has completed", false);
    }

    /**
     * Does nothing when the result carries no message, when the host has finished, or when there
     * is no current fragment.
     */
    private void onLoginProcessError(ServerWorkerTaskResult result){
        if (result.getMessage() == null)
            return;
        if (mApp.isFinished())
            return;
        UpdatableMenu menu = mApp.getCurrentFragment();

        // The fragment's return value decides whether it handled the error; only a false return
        // leads to a message shown here.
        if (menu!= null && !(Boolean) menu.onEventTriggered(2, result)) {
            mApp.getSharedPreferences();
            String name = LocalUserData.getName();
            // A stored name is added to the message to tell the user that they are still logged
            // in.
            if (!name.equals("")) {
                mApp.displayMessageOnUiThread( mApp.getContext().getString(R.string.login_error, result.getMessage()) + ". " + mApp.getContext().getString(R.string.user_still_logged_in, name));
            } else {
                mApp.displayMessageOnUiThread( mApp.getContext().getString(R.string.login_error, result.getMessage()));
            }
        }
    }

    /**
     * Defaults isLogin to true, giving a result of kind 1 and login-failure analytics.
     */
    protected void riseError(String message, String exceptionText){
        riseError(message, exceptionText, true);
    }
    /**
     * Records the failure, then builds a result with status 2 and kind 1 or 7. Completion is sent
     * before the error event, so the in-progress flag is already cleared when the fragment handles
     * the error.
     */
    protected void riseError(String message, String exceptionText, boolean isLogin){
        mIsError = true;
        mDidLastOperationFailed = true;
        mLastErrorMessage = message;

        ServerWorkerTaskResult taskResult = null;
        if (isLogin) {
            taskResult = new ServerWorkerTaskResult(1, 2, message);
        } else {
            taskResult = new ServerWorkerTaskResult(7, 2, message);
        }
        onLoginProcessCompleted(taskResult);
        onLoginProcessError(taskResult);

        // A null message is replaced by "no data" only for analytics, after the notifications
        // above have already used the null value.
        if (message != null) {
            MiscUtils.log(message, true);
        } else {
            message = "no data";
        }

        if (isLogin) {
            // The exception text is preferred over the message when both are present.
            GoogleAnalyticsUtil.trackUserFailedToLogIn(mApp.getContext(), (exceptionText != null) ? exceptionText : message);
        } else {
            GoogleAnalyticsUtil.trackUserFailedSyncWithPrevAccount(mApp.getContext(), (exceptionText != null) ? exceptionText : message );
        }
    }

    /**
     * Reflects mDidLastOperationFailed, which only a load or restore success clears.
     */
    public boolean didLastLoginOperationFailed(){
        return mDidLastOperationFailed;
    }

    /**
     * True from the start of an operation until its completion or error is reported.
     */
    public boolean isLoginTaskInProgress() {
        return mIsLoginTaskInProgress;
    }

    /**
     * Static, so it returns the latest message from any instance.
     */
    public static String getLastErrorMessage() {
        return mLastErrorMessage;
    }
}
