/*
 * Runs four server-backed coin operations for the main activity: spending coins on a preset,
 * applying a promo code, registering coins earned from rewarded videos, and registering purchased
 * coins. Each run method first checks that the shared ServerWorker can start and that no coin task
 * is running. It then sets its task flag, fills the worker's positional parameters and starts a
 * numbered task with a callback. The callback reads the result JSON, updates LocalUserData or
 * preferences, and reports a ServerWorkerTaskResult to the current fragment through a completed
 * method or a riseError method.
 */
package com.calrozo.sellebex24base.workers;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24configs.ServerWorker;
import com.calrozo.sellebex24configs.ServerWorkerTaskResult;
import com.calrozo.sellebex24constants.Settings;
import com.calrozo.googleanalyticslibrary.GoogleAnalyticsUtil;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.ToastFactory;

import sellebex24.calrozo.com.localuserdata.LocalUserData;

import org.json.JSONObject;

public class CoinTasksWorker {

    /**
     * The local outcome of a promo status check; every status other than the three rejected ones
     * maps to PROMO_CODE_VALID.
     */
    private static final int PROMO_CODE_INVALID = 0;
    private static final int PROMO_CODE_VALID = 1;

    /**
     * Both links are set by the constructor and nulled by onDestroy, and the run methods and
     * callbacks dereference them, so those calls belong before onDestroy.
     */
    private MainActivity mActivity;
    private ServerWorker mServerWorker;
    /**
     * Shared by the add-coins and add-earned-coins tasks, so either one running blocks both
     * through isCoinsTaskInProcess.
     */
    private boolean mCoinsServerTaskInProgress = false;
    private boolean mApplyPromoCodeTaskInProcess = false;
    private boolean mSpendCoinsTaskInProgress = false;

    /**
     * Each error flag is cleared when its task starts and set by its riseError method;
     * hasLastAddCoinsOperationFailed exposes mIsErrorAddCoins.
     */
    private boolean mIsErrorAddCoins = false;
    private boolean mIsErrorAddEarnedCoins = false;
    private boolean mIsErrorApplyPromoCode = false;

    public CoinTasksWorker(MainActivity parentActivity, ServerWorker serverWorker){
        this.mActivity = parentActivity;
        this.mServerWorker = serverWorker;
    }

    public void onDestroy() {

        // Breaking cycling links.
        mActivity = null;
        mServerWorker = null;
        MiscUtils.log("CoinTasksWorker: MainActivity is destroying. Links nullified.", false);
    }

    /**
     * True while any of the three task flags is set; every run method refuses to start in that
     * case, so a second coin task is rejected until the first reports completion.
     */
    public boolean isCoinsTaskInProcess() {

        return mCoinsServerTaskInProgress ||
                mApplyPromoCodeTaskInProcess ||
                mSpendCoinsTaskInProgress;
    }

