/*
 * Sends signed form POST requests about a user's coin balance, ads-removed flag and preset list to
 * one server endpoint, one request at a time, and checks a keyed MD5 hash the server sends back. A
 * caller stores request values with setParams, then calls runTask or a runTask* method with a
 * Runnable. When that Runnable runs on the main thread, it reads getResultObject, which is null if
 * any step failed. Each task builds a field map and an MD5 over the user id, action name, key
 * values and Settings.LDP_SECRET_SERVER_TOKEN, posts it through sendPost on a background
 * AsyncTask, parses the JSON reply and recomputes the reply hash. Every step reports failure only
 * through the shared mIsError flag, and mCurrentTask stays non-null while a request runs.
 */
package com.calrozo.sellebex24baseapp.selleBexAppStructure;

import android.os.AsyncTask;
import android.util.Log;

import com.calrozo.sellebex24constants.MiscUtils;
import com.calrozo.sellebex24constants.Settings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The param fields, the result and the error flag are shared instance state, so a task's inputs
 * must be set before it starts and its result read inside its callback.
 */
public class ServerWorker {

    /**
     * Base endpoint; each request appends one of the action names below after action=, and the
     * same action name is also mixed into the request hash.
     */
    private static final String LDP_SERVER_URL = "http://203.0.113.10/api/v1/android/sync.sellebex24.android.v1.php?action=";
    private static final String LDP_ACTION_GET_USER_TRANSFER_FLAG = "getUserTransferFlag";
    private static final String LDP_ACTION_ADD_COINS = "addCoins";
    private static final String LDP_ACTION_APPLY_PROMO_CODE = "applyPromoCode";
    private static final String LDP_ACTION_SPEND_COINS = "spendCoins";
    private static final String LDP_ACTION_GET_USER_DATA = "getUserData";

    /**
     * Codes accepted by runTask, each selecting one runTask* method; deletion has no code here and
     * is started by calling runTaskDeleteUserData directly.
     */
    public static final int LDP_TASK_IS_DATA_MIGRATED = 1;
    public static final int LDP_TASK_GET_USER_DATA = 2;
    public static final int LDP_TASK_ADD_COINS = 3;
    public static final int LDP_TASK_APPLY_PROMO_CODE = 4;
    public static final int LDP_TASK_SPEND_COINS = 5;

    /**
     * Assigned by each runTask* method when it creates its task and cleared in postExecuteTask or
     * onDestroy; non-null means a request is in flight.
     */
    AsyncTask<Void, Void, Boolean> mCurrentTask = null;
    int currentTaskCode = -1;
    /**
     * Error flag shared by the background work and the main-thread callback: runTask resets it,
     * and sendPost, getMd5EncryptedString, checkHash, JSON failures and server error replies set
     * it.
     */
    boolean mIsError = false;
    /**
     * Parsed reply of the last task, kept even when it carries an error entry and nulled by
     * postExecuteTask when mIsError is set.
     */
    JSONObject mResultObject;

    /**
     * Request inputs filled by one of the setParams overloads and read later on the background
     * thread; fields the latest overload does not touch keep what an earlier call set.
     */
    String paramUserId;
    String paramCurrentCoins;
    String paramTotalCoins;
    String paramIsAdsRemoved;
    String paramPresetsIds;
    String paramTransactionId;
    String paramPromoCode;
    String paramNeedFirstLoginBonus;
    String paramAddPresetId;
    String paramBatchCoins;
    String paramBatchPresetsIds;
    String paramBatchIsAdsRemoved;

    /**
     * A mismatch only flags the error, so the parsed object stays in mResultObject until
     * postExecuteTask discards it.
     */
    private void checkHash(String hashFromApp, String hashFromServer) {
        if (!hashFromApp.equals(hashFromServer)) {
            mIsError = true;
            MiscUtils.log("Hash is not correct. Local hash: " + hashFromApp + ", server hash: " + hashFromServer, true);
        }
    }

    /**
     * Runs on the main thread after doInBackground; clearing mCurrentTask before the callback lets
     * the callback start another task, and dropping the result on error means callers only need a
     * null check. The Boolean from doInBackground is not consulted; mIsError alone decides.
     */
    private void postExecuteTask(Runnable onPostExecute) {
        submitTaskFinished();
        if (mIsError) {
            mResultObject = null;
        }
        onPostExecute.run();
    }

    private void submitTaskFinished() {
        mCurrentTask = null;
    }

    /**
     * runTask does not call this itself, so callers must check it to avoid replacing mCurrentTask
     * while a request is running.
     */
    public boolean canStartTask() {
        return (mCurrentTask == null);
    }

    /**
     * Returns the MD5 of the string as 32 lowercase hex digits, or an empty string with mIsError
     * set when the digest is unavailable.
     */
    public String getMd5EncryptedString(String string) {
        String hashString = "";
        MessageDigest digest;
        try {
            digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(string.getBytes(), 0, string.length());
            // Signum 1 makes BigInteger treat the digest as unsigned, but its hex form drops
            // leading zeros: a digest starting with byte 0x0a gives 31 digits beginning with a.
            hashString = new BigInteger(1, digest.digest()).toString(16);

            // Left-pads back to 32 digits so every hash has the same fixed width; the 0x0a example
            // gets a single 0 in front.
            while (hashString.length() < 32) {
                hashString = "0" + hashString;
            }
        } catch (NoSuchAlgorithmException e) {
            mIsError = true;
            MiscUtils.log("Exception: " + e.getMessage(), true);
            MiscUtils.log("Exception while encrypting to md5", true);
            e.printStackTrace();
            hashString = "";
        }
        return hashString;
    }

    /**
     * Meaningful only once the task's Runnable has run; null when the last task failed.
     */
    public JSONObject getResultObject() {
        return mResultObject;
    }

    public void onDestroy() {
        if (mCurrentTask != null) {
            // After cancel AsyncTask calls onCancelled instead of onPostExecute, so the caller's
            // Runnable is not run; clearing mCurrentTask here keeps canStartTask true afterwards.
            mCurrentTask.cancel(true);
            mCurrentTask = null;
            MiscUtils.log("Server worker: MainActivity is destroying. Current task cancelled", false);
        }
    }

    public void runTask(int taskCode, final Runnable onPostExecute) {
        // Resetting first keeps an error from a previous task from wiping this task's result.
        mIsError = false;
        switch (taskCode) {
            case LDP_TASK_IS_DATA_MIGRATED:
                runTaskCheckUserDataAlreadyMigrated(onPostExecute);
                break;

            case LDP_TASK_GET_USER_DATA:
                runTaskGetUserData(onPostExecute);
                break;

            case LDP_TASK_ADD_COINS:
                runTaskAddCoins(onPostExecute);
                break;

            case LDP_TASK_APPLY_PROMO_CODE:
                runTaskApplyPromoCode(onPostExecute);
                break;

            case LDP_TASK_SPEND_COINS:
                runTaskSpendCoins(onPostExecute);
                break;

            // An unknown code only logs: no task starts and the Runnable is never called.
            default:
                MiscUtils.log("Error running task: wrong code " + taskCode, true);
                break;
        }
    }