    /**
     * Asks the server to spend price coins on a preset. The response holds either currentCoins and
     * presetsIds, or an error object whose code decides what is kept locally. price must parse as
     * an integer and as a long, or the callback's catch reports a spend error.
     */
    public void runSpendCoinsProcess(final String price, String activity, final String presetName) {

        MiscUtils.log("runSpendCoinsProcess", false);

        // Rejected before the spend flag is set; the error path still sends the fragment a
        // completion and an error result.
        if ( ! mServerWorker.canStartTask() || isCoinsTaskInProcess()) {

            riseErrorSpendCoins("other network operation is still in progress. Please try again later.");
            return;
        }

        spendCoinsProcessStarted();

        Runnable afterResultRunnable = new Runnable() {

            @Override
            public void run() {

                // The result object is read only inside this callback, after the worker has run
                // the request; null means there is no usable response.
                JSONObject obj = mServerWorker.getResultObject();

                if (obj==null) {

                    riseErrorSpendCoins("failed to retrieve data from server.");
                    GoogleAnalyticsUtil.trackPurchasePresetFailed(mActivity, presetName, mServerWorker.getLastExceptionText());
                    return;
                }

                if (Settings.DEBUG) {
                    MiscUtils.log("runSpendCoinsProcess server response: " + obj, false);
                }

                int currentCoins;
                String presets;
                try {

                    // Error responses are handled by code; each branch sets currentCoins to -1 or
                    // presets to "" to mean keep the stored value.
                    if (obj.has("error")) {

                        obj = obj.getJSONObject("error");
                        MiscUtils.log("Manually handling error: " + obj.toString(), false);

                        switch (obj.getString("code")) {

                            case "16": // Not enough coins
                                // Worked example: price "30" and currentCoins "12" give a message
                                // with 18 missing coins, and the stored coin count then becomes
                                // 12.
                                currentCoins = Integer.parseInt(obj.getString("currentCoins"));
                                int priceValue = Integer.parseInt(price);
                                displayMessage(mActivity.getString(R.string.not_enough_coins_preset, priceValue-currentCoins));
                                presets = "";
                                break;
                            // Keeps the stored coin count but takes the server's preset id list.
                            case "64":
                                currentCoins = -1;
                                presets = obj.getString("presetsIds");
                                break;
                            case "65536": // Paid preset id is not found
                                currentCoins = -1;
                                presets = "";
                                displayMessage(mActivity.getString(R.string.server_error_paid_preset_id_not_found, "65536"));
                                break;
                            default:
                                currentCoins = -1;
                                presets = "";
                                break;
                        }
                    } else {

                        currentCoins = Integer.parseInt(obj.getString("currentCoins"));
                        presets = obj.getString("presetsIds");
                    }

                    int storedCoinsValue = LocalUserData.getCoins();
                    String storedPresets = LocalUserData.getPurchasedPresets();

                    // -1 and an empty string mean no value from the server: currentCoins -1 with
                    // 40 stored writes 40, and presets "" keeps the stored preset ids.
                    int coinsToSet = currentCoins != -1 ? currentCoins : storedCoinsValue;
                    String presetsToSet = !presets.equals("") ? presets : storedPresets;

                    // The no-ads and old-account values are reread from LocalUserData so only
                    // coins and presets change; apply writes asynchronously.
                    SharedPreferences.Editor editor = LocalUserData.startDataUpdate();

                    LocalUserData.updateUserFinancialData(editor, coinsToSet, LocalUserData.isNoAdsPurchased(), presetsToSet, LocalUserData.isOldAccountTransferredToServer());

                    editor.apply();

                    // Reported as completed with the same first argument the spend error path
                    // uses; this also runs for the handled error codes.
                    ServerWorkerTaskResult result = new ServerWorkerTaskResult(4, 1, "");
                    spendCoinsProcessCompleted(result);

                    GoogleAnalyticsUtil.setDimensionCurrentCoins(mActivity, "" + currentCoins);
                    // price is parsed as a long here; a non-numeric price throws into the catch
                    // below.
                    GoogleAnalyticsUtil.trackPurchasePreset(mActivity, presetName, Long.parseLong(price));

                } catch (Exception ex) {

                    MiscUtils.log("Exception: " + ex.getMessage(), true);
                    ex.printStackTrace();
                    riseErrorSpendCoins("failed to retrieve data from server.");
                }
            }
        };

        String userId = LocalUserData.getId();
        // Slot order matters: user id first, price second, activity eighth; the other slots are
        // empty for this task.
        mServerWorker.setParams(userId, price, "", "", "", "", "", activity);
        mServerWorker.runTask(5, afterResultRunnable);
    }