    /**
     * Posts a coin credit with userId, addCoins taken from paramCurrentCoins, appTransactionId and
     * isAdsRemoved, signed by a hash over userId, action name and coin amount only.
     */
    public void runTaskAddCoins(final Runnable onPostExecute) {
        mCurrentTask = new AsyncTask<Void, Void, Boolean>() {
            long startTime;
            @Override
            protected Boolean doInBackground(Void... arg0) {
                String responseString = "";
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                HashMap<String, String> map = new HashMap<>();
                map.put("userId", paramUserId);
                // Example: userId 7 and currentCoins 50 hash the string 7addCoins50 followed by
                // the token, with no separators.
                String hash = getMd5EncryptedString(paramUserId + LDP_ACTION_ADD_COINS + paramCurrentCoins + Settings.LDP_SECRET_SERVER_TOKEN);
                map.put("addCoins", paramCurrentCoins);
                map.put("appTransactionId", paramTransactionId);
                map.put("isAdsRemoved", paramIsAdsRemoved);
                map.put("hash", hash);

                try {
                    responseString = sendPost(LDP_SERVER_URL + LDP_ACTION_ADD_COINS, map);

                    // Stops before parsing when sendPost or the hash step has already failed,
                    // since responseString is then empty or unusable.
                    if (mIsError) {
                        return false;
                    }

                    // A reply with an error key fails the task; otherwise it must carry hash,
                    // currentCoins, totalCoins and isAdsRemoved, and a missing one throws
                    // JSONException.
                    mResultObject = new JSONObject(responseString);
                    if (mResultObject.has("error")) {
                        MiscUtils.log("Server returned error: " + responseString, false);
                        mIsError = true;
                        return false;

                    } else { //if no server errors
                        //open and retrieve JSON object from returned data
                        String hashFromServer = mResultObject.getString("hash");
                        //server sends hash back for validation
                        String hashResponse = getMd5EncryptedString(paramUserId + mResultObject.getString("currentCoins") + mResultObject.getString("totalCoins") + mResultObject.getString("isAdsRemoved") + Settings.LDP_SECRET_SERVER_TOKEN);
                        // The reply hash is rebuilt from userId, currentCoins, totalCoins,
                        // isAdsRemoved and the token in that order; changing the order or fields
                        // makes every reply fail this check.
                        checkHash(hashResponse, hashFromServer);

                    }
                } catch (JSONException e) {
                    // A parse failure or missing field still reaches return true below, but
                    // mIsError makes postExecuteTask discard the partly built result.
                    mIsError = true;
                    MiscUtils.log("Exception: " + e.getMessage(), true);
                    MiscUtils.log("Can't parse server response: " + responseString, true);
                    e.printStackTrace();
                }

                // This value is ignored by postExecuteTask; success is whatever mIsError says.
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // Hands control back to the caller's Runnable on the main thread.
                postExecuteTask(onPostExecute);
            }
        };

        // mCurrentTask is already assigned before the start, so canStartTask reports busy from
        // here on.
        MiscUtils.executeAsyncTaskParallel(mCurrentTask);
    }

    /**
     * Sends a promo code signed by a hash over userId, action name and code; the reply must
     * contain status, coins, isAdsRemoved and hash, which are rehashed in that order after userId.
     */
    public void runTaskApplyPromoCode(final Runnable onPostExecute) {
        mCurrentTask = new AsyncTask<Void, Void, Boolean>() {
            long startTime;
            @Override
            protected Boolean doInBackground(Void... arg0) {
                String responseString = "";
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                HashMap<String, String> map = new HashMap<>();
                map.put("userId", paramUserId);
                String hash = getMd5EncryptedString(paramUserId + LDP_ACTION_APPLY_PROMO_CODE + paramPromoCode + Settings.LDP_SECRET_SERVER_TOKEN);
                map.put("promoCode", paramPromoCode);
                map.put("hash", hash);

                try {
                    responseString = sendPost(LDP_SERVER_URL + LDP_ACTION_APPLY_PROMO_CODE, map);

                    if (mIsError) {
                        return false;
                    }

                    mResultObject = new JSONObject(responseString);
                    if (mResultObject.has("error")) {
                        MiscUtils.log("Server returned error: " + responseString, true);
                        mIsError = true;
                        return false;

                    } else { //if no server errors
                        //open and retrieve JSON object from returned data
                        String hashFromServer = mResultObject.getString("hash");
                        //server sends hash back for validation
                        String hashResponse = getMd5EncryptedString(paramUserId + mResultObject.getString("status") + mResultObject.getString("coins") + mResultObject.getString("isAdsRemoved") + Settings.LDP_SECRET_SERVER_TOKEN);
                        // On mismatch the parsed reply stays until postExecuteTask nulls it
                        // because mIsError is now set.
                        checkHash(hashResponse, hashFromServer);
                    }
                } catch (JSONException e) {
                    mIsError = true;
                    MiscUtils.log("Exception: " + e.getMessage(), true);
                    MiscUtils.log("Can't parse server response: " + responseString, true);
                    e.printStackTrace();
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                postExecuteTask(onPostExecute);
            }
        };

        MiscUtils.executeAsyncTaskParallel(mCurrentTask);
    }

    /**
     * Asks whether this user's data has been transferred; the request carries only userId and a
     * hash over userId, action name and token.
     */
    public void runTaskCheckUserDataAlreadyMigrated(final Runnable onPostExecute) {
        mCurrentTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... arg0) {
                String responseString = "";
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                Map<String, String> map = new HashMap<>();
                map.put("userId", paramUserId);
                String checkDataMigrationHash = getMd5EncryptedString(paramUserId + LDP_ACTION_GET_USER_TRANSFER_FLAG + Settings.LDP_SECRET_SERVER_TOKEN);
                map.put("hash", checkDataMigrationHash);

                try {
                    responseString = sendPost(LDP_SERVER_URL + LDP_ACTION_GET_USER_TRANSFER_FLAG, map);

                    if (mIsError) {
                        return false;
                    }

                    mResultObject = new JSONObject(responseString);
                    if (mResultObject.has("error")) {
                        MiscUtils.log("Server returned error: " + responseString, false);
                        mIsError = true;
                        return false;

                    } else { //if no server errors
                        //open and retrieve JSON object from returned data
                        String uninstallResponseHash = mResultObject.getString("hash");
                        //server sends hash back for validation
                        String uninstallResponseHashConcatenated = getMd5EncryptedString(paramUserId + mResultObject.getString("isDataTransferred") + Settings.LDP_SECRET_SERVER_TOKEN);
                        // With userId 7 and isDataTransferred 1 the expected hash is the MD5 of 71
                        // followed by the token, the two values joined with no separator.
                        checkHash(uninstallResponseHashConcatenated, uninstallResponseHash);
                    }
                } catch (JSONException e) {
                    mIsError = true;
                    MiscUtils.log("Exception: " + e.getMessage(), true);
                    MiscUtils.log("Can't parse server response: " + responseString, false);
                    e.printStackTrace();
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                postExecuteTask(onPostExecute);
            }
        };

        MiscUtils.executeAsyncTaskParallel(mCurrentTask);
    }