    /**
     * Sends promoCode to the server and maps the returned status to an error message or to a
     * success path that hands the granted coins to the activity.
     */
    public void runApplyPromoCodeProcess(String promoCode) {

        MiscUtils.log("runApplyPromoCodeProcess", false);

        if ( ! mServerWorker.canStartTask() || isCoinsTaskInProcess()) {

            riseErrorApplyPromoCode(mActivity.getResources().getString(R.string.promo_code_error_default));
            return;
        }

        applyPromoCodeProcessStarted();

        Runnable afterResultRunnable = new Runnable() {

            @Override
            public void run() {

                JSONObject obj = mServerWorker.getResultObject();

                if (obj==null) {

                    riseErrorApplyPromoCode(mActivity.getResources().getString(R.string.promo_code_error_default));
                    return;
                }

                if (Settings.DEBUG) {
                    MiscUtils.log("runApplyPromoCodeProcess server response: " + obj, false);
                }
                try {

                    // status is required; a missing key throws JSONException and ends in the
                    // default promo error.
                    String promoCodeStatus = obj.getString("status");

                    int promoCodeValidation;

                    // Any status other than "128", "512" or "256", including unknown ones, counts
                    // as valid, so the valid branch must find coins and isAdsRemoved or it falls
                    // into the catch.
                    switch (promoCodeStatus) {

                        case "128": // Doesn't exist
                            promoCodeValidation = PROMO_CODE_INVALID;
                            break;
                        case "512": // Fully used
                            promoCodeValidation = PROMO_CODE_INVALID;
                            break;
                        case "256": // Already applied
                            promoCodeValidation = PROMO_CODE_INVALID;
                            break;
                        default:
                            promoCodeValidation = PROMO_CODE_VALID;
                            break;
                    }

                    // The inner switch only needs to cover the three statuses that map to
                    // PROMO_CODE_INVALID.
                    switch (promoCodeValidation) {

                        case PROMO_CODE_INVALID:

                            switch (promoCodeStatus) {

                                case "128":
                                    riseErrorApplyPromoCode(mActivity.getResources().getString(R.string.promo_code_error_doesnt_exits));
                                    break;
                                case "512":
                                    riseErrorApplyPromoCode(mActivity.getResources().getString(R.string.promo_code_error_fully_used));
                                    break;
                                case "256":
                                    riseErrorApplyPromoCode(mActivity.getResources().getString(R.string.promo_code_error_already_used));
                                    break;
                            }
                            break;
                        case PROMO_CODE_VALID:

                            int coins = Integer.parseInt(obj.getString("coins"));
                            int isAdsRemoved = Integer.parseInt(obj.getString("isAdsRemoved"));

                            // Completion clears mApplyPromoCodeTaskInProcess before
                            // addCoinsOnServer runs, so isCoinsTaskInProcess no longer counts this
                            // task at that point.
                            ServerWorkerTaskResult result = new ServerWorkerTaskResult(3, 1, "");
                            applyPromoCodeProcessCompleted(result);

                            String message = mActivity.getResources().getString(R.string.promo_code_success);
                            // isAdsRemoved of 1 adds the ads-removed note; any other value leaves
                            // the plain success text.
                            if (isAdsRemoved==1) {
                                message = message + " " + mActivity.getResources().getString(R.string.promo_code_ads_removed);
                            }
                            displayMessage(message);
                            mActivity.notifyPromoCodeDialogOnResult(true);
                            mActivity.addCoinsOnServer(coins, isAdsRemoved, true, true);
                            break;
                    }

                } catch (Exception ex) {

                    MiscUtils.log("Exception: " + ex.getMessage(), true);
                    ex.printStackTrace();
                    riseErrorApplyPromoCode(mActivity.getResources().getString(R.string.promo_code_error_default));
                }
            }
        };

        String userId = LocalUserData.getId();
        // The promo code goes in the seventh parameter slot, and the user id goes first.
        mServerWorker.setParams(userId, "", "", "", "", "", promoCode, "");
        mServerWorker.runTask(4, afterResultRunnable);
    }

    /**
     * Registers coins earned from rewarded videos. It sends the pending amount from the
     * rewardedVideoValues preferences, stores the server's currentCoins locally and resets the
     * pending amount to 0.
     */
    public void runAddEarnedCoinsProcess() {

        MiscUtils.log("runAddEarnedCoinsProcess", false);

        if ( ! mServerWorker.canStartTask() || isCoinsTaskInProcess()) {

            riseErrorAddEarnedCoins("Other network operation is still in progress. Please try again later.");
            return;
        }

        addEarnedCoinsProcessStarted();

        Runnable afterResultRunnable = new Runnable() {

            @Override
            public void run() {

                JSONObject obj = mServerWorker.getResultObject();

                if (obj==null) {

                    riseErrorAddEarnedCoins("Error reading server response! Response is null.");
                    return;
                }

                if (Settings.DEBUG) {
                    MiscUtils.log("AddEarnedCoins server response: " + obj, false);
                }
                try {

                    // Only currentCoins is taken from the response, and it replaces the local coin
                    // count rather than being added to it.
                    int currentCoins = Integer.parseInt(obj.getString("currentCoins"));

                    int totalCoins = 0;

                    MiscUtils.log("AddEarnedCoins server response. Current coins: " + currentCoins + ", totalCoins: " + totalCoins, false);

                    SharedPreferences.Editor editor = LocalUserData.startDataUpdate();
                    LocalUserData.updateUserFinancialData(editor, currentCoins, LocalUserData.isNoAdsPurchased(), LocalUserData.getPurchasedPresets(), LocalUserData.isOldAccountTransferredToServer());
                    editor.apply();

                    Context applicationContext = mActivity.getApplicationContext();
                    SharedPreferences rewardedVideoValuesPrefs = applicationContext.getSharedPreferences("rewardedVideoValues", Context.MODE_PRIVATE);
                    SharedPreferences.Editor rewardedVideoValuesEditor = rewardedVideoValuesPrefs.edit();
                    // The amount is read again at response time, so the result reports what is
                    // stored then, and it is zeroed so the same coins are not sent again.
                    int rewardedAmount = rewardedVideoValuesPrefs.getInt("rewardedCoinsAmount", 0);

                    rewardedVideoValuesEditor.putInt("rewardedCoinsAmount", 0);
                    rewardedVideoValuesEditor.apply();

                    GoogleAnalyticsUtil.setDimensionCurrentCoins(mActivity, "" + currentCoins);

                    // The rewarded amount reaches the fragment as the result's message string, for
                    // example "25".
                    ServerWorkerTaskResult result = new ServerWorkerTaskResult(5, 1, "" + rewardedAmount);
                    addEarnedCoinsProcessCompleted(result);

                } catch (Exception ex) {

                    MiscUtils.log("Exception: " + ex.getMessage(), true);
                    ex.printStackTrace();
                    riseErrorAddEarnedCoins("Error reading server response!");
                }
            }
        };

        Context applicationContext = mActivity.getApplicationContext();
        SharedPreferences rewardedVideoValuesPrefs = applicationContext.getSharedPreferences("rewardedVideoValues", Context.MODE_PRIVATE);
        // Defaults to 0 when nothing is pending, and 0 is still sent.
        int rewardedAmount = rewardedVideoValuesPrefs.getInt("rewardedCoinsAmount", 0);

        SharedPreferences prefs = mActivity.getSharedPreferences("drum_pads_24_shared_preferences", Context.MODE_PRIVATE);
        String userId = LocalUserData.getId();
        mServerWorker.setParams(userId, "" + rewardedAmount, "", "", "", "", "", "");
        mServerWorker.runTask(6, afterResultRunnable);
    }

    /**
     * Registers a pending in-app purchase using the user id, coin amount, purchase id and
     * ads-removed flag saved in the app's preferences. The pending values are confirmed once the
     * server answers.
     */
    public void runAddCoinsProcess() {

        MiscUtils.log("runAddCoinsProcess", false);

        if ( ! mServerWorker.canStartTask() || isCoinsTaskInProcess()) {

            riseErrorAddCoins("Other network operation is still in progress. Please try again later.");
            return;
        }

        addCoinsProcessStarted();

        Runnable afterResultRunnable = new Runnable() {

            @Override
            public void run() {

                JSONObject obj = mServerWorker.getResultObject();

                if (obj==null) {

                    riseErrorAddCoins("Error reading server response! Response is null.");
                    return;
                }

                MiscUtils.log("AddCoins server response: " + obj, false);
                try {

                    // Both fields must parse as integers; a missing or non-numeric one ends in
                    // riseErrorAddCoins and skips confirmPendingValues.
                    int currentCoins = Integer.parseInt(obj.getString("currentCoins"));
                    int isAdsRemoved = Integer.parseInt(obj.getString("isAdsRemoved"));

                    SharedPreferences prefs = mActivity.getSharedPreferences("drum_pads_24_shared_preferences", Context.MODE_PRIVATE);

                    String userIdPendingInapp = prefs.getString("user_id_pending_inapp", "");

                    String currentLogged = LocalUserData.getId();

                    // Local data is updated only when the purchase belongs to the logged in user
                    if (currentLogged.equals(userIdPendingInapp)) {

                        SharedPreferences.Editor editor = LocalUserData.startDataUpdate();
                        LocalUserData.updateUserFinancialData(editor, currentCoins, isAdsRemoved==1, LocalUserData.getPurchasedPresets(), LocalUserData.isOldAccountTransferredToServer());
                        editor.apply();

                        // Lets the activity react to the ads-removed value just written.
                        mActivity.onIsAdsRemovedValueReceived();
                    }

                    // Analytics and confirmPendingValues run even when the purchase belonged to
                    // another user and local data stayed unchanged.
                    GoogleAnalyticsUtil.setDimensionCurrentCoins(mActivity, "" + currentCoins);

                    confirmPendingValues();

                    ServerWorkerTaskResult result = new ServerWorkerTaskResult(2, 1, "");
                    addCoinsProcessCompleted(result);

                } catch (Exception ex) {

                    MiscUtils.log("Exception: " + ex.getMessage(), true);
                    ex.printStackTrace();
                    riseErrorAddCoins("Error reading server response!");
                }
            }
        };

        SharedPreferences prefs = mActivity.getSharedPreferences("drum_pads_24_shared_preferences", Context.MODE_PRIVATE);

        String userIdPendingInapp = prefs.getString("user_id_pending_inapp", "");
        // Missing keys fall back to "" for the user id and "0" for the other values, and these are
        // still sent.
        String coinsPendingInapp = prefs.getString("coins_pending_inapp", "0");
        String purchaseIdPendingInapp = prefs.getString("purchase_id_pending_inapp", "0");
        String isAdsRemovedPendingInapp = prefs.getString("is_ads_removed_pending_inapp", "0");

        // Slots: pending user id first, coins second, ads-removed fourth, purchase id sixth.
        mServerWorker.setParams(userIdPendingInapp, coinsPendingInapp, "", isAdsRemovedPendingInapp, "", purchaseIdPendingInapp, "", "");
        mServerWorker.runTask(3, afterResultRunnable);
    }