    /**
     * Deletes the user record on the server; the reply is checked only for an error key, with no
     * hash comparison.
     */
    public void runTaskDeleteUserData(final Runnable onPostExecute) {
        mCurrentTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... arg0) {
                String responseString = "";
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                final String ACTION_DELETE_USER_DATA = "deleteUser";
                HashMap<String, String> map = new HashMap<>();
                map.put("userId", paramUserId);
                map.put("test", "Y");
                String hash = getMd5EncryptedString(paramUserId + ACTION_DELETE_USER_DATA + Settings.LDP_SECRET_SERVER_TOKEN);
                map.put("hash", hash);

                try {
                    responseString = sendPost(LDP_SERVER_URL + ACTION_DELETE_USER_DATA, map);
                    // Logs the raw reply under tag TAG before any check, so failed and empty
                    // replies are logged too.
                    Log.e("TAG", "response: " + responseString);
                    if (mIsError) {
                        return false;
                    }

                    // Only the error key decides failure here; any other reply content is kept as
                    // the result.
                    mResultObject = new JSONObject(responseString);
                    if (mResultObject.has("error")) {
                        MiscUtils.log("Server returned error: " + responseString, true);
                        mIsError = true;
                        return false;
                    }
                    MiscUtils.log("resp: " + responseString, false);
                } catch (JSONException e) {
                    mIsError = true;
                    MiscUtils.log("Exception: " + e.getMessage(), true);
                    MiscUtils.log("Can't parse server response: " + responseString, true);
                    e.printStackTrace();
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                postExecuteTask(onPostExecute);
            }
        };

        MiscUtils.executeAsyncTaskParallel(mCurrentTask);
    }

    /**
     * Fetches user data and can also upload local state; it reads paramBatch*, which only the
     * nine-argument setParams assigns, so that overload must run first.
     */
    public void runTaskGetUserData(final Runnable onPostExecute) {
        mCurrentTask = new AsyncTask<Void, Void, Boolean>() {
            long startTime;
            @Override
            protected Boolean doInBackground(Void... arg0) {
                String responseString = "";
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                HashMap<String, String> map = new HashMap<>();
                String hash;
                map.put("userId", paramUserId);

                // An empty coin string means no local state: only userId is sent and the hash uses
                // 0 in the coin slot, so user 7 hashes 7getUserData0 plus the token, while local
                // coins 120 give 7getUserData120 plus the token.
                if (paramCurrentCoins.equals("")) {
                    hash = getMd5EncryptedString(paramUserId + LDP_ACTION_GET_USER_DATA + "0" + Settings.LDP_SECRET_SERVER_TOKEN);
                } else {
                    map.put("currentCoins", paramCurrentCoins);
                    map.put("totalCoins", paramTotalCoins);
                    map.put("isAdsRemoved", paramIsAdsRemoved);
                    map.put("presetsIds", paramPresetsIds);
                    map.put("needBonusForLogin", paramNeedFirstLoginBonus);
                    hash = getMd5EncryptedString(paramUserId + LDP_ACTION_GET_USER_DATA + paramCurrentCoins + Settings.LDP_SECRET_SERVER_TOKEN);
                }

                // Batch fields are sent only when at least one differs from its empty value: 0,
                // empty and 0 are omitted, while batchCoins 5 with the others unchanged sends all
                // three. They are not part of the request hash.
                if (paramBatchCoins.equals("0") && paramBatchPresetsIds.equals("") && paramBatchIsAdsRemoved.equals("0")) {
                    //do nothing
                } else {
                    map.put("batchCoins", paramBatchCoins);
                    map.put("batchPresetsIds", paramBatchPresetsIds);
                    map.put("batchIsAdsRemoved", paramBatchIsAdsRemoved);
                }

                // Added after both branches so whichever hash was chosen above is sent.
                map.put("hash", hash);

                try {
                    responseString = sendPost(LDP_SERVER_URL + LDP_ACTION_GET_USER_DATA, map);

                    if (mIsError) {
                        return false;
                    }

                    mResultObject = new JSONObject(responseString);
                    if (mResultObject.has("error")) {
                        MiscUtils.log("Server returned error: " + responseString, false);
                        mIsError = true;
                        return false;

                    } else { //if no server errors
                        //open and retrieve JSON object from returned data
                        String hashFromServer = mResultObject.getString("hash");
                        //server sends hash back for validation
                        String hashResponse = getMd5EncryptedString(paramUserId + mResultObject.getString("currentCoins") + mResultObject.getString("totalCoins") + mResultObject.getString("presetsIds") + mResultObject.getString("isAdsRemoved") + Settings.LDP_SECRET_SERVER_TOKEN);
                        // The reply hash covers currentCoins, totalCoins, presetsIds and
                        // isAdsRemoved in that order after userId.
                        checkHash(hashResponse, hashFromServer);
                    }
                } catch (JSONException e) {
                    mIsError = true;
                    MiscUtils.log("Exception: " + e.getMessage(), true);
                    MiscUtils.log("Can't parse server response: " + responseString, true);
                    e.printStackTrace();
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                postExecuteTask(onPostExecute);
            }
        };

        MiscUtils.executeAsyncTaskParallel(mCurrentTask);
    }

    /**
     * Spends coins on a preset: spendCoins comes from paramCurrentCoins and addPresetId from
     * paramAddPresetId, and both are in the request hash.
     */
    public void runTaskSpendCoins(final Runnable onPostExecute) {
        mCurrentTask = new AsyncTask<Void, Void, Boolean>() {
            long startTime;
            @Override
            protected Boolean doInBackground(Void... arg0) {
                String responseString = "";
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                HashMap<String, String> map = new HashMap<>();
                map.put("userId", paramUserId);
                // Example: user 7 spending 30 on preset 12 hashes 7spendCoins3012 followed by the
                // token.
                String hash = getMd5EncryptedString(paramUserId + LDP_ACTION_SPEND_COINS + paramCurrentCoins + paramAddPresetId + Settings.LDP_SECRET_SERVER_TOKEN);
                map.put("spendCoins", paramCurrentCoins);
                map.put("addPresetId", paramAddPresetId);
                map.put("hash", hash);

                try {
                    responseString = sendPost(LDP_SERVER_URL + LDP_ACTION_SPEND_COINS, map);

                    if (mIsError) {
                        return false;
                    }

                    mResultObject = new JSONObject(responseString);
                    if (mResultObject.has("error")) {
                        // The error entry must be an object with a code string, otherwise
                        // getJSONObject or getString throws and the catch marks the task failed.
                        String errorCode = mResultObject.getJSONObject("error").getString("code");
                        // Codes 16 and 64 fall through: mIsError stays false, no hash check runs,
                        // and the reply with its error entry reaches the caller through
                        // getResultObject, which has to inspect it.
                        if (errorCode.equals("16") || errorCode.equals("64")) {
                            //error codes 16 and 64 are not treated as failures
                        } else {
                            MiscUtils.log("Server returned error: " + responseString, true);
                            mIsError = true;
                            return false;
                        }

                    } else { //if no server errors
                        //open and retrieve JSON object from returned data
                        String hashFromServer = mResultObject.getString("hash");
                        //server sends hash back for validation
                        String hashResponse = getMd5EncryptedString(paramUserId + mResultObject.getString("currentCoins") + mResultObject.getString("totalCoins") + mResultObject.getString("presetsIds") + Settings.LDP_SECRET_SERVER_TOKEN);
                        // isAdsRemoved is not part of this reply hash, unlike the add-coins and
                        // get-data checks.
                        checkHash(hashResponse, hashFromServer);
                    }
                } catch (JSONException e) {
                    mIsError = true;
                    MiscUtils.log("Exception: " + e.getMessage(), true);
                    MiscUtils.log("Can't parse server response: " + responseString, true);
                    e.printStackTrace();
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                postExecuteTask(onPostExecute);
            }
        };

        MiscUtils.executeAsyncTaskParallel(mCurrentTask);
    }

    /**
     * Posts params as a form-encoded body and returns the reply text, or an empty string with
     * mIsError set on a non-200 status or any exception. It blocks the calling thread, which in
     * this class is an AsyncTask background thread.
     */
    public String sendPost(String url, Map<String, String> params) {
        StringBuilder postData = new StringBuilder("");
        String response = "";
        BufferedReader reader = null;

        try {
            // Set up the body of the POST
            for (String key : params.keySet()) {
                // Every pair gets a leading &, including the first: userId 7 and hash ab give
                // &userId=7&hash=ab, in HashMap iteration order. Values are URL-encoded as UTF-8,
                // keys are not.
                postData.append("&" + key + "=");
                postData.append(URLEncoder.encode(params.get(key), "UTF-8"));
            }

            URL urlObj = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);

            //Send the post body
            OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
            writer.write(postData.toString());
            writer.flush();

            // Reading the status completes the request; only 200 counts as success, so other 2xx
            // codes are treated as errors.
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuffer sb = new StringBuffer();
                String line = "";
                // Each line gets its newline back, including the last, so the returned text ends
                // with a newline that JSON parsing skips as whitespace.
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                response = sb.toString();
            }
            else {
                response = "";
                mIsError = true;
                MiscUtils.log("Server response code is : " + responseCode, true);
            }

        } catch (Exception e) {
            // Any failure, from a malformed URL to a dropped connection or a null map value, lands
            // here, and response keeps its empty starting value.
            MiscUtils.log("Exception: " + e.getMessage(), true);
            mIsError = true;
            MiscUtils.log("Exception while sending post request to server", true);
            e.printStackTrace();
        } finally {
            // The reader exists only after a 200 reply, so that is the only stream closed here.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return response;
    }

    /**
     * Sets inputs for the add-coins, promo-code and spend-coins tasks and clears the login-bonus
     * flag to an empty string; batch fields are left as they were.
     */
    public void setParams(String userId, String currentCoins, String totalCoins, String isAdsRemoved, String presetsIds, String transactionId, String promoCode, String addPresetId) {
        paramUserId = userId;
        paramCurrentCoins = currentCoins;
        paramTotalCoins = totalCoins;
        paramIsAdsRemoved = isAdsRemoved;
        paramPresetsIds = presetsIds;
        paramTransactionId = transactionId;
        paramPromoCode = promoCode;
        paramAddPresetId = addPresetId;
        paramNeedFirstLoginBonus = "";
    }

    /**
     * Sets inputs for runTaskGetUserData, including the batch fields it compares; transaction id,
     * promo code and preset id keep their earlier values.
     */
    public void setParams(String userId, String currentCoins, String totalCoins, String isAdsRemoved, String presetsIds, String needFirstLoginBonus, String batchCoins, String batchPresetsIds, String batchIsAdsRemoved) {
        paramUserId = userId;
        paramCurrentCoins = currentCoins;
        paramTotalCoins = totalCoins;
        paramIsAdsRemoved = isAdsRemoved;
        paramPresetsIds = presetsIds;
        paramNeedFirstLoginBonus = needFirstLoginBonus;
        paramBatchCoins = batchCoins;
        paramBatchPresetsIds = batchPresetsIds;
        paramBatchIsAdsRemoved = batchIsAdsRemoved;
    }
}