    /**
     * Marks the earned-coins task failed, reports it to the fragment, sends analytics with the
     * activity's current coin count, and logs a non-null message.
     */
    public void riseErrorAddEarnedCoins(String errorMessage) {

        mIsErrorAddEarnedCoins = true;

        ServerWorkerTaskResult result = new ServerWorkerTaskResult(5, 2, errorMessage);
        // addCoinsProcessCompleted clears mCoinsServerTaskInProgress, the flag the earned-coins
        // task set; addCoinsProcessError may then show the add-coins toast.
        addCoinsProcessCompleted(result);
        addCoinsProcessError(result);

        GoogleAnalyticsUtil.trackInternalEventWithAction(mActivity, "Failed to register earned coins", "" + mActivity.getUserCoins());

        // A null message only skips logging here; the error methods also skip the fragment and the
        // toast for null.
        if (errorMessage != null) {

            MiscUtils.log(errorMessage, true);
        }
    }

    /**
     * The same steps as riseErrorAddEarnedCoins, with the purchased-coins analytics event and
     * result first argument 2.
     */
    public void riseErrorAddCoins(String errorMessage) {

        mIsErrorAddCoins = true;

        ServerWorkerTaskResult result = new ServerWorkerTaskResult(2, 2, errorMessage);
        addCoinsProcessCompleted(result);
        addCoinsProcessError(result);

        GoogleAnalyticsUtil.trackInternalEventWithAction(mActivity, "Failed to register purchased coins", "" + mActivity.getUserCoins());

        if (errorMessage != null) {

            MiscUtils.log(errorMessage, true);
        }
    }

    /**
     * Clears the promo flag; the error method then shows the message and tells the activity's
     * promo dialog that the code failed.
     */
    public void riseErrorApplyPromoCode(String errorMessage) {

        mIsErrorApplyPromoCode = true;

        ServerWorkerTaskResult result = new ServerWorkerTaskResult(3, 2, errorMessage);
        applyPromoCodeProcessCompleted(result);
        applyPromoCodeProcessError(result);

        if (errorMessage != null) {

            MiscUtils.log(errorMessage, true);
        }
    }

    /**
     * Unlike the other riseError methods, this one sets no error flag and sends no analytics
     * event.
     */
    public void riseErrorSpendCoins(String errorMessage) {
        ServerWorkerTaskResult result = new ServerWorkerTaskResult(4, 2, errorMessage);
        spendCoinsProcessCompleted(result);
        spendCoinsProcessError(result);

        if (errorMessage != null) {

            MiscUtils.log(errorMessage, true);
        }
    }

    /**
     * Runs after a successful purchase registration. It subtracts the pending branch bonus from
     * the stored bonus total and marks the pending in-app purchase as confirmed. Example:
     * branch_bonus_coins 50 with 20 pending becomes 30, and pending becomes 0.
     */
    private void confirmPendingValues() {
        SharedPreferences prefs = mActivity.getSharedPreferences("drum_pads_24_shared_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        int branchBonusCoinsPending = prefs.getInt("branch_bonus_coins_pending", 0);

        // A zero or negative pending value leaves both bonus keys untouched.
        if (branchBonusCoinsPending > 0) {

            int currentBranchBonusCoins = prefs.getInt("branch_bonus_coins", 0);

            editor.putInt("branch_bonus_coins", currentBranchBonusCoins-branchBonusCoinsPending);
            editor.putInt("branch_bonus_coins_pending", 0);
        }

        editor.putBoolean("confirmed_pending_inapp", true);
        editor.apply();
    }

    /**
     * Each started method sets its flag before the request is sent and notifies the current
     * fragment; the completed methods clear the flag, so starts and completions must pair up.
     */
    public void spendCoinsProcessStarted() {
        mSpendCoinsTaskInProgress = true;
        mActivity.getCurrentFragment().onServerWorkerTaskStarted();
    }

    public void addEarnedCoinsProcessStarted() {
        mIsErrorAddEarnedCoins = false;
        mCoinsServerTaskInProgress = true;
        mActivity.getCurrentFragment().onServerWorkerTaskStarted();
    }
    public void addCoinsProcessStarted() {
        mIsErrorAddCoins = false;
        mCoinsServerTaskInProgress = true;
        mActivity.getCurrentFragment().onServerWorkerTaskStarted();
    }
    public void applyPromoCodeProcessStarted() {
        mIsErrorApplyPromoCode = false;
        mApplyPromoCodeTaskInProcess = true;
        mActivity.getCurrentFragment().onServerWorkerTaskStarted();
    }

    private void spendCoinsProcessCompleted(ServerWorkerTaskResult resultInfo) {

        mSpendCoinsTaskInProgress = false;
        mActivity.getCurrentFragment().onServerWorkerTaskCompleted(resultInfo);
    }

    private void addEarnedCoinsProcessCompleted(ServerWorkerTaskResult resultInfo) {

        mCoinsServerTaskInProgress = false;
        mActivity.getCurrentFragment().onServerWorkerTaskCompleted(resultInfo);
    }

    private void addCoinsProcessCompleted(ServerWorkerTaskResult resultInfo) {

        mCoinsServerTaskInProgress = false;
        mActivity.getCurrentFragment().onServerWorkerTaskCompleted(resultInfo);
    }
    private void applyPromoCodeProcessCompleted(ServerWorkerTaskResult resultInfo) {

        mApplyPromoCodeTaskInProcess = false;
        mActivity.getCurrentFragment().onServerWorkerTaskCompleted(resultInfo);
    }

    /**
     * Error methods run after the matching completed method. A null message shows nothing;
     * otherwise the fragment gets the first chance, and the generic toast appears only when
     * onServerWorkerError returns false.
     */
    private void spendCoinsProcessError(ServerWorkerTaskResult resultInfo) {

        if (resultInfo.getMessage() == null) {

            return;
        }

        if (!mActivity.getCurrentFragment().onServerWorkerError(resultInfo)) {

            displayMessage(mActivity.getResources().getString(R.string.spend_coins_error));
        }
    }

    private void addCoinsProcessError(ServerWorkerTaskResult resultInfo) {

        if (resultInfo.getMessage() == null) {

            return;
        }

        if (!mActivity.getCurrentFragment().onServerWorkerError(resultInfo)) {

            displayMessage(mActivity.getResources().getString(R.string.add_coins_error));
        }
    }

    private void applyPromoCodeProcessError(ServerWorkerTaskResult resultInfo) {

        if (resultInfo.getMessage() == null) {

            return;
        }

        if (!mActivity.getCurrentFragment().onServerWorkerError(resultInfo)) {

            // The server or local message is appended to the generic promo error text.
            displayMessage(mActivity.getResources().getString(R.string.promo_code_error) + " " + resultInfo.getMessage());
        }
        // Reached for every non-null message, whether or not the fragment handled it, so the promo
        // dialog learns of the failure.
        mActivity.notifyPromoCodeDialogOnResult(false);
    }

    /**
     * Shows a long toast on the UI thread, so callbacks may call it from any thread; it does
     * nothing when the activity is null or finishing.
     */
    private void displayMessage(String message){

        if (mActivity==null || mActivity.isFinishing()) {
            return;
        }

        final String msg = message;
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                MiscUtils.log(msg, false);
                ToastFactory toast = ToastFactory.makeText(mActivity, msg, Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

    /**
     * Whether the most recent add-coins request failed; reset when a new one starts.
     */
    public boolean hasLastAddCoinsOperationFailed() {
        return mIsErrorAddCoins;
    }
}
