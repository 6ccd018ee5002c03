/*
 * Runs the app's user-account requests against one server script, one request at a time, on an
 * AsyncTask, and hands the parsed JSON reply back to the caller. A caller first stores request
 * values with one of the setParams overloads, then calls runTask or a runTask* method with a
 * Runnable. Each task builds POST fields, signs them with an MD5 of chosen values plus
 * Settings.LDP_SECRET_SERVER_TOKEN, and sends them through sendPost or, for the profile upload,
 * through the multipart sendPostWithFiles. The reply must carry a "hash" that this class
 * recomputes from the reply fields. The outcome is shared through mIsError, mResultObject and
 * mLastExceptionText, which postExecuteTask settles on the main thread before it runs the
 * callback.
 */
package com.calrozo.sellebex24configs;

import android.os.AsyncTask;

import com.calrozo.sellebex24constants.Settings;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.TextUtils;
import com.calrozo.myutillibrary.systemUtils.MyThreadPool;
import com.calrozo.subscriptions.products.Product;

import sellebex24.calrozo.com.localuserdata.LocalUserData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerWorker {

    /**
     * Sent as the "platform" field by several tasks, and also mixed into the restore request's
     * hash, so a different value changes both.
     */
    private static final String LDP_PLATFORM = "android";
    /**
     * Sent as "scriptVersion" with every request built in this class.
     */
    private static final String LDP_SCRIPT_VERSION = "1";

    /**
     * Each action name is appended to Settings.LDP_USER_API_SERVER_WORKER_URL to form the endpoint
     * and is also part of that request's hash string, so renaming one changes both the URL and the
     * signature.
     */
    private static final String LDP_ACTION_ADD_COINS = "addCoins";
    private static final String LDP_ACTION_ADD_EARNED_COINS = "addEarnedCoins";
    private static final String LDP_ACTION_APPLY_PROMO_CODE = "applyPromoCode";
    private static final String LDP_ACTION_FOLLOW_USER = "followUser";
    private static final String LDP_ACTION_GET_USER_DATA = "getUserData";
    private static final String LDP_ACTION_GET_USER_TRANSFER_FLAG = "getUserTransferFlag";
    private static final String LDP_ACTION_RESTORE_OLD_USER_DATA = "restoreOldAccountData";
    private static final String LDP_ACTION_SPEND_COINS = "spendCoins";
    private static final String LDP_ACTION_UPDATE_USER_PROFILE_DATA = "updateUserProfileData";

    /**
     * Codes passed to runTask, which maps each one it handles to a single runTask* method.
     */
    public static final int LDP_TASK_IS_DATA_MIGRATED = 1;
    public static final int LDP_TASK_GET_USER_DATA = 2;
    public static final int LDP_TASK_ADD_COINS = 3;
    public static final int LDP_TASK_APPLY_PROMO_CODE = 4;
    public static final int LDP_TASK_SPEND_COINS = 5;
    public static final int LDP_TASK_ADD_EARNED_COINS = 6;
    public static final int LDP_TASK_GET_USER_DATA_FIREBASE = 7;
    public static final int LDP_TASK_DELETE_USER = 8;
    public static final int LDP_TASK_RESTORE_OLD_USER_DATA = 9;
    public static final int LDP_TASK_UPDATE_USER_PROFILE = 10;

    /**
     * The task that is running, or null when the worker is idle; canStartTask reads it, and
     * postExecuteTask and onDestroy set it back to null.
     */
    AsyncTask<Void, Void, Boolean> mCurrentTask = null;
    int currentTaskCode = -1;
    /**
     * The parsed reply of the last task. postExecuteTask sets it to null when mIsError is set, so
     * a caller sees either a verified reply or null.
     */
    JSONObject mResultObject;
    /**
     * Failure flag shared by sendPost, sendPostWithFiles, checkHash and every task; each step
     * tests it before going on, and postExecuteTask reads it to decide whether to keep the result.
     */
    boolean mIsError = false;
    /**
     * Text of the most recent failure, for getLastExceptionText; it is only written when something
     * fails.
     */
    String mLastExceptionText = "";

    /**
     * Request inputs written by the setParams overloads and read later on the background thread;
     * each overload overwrites only the fields it takes, so values from an earlier call stay in
     * the others.
     */
    String paramUserId, paramCurrentCoins, paramTotalCoins, paramIsAdsRemoved, paramPresetsIds,
            paramTransactionId, paramPromoCode, paramNeedFirstLoginBonus, paramBatchCoins,
            paramBatchPresetsIds, paramOldUserId, paramBatchIsAdsRemoved, paramAddPresetId;

    /**
     * Optional; when it is not null, runTaskGetUserDataFirebase sends its JSON form as
     * "subscription".
     */
    Product paramProduct;

    Random random = new Random();
    private static final String LINE_FEED = "\r\n";
    private final static String DEBUG_REQUEST_FILE_PATH = "/storage/emulated/0/DP24 DEBUG/urlConnectionDump.txt";
    private static boolean DEBUG_POST_DATA = false;


    /**
     * True only while no task is held in mCurrentTask; a caller should check this before runTask,
     * because a new task would replace mCurrentTask and share the same result fields.
     */
    public boolean canStartTask() {
        return mCurrentTask == null;
    }

    /**
     * Sends params as a URL-encoded POST body and returns the reply text. On a non-200 status or
     * any exception it sets mIsError and mLastExceptionText and returns an empty string, so
     * callers must check mIsError rather than the returned value.
     */
    private String sendPost(final String url,
                            final Map<String, String> params) {

        HttpURLConnection conn;
        String payload = "";
        StringBuilder builder = new StringBuilder("");
        BufferedReader rd = null;

        try {
            // Every pair is written with a leading "&", so {userId=7, hash=ab} turns into
            // "&userId=7&hash=ab"; the order follows the HashMap and is not fixed.
            for (String key : params.keySet()) {
                builder.append("&" + key + "=");
                // Values are encoded as UTF-8; URLEncoder.encode throws on a null value, which
                // lands in the catch below and marks the request as failed.
                builder.append(URLEncoder.encode(params.get(key), "UTF-8"));
            }

            URL urlObj = new URL(url);
            conn = (HttpURLConnection) urlObj
                    .openConnection();
            conn.setRequestMethod("POST");

            // In debug builds the whole request, URL followed by the body, is written to the log.
            if (Settings.DEBUG) {
                StringBuilder sb = new StringBuilder("");
                sb.append(url);
                sb.append(builder.toString());
                MiscUtils.log("Request to server: " +sb.toString(),
                        false);
            }

            // Turning output on before getOutputStream is what lets the body be written; the flush
            // pushes the encoded text out before the status code is read.
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(
                    conn.getOutputStream());
            wr.write(builder.toString());
            wr.flush();

            // Get the response
            int responseCode = conn.getResponseCode();
            // Any status other than 200, for example 500, ends the request here with mIsError set
            // and an empty payload, so no body is parsed.
            if (responseCode != 200) {
                mIsError = true;
                MiscUtils.log("Server HTTP response code is : " + responseCode,
                        true);
                mLastExceptionText = "Server HTTP response code is : " + responseCode;
                return "";
            }
            // The reply is read line by line and each line gets '\n' added back, so a one-line
            // JSON reply ends in a newline, which JSONObject ignores.
            rd = new BufferedReader(new InputStreamReader(
                    conn.getInputStream()));
            StringBuffer sb = new StringBuffer();
            String line = "";
            while ((line = rd.readLine()) != null) {
                sb.append(line + '\n');
            }

            payload = sb.toString();
        } catch (Exception e) {
            // Covers malformed URLs, network failures and encoding errors alike; payload stays ""
            // and the failure is reported only through the flags.
            MiscUtils.log("Exception: " + e.getMessage(), true);
            mIsError = true;
            mLastExceptionText = e.getMessage();
            MiscUtils.log("Exception while sending post request to server",
                    true);
            e.printStackTrace();
        } finally {
            // The reader exists only if a 200 reply was being read, so it is closed only in that
            // case and a failure to close is only printed.
            if (rd != null) {
                try {
                    rd.close();
                } catch (IOException e){
                    e.printStackTrace();
                }
            }
        }
        // An empty string here means either a failure, with mIsError set, or a 200 reply with no
        // body; in the second case the JSON parsing in the caller fails.
        return payload;
    }

    /**
     * Returns the MD5 of the UTF-8 bytes of encTarget as lowercase hex. Both checked exceptions
     * become RuntimeException, because the platform is expected to provide MD5 and UTF-8 and a
     * caller has no way to recover without them.
     */
    public static String getMd5EncryptedString(String encTarget) {
        MessageDigest mdEnc = null;
        try {
            mdEnc = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        }
        byte[] digest = new byte[0];
        try {
            digest = mdEnc.digest(encTarget.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }
        // MD5 gives 16 bytes and each byte becomes two hex digits, so the result is always 32
        // characters.
        StringBuilder sb = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // Integer.toHexString drops a leading zero, so a byte of 0x0a would give just "a"; the
            // added "0" keeps it as "0a". Masking with 0xff turns negative bytes such as -1 into
            // 255, giving "ff".
            if ((b & 0xff) < 0x10) sb.append("0");
            sb.append(Integer.toHexString(b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Called when the host screen is destroyed, so that a finished request does not try to run a
     * callback into a dead screen.
     */
    public void onDestroy() {
        if(mCurrentTask != null){
            // Cancelling with interruption means AsyncTask calls onCancelled in place of
            // onPostExecute, so postExecuteTask and the caller's Runnable do not run for this
            // task.
            mCurrentTask.cancel(true);
            MiscUtils.log("Server worker: MainActivity is destroying. Current task cancelled",
                    false);
            // Cleared by hand because postExecuteTask, which normally clears it, does not run
            // after a cancel.
            mCurrentTask = null;
        }
    }

    /**
     * Dispatches a task code to its runTask* method. The matching setParams overload must already
     * have been called, because the tasks read the param* fields.
     */
    public void runTask(int taskCode, Runnable onPostExecute){

        // Cleared here so that a failure from the previous task does not make the next one stop
        // straight after sendPost; runTaskFollowUser and runTaskUpdateUserProfile are called
        // directly and clear it themselves.
        mIsError = false;
        switch (taskCode){
            case LDP_TASK_IS_DATA_MIGRATED:
                runTaskCheckUserDataAlreadyMigrated(onPostExecute);
                break;
            case LDP_TASK_GET_USER_DATA:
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
            case LDP_TASK_ADD_EARNED_COINS:
                runTaskAddEarnedCoins(onPostExecute);
                break;
            case LDP_TASK_GET_USER_DATA_FIREBASE:
                runTaskGetUserDataFirebase(onPostExecute);
                break;
            case LDP_TASK_DELETE_USER:
                runTaskDeleteUserData(onPostExecute);
                break;
            case LDP_TASK_RESTORE_OLD_USER_DATA:
                runTaskRestoreOldUserData(onPostExecute);
                break;
            // An unknown code only logs and sets mLastExceptionText; no task is started and
            // onPostExecute is not called.
            default:
                MiscUtils.log("Error running task: wrong code " + taskCode, true);
                mLastExceptionText = "Error running task: wrong code " + taskCode +" (somebody is hacking your apk :) )";
                break;
        }
    }

    /**
     * Sets the inputs used by the user-data and restore tasks, including the batch values and
     * oldUserId; runTaskGetUserDataFirebase calls equals on paramOldUserId and on the batch
     * fields, so these must not be null when that task runs.
     */
    public void setParams(String userId,
                          String currentCoins,
                          String totalCoins,
                          String isAdsRemoved,
                          String presetsIds,
                          String needFirstLoginBonus,
                          String batchCoins,
                          String batchPresetsIds,
                          String batchIsAdsRemoved,
                          String oldUserId,
                          Product product){
        paramUserId = userId;
        paramCurrentCoins = currentCoins;
        paramTotalCoins = totalCoins;
        paramIsAdsRemoved = isAdsRemoved;
        paramPresetsIds = presetsIds;
        paramNeedFirstLoginBonus = needFirstLoginBonus;
        paramBatchCoins = batchCoins;
        paramBatchPresetsIds = batchPresetsIds;
        paramBatchIsAdsRemoved = batchIsAdsRemoved;
        paramOldUserId = oldUserId;
        paramProduct = product;
    }

    /**
     * Sets the inputs used by the coin, promo-code and spend tasks. It does not touch oldUserId,
     * the batch fields or paramProduct, which keep whatever the other overload last stored.
     */
    public void setParams(String userId,
                          String currentCoins,
                          String totalCoins,
                          String isAdsRemoved,
                          String presetsIds,
                          String transactionId,
                          String promoCode,
                          String addPresetId){
        paramUserId = userId;
        paramCurrentCoins = currentCoins;
        paramTotalCoins = totalCoins;
        paramIsAdsRemoved = isAdsRemoved;
        paramPresetsIds = presetsIds;
        paramTransactionId = transactionId;
        paramPromoCode = promoCode;
        // Cleared so that a first-login bonus value from an earlier call to the other overload is
        // not carried over.
        paramNeedFirstLoginBonus = "";
        paramAddPresetId = addPresetId;
    }

    /**
     * Asks the server whether this user's data has already been transferred and verifies the
     * "isDataTransferred" answer against the reply hash. The caller reads the answer from
     * getResultObject in its callback.
     */
    public void runTaskCheckUserDataAlreadyMigrated(final Runnable onPostExecute){
        mCurrentTask = new AsyncTask<Void, Void, Boolean>(){
            @Override protected Boolean doInBackground(Void[] params) {

                // AsyncTask threads start at a lowered priority; this raises the Java priority of
                // the worker thread to normal for the length of the request.
                Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

                String urlStr = Settings.LDP_USER_API_SERVER_WORKER_URL + LDP_ACTION_GET_USER_TRANSFER_FLAG;
                HashMap<String, String> postArgs = new HashMap<String, String>();
                postArgs.put("userId", paramUserId);

                // hash
                StringBuilder sb = new StringBuilder("");
                // Request signature: MD5 of userId + action name + server token. For userId "42"
                // the hashed text would be "42getUserTransferFlag" followed by the token.
                sb.append(paramUserId);
                sb.append(LDP_ACTION_GET_USER_TRANSFER_FLAG);
                sb.append(Settings.LDP_SECRET_SERVER_TOKEN);
                postArgs.put("hash", getMd5EncryptedString(sb.toString()));

                printDebugLogServerRequestString(urlStr, postArgs);
                String serverResult = "";
                try {
                    serverResult = sendPost(urlStr, postArgs);
                    // sendPost already logged and stored the failure, so the task stops before it
                    // tries to parse an empty or partial reply.
                    if(mIsError) return false;

                    // parse response
                    mResultObject = new JSONObject(serverResult);
                    // A reply with an "error" key counts as a failure even though the HTTP status
                    // was 200.
                    if (mResultObject.has("error")) {
                        MiscUtils.log("Server returned error: " + serverResult, false);
                        mIsError = true;
                        return false;
                    }

                    // check hash
                    String returnedHash = mResultObject.getString("hash"); // first, get returned hash

                    // now calculate own hash
                    sb = new StringBuilder("");
                    // Reply signature: MD5 of userId + isDataTransferred + token. The reply's
                    // "hash" must match it, otherwise checkHash marks the task as failed.
                    sb.append(paramUserId);
                    sb.append(mResultObject.getString("isDataTransferred"));
                    sb.append(Settings.LDP_SECRET_SERVER_TOKEN);
                    String ourHash = getMd5EncryptedString(sb.toString());
                    // A mismatch does not throw; it only sets mIsError, and the return value below
                    // stays true, so the Boolean result is not the success signal.
                    checkHash(ourHash, returnedHash);

                } catch (JSONException e) {
                    // Covers unparseable JSON as well as a missing "hash" or "isDataTransferred",
                    // since getString throws when a key is absent.
                    mIsError = true;
                    MiscUtils.log("Exception: " + e.getMessage(), true);
                    MiscUtils.log("Can't parse server response: " + serverResult, false);
                    mLastExceptionText = e.getMessage();
                    e.printStackTrace();
                }

                // Callers never see this value; postExecuteTask decides the outcome from mIsError
                // alone.
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // Runs on the main thread after doInBackground, so the Runnable can touch UI and
                // read getResultObject.
                postExecuteTask(onPostExecute);
            }
        };

        // mCurrentTask is assigned before this call, so canStartTask already returns false when
        // the task starts.
        MyThreadPool.executeAsyncTaskParallel(mCurrentTask, 1);
    }

    /**
     * Fetches the user's coins, presets and ad status, and at the same time sends the local
     * profile, an optional subscription, an optional old user id and any pending batch values. The
     * reply is verified against a hash over userId, currentCoins, presetsIds, isAdsRemoved and the
     * two sync flags.
     */
    public void runTaskGetUserDataFirebase(final Runnable onPostExecute){
        mCurrentTask = new AsyncTask<Void, Void, Boolean>(){
            long startTime;
            @Override protected Boolean doInBackground(Void[] params) {

                Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
                String urlStr = Settings.LDP_USER_API_SERVER_WORKER_URL + LDP_ACTION_GET_USER_DATA;
                HashMap<String, String> postArgs = new HashMap<String, String>();
                postArgs.put("userId", paramUserId);
                // Sent as a fixed string and not covered by any hash.
                postArgs.put("appVersion", "2");
                // Profile values are read from LocalUserData at the moment the request is built on
                // the background thread, not when setParams was called.
                postArgs.put("name", LocalUserData.getName());
                postArgs.put("email", LocalUserData.getEmail());
                postArgs.put("description", LocalUserData.getDescription());
                postArgs.put("link", LocalUserData.getLink());
                postArgs.put("imageUrl", LocalUserData.getAvatarUrl());
                if(paramProduct != null){
                    postArgs.put("subscription", paramProduct.toJSONObject().toString());
                }

                // hash
                StringBuilder sb = new StringBuilder("");
                sb.append(paramUserId);
                sb.append(LDP_ACTION_GET_USER_DATA);
                sb.append(Settings.LDP_SECRET_SERVER_TOKEN);
                // The hash text was already completed above from userId, action and token only, so
                // none of the fields added from here on are part of the request signature.
                postArgs.put("scriptVersion", LDP_SCRIPT_VERSION);
                // Only sent when it is not empty; a null paramOldUserId throws here on the
                // background thread, so the 11-argument setParams must have been called first.
                if(!paramOldUserId.equals("")) {
                    postArgs.put("oldUserId", paramOldUserId);
                }
                postArgs.put("platform", LDP_PLATFORM);
                // Batch fields are sent only if at least one differs from its idle value:
                // batchCoins "0", batchPresetsIds "" and batchIsAdsRemoved "0" together mean
                // nothing pending, and none of the three keys is sent then.
                if(!paramBatchCoins.equals("0")
                        || !paramBatchPresetsIds.equals("")
                        || !paramBatchIsAdsRemoved.equals("0")) {
                    postArgs.put("batchCoins", paramBatchCoins);
                    postArgs.put("batchPresetsIds", paramBatchPresetsIds);
                    postArgs.put("batchIsAdsRemoved", paramBatchIsAdsRemoved);
                }
                String hash = getMd5EncryptedString(sb.toString());
                postArgs.put("hash", hash);

                printDebugLogServerRequestString(urlStr, postArgs);
                String serverResult = "";
                String returnedHash = "";
                String isAndroidSynced = "";
                String isIosSynced = "";
                try {
                    serverResult = sendPost(urlStr, postArgs);
                    // The "error" text from the reply goes into mLastExceptionText so the caller
                    // can show the server's reason.
                    if(mIsError) return false;

                    // parse response
                    mResultObject = new JSONObject(serverResult);
                    if (mResultObject.has("error")) {
                        MiscUtils.log("Server returned error: " + serverResult, false);
                        mIsError = true;
                        mLastExceptionText = "Server returned error: " + mResultObject.getString("error");
                        return false;
                    }

                    // check hash
                    returnedHash = mResultObject.getString("hash"); // first, get returned hash

                    // Both sync flags are optional in the reply; when one is absent it adds "" to
                    // the hash text, so the server must leave it out of its own hash the same way.
                    if (mResultObject.has("isAndroidSynced")){
                        isAndroidSynced = mResultObject.getString("isAndroidSynced");
                    }

                    if (mResultObject.has("isIosSynced")){
                        isIosSynced = mResultObject.getString("isIosSynced");
                    }


                    // now calculate own hash
                    sb = new StringBuilder("");
                    // Reply signature order: userId, currentCoins, presetsIds, isAdsRemoved,
                    // isAndroidSynced, isIosSynced, token. Changing the order makes every check
                    // fail.
                    sb.append(paramUserId);
                    sb.append(mResultObject.getString("currentCoins"));
                    sb.append(mResultObject.getString("presetsIds"));
                    sb.append(mResultObject.getString("isAdsRemoved"));
                    sb.append(isAndroidSynced);
                    sb.append(isIosSynced);
                    sb.append(Settings.LDP_SECRET_SERVER_TOKEN);
                    String stringToHash = sb.toString();

                    if (Settings.DEBUG) {
                        // the server token is masked so it never reaches the log
                        MiscUtils.log(
                                "Checking hash for string: "
                                        + stringToHash.replace(String.valueOf(Settings.LDP_SECRET_SERVER_TOKEN), "***"),
                                false);
                    }
                    String ourHash = getMd5EncryptedString(stringToHash);

                    // A failed check leaves mResultObject filled until postExecuteTask clears it
                    // because mIsError is set.
                    checkHash(ourHash, returnedHash);

                } catch (JSONException e) {
                    mIsError = true;
                    MiscUtils.log("Exception: " + e.getMessage(), true);
                    MiscUtils.log("Can't parse server response: " + serverResult, true);
                    mLastExceptionText = e.getMessage();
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

        MyThreadPool.executeAsyncTaskParallel(mCurrentTask, 1);
    }

    /**
     * Asks the server to move an old account's data onto paramUserId for this platform, then
     * verifies the returned account state. Needs paramOldUserId from the 11-argument setParams.
     */
    public void runTaskRestoreOldUserData(final Runnable onPostExecute){
        mCurrentTask = new AsyncTask<Void, Void, Boolean>(){
            long startTime;
            @Override protected Boolean doInBackground(Void[] params) {

                Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

                String urlStr = Settings.LDP_USER_API_SERVER_WORKER_URL + LDP_ACTION_RESTORE_OLD_USER_DATA;
                HashMap<String, String> postArgs = new HashMap<String, String>();
                postArgs.put("userId", paramUserId);

                // hash
                StringBuilder sb = new StringBuilder("");
                // Unlike most requests, this signature also covers oldUserId and the platform, in
                // the order userId, action, oldUserId, platform, token.
                sb.append(paramUserId);
                sb.append(LDP_ACTION_RESTORE_OLD_USER_DATA);
                sb.append(paramOldUserId);
                sb.append(LDP_PLATFORM);
                sb.append(Settings.LDP_SECRET_SERVER_TOKEN);
                String hash = getMd5EncryptedString(sb.toString());
                postArgs.put("scriptVersion", LDP_SCRIPT_VERSION);
                postArgs.put("oldUserId", paramOldUserId);
                postArgs.put("platform", LDP_PLATFORM);
                postArgs.put("hash", hash);

                printDebugLogServerRequestString(urlStr, postArgs);
                String serverResult = "";
                try {
                    serverResult = sendPost(urlStr, postArgs);
                    if(mIsError) return false;

                    // parse response
                    mResultObject = new JSONObject(serverResult);
                    if (mResultObject.has("error")) {
                        MiscUtils.log("Server returned error: " + serverResult, false);
                        mIsError = true;
                        // Here the raw "error" value is stored without a prefix.
                        mLastExceptionText = mResultObject.getString("error");
                        return false;
                    }

                    // check hash
                    String returnedHash = mResultObject.getString("hash"); // first, get returned hash

                    // now calculate own hash
                    sb = new StringBuilder("");
                    sb.append(paramUserId);
                    sb.append(mResultObject.getString("currentCoins"));
                    sb.append(mResultObject.getString("presetsIds"));
                    sb.append(mResultObject.getString("isAdsRemoved"));
                    // Unlike in runTaskGetUserDataFirebase, both sync flags are required here; a
                    // missing one throws JSONException and the task fails.
                    sb.append(mResultObject.getString("isAndroidSynced"));
                    sb.append(mResultObject.getString("isIosSynced"));
                    sb.append(Settings.LDP_SECRET_SERVER_TOKEN);
                    String stringToHash = sb.toString();

                    if (Settings.DEBUG) {
                        // the server token is masked so it never reaches the log
                        MiscUtils.log(
                                "Checking hash for string: "
                                        + stringToHash.replace(String.valueOf(Settings.LDP_SECRET_SERVER_TOKEN), "***"),
                                false);
                    }
                    String ourHash = getMd5EncryptedString(stringToHash);

                    checkHash(ourHash, returnedHash);

                } catch (JSONException e) {
                    mIsError = true;
                    MiscUtils.log("Exception: " + e.getMessage(), true);
                    MiscUtils.log("Can't parse server response: " + serverResult, true);
                    mLastExceptionText = e.getMessage();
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

        MyThreadPool.executeAsyncTaskParallel(mCurrentTask, 1);
    }

    /**
     * Credits purchased coins to paramUserId together with the purchase transaction id and
     * ad-removal flag, then verifies the new balance. Uses the 8-argument setParams.
     */
    public void runTaskAddCoins(final Runnable onPostExecute){

        // The task is assigned to mCurrentTask inside the argument list, so the field is set
        // before the pool receives the task.
        MyThreadPool.executeAsyncTaskParallel(
                mCurrentTask = new AsyncTask<Void, Void, Boolean>() {
                    long startTime;

                    @Override
                    protected Boolean doInBackground(Void[] params) {

                        Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

                        String urlStr = Settings.LDP_USER_API_SERVER_WORKER_URL + LDP_ACTION_ADD_COINS;
                        HashMap<String, String> postArgs = new HashMap<String, String>();
                        postArgs.put("userId", paramUserId);

                        //hash
                        StringBuilder sb = new StringBuilder("");
                        // Only the coin amount is signed; appTransactionId and isAdsRemoved are
                        // sent but do not feed the hash.
                        sb.append(paramUserId);
                        sb.append(LDP_ACTION_ADD_COINS);
                        sb.append(paramCurrentCoins);
                        sb.append(Settings.LDP_SECRET_SERVER_TOKEN);
                        String hash = getMd5EncryptedString(sb.toString());

                        postArgs.put("addCoins", paramCurrentCoins);
                        postArgs.put("appTransactionId", paramTransactionId);
                        postArgs.put("isAdsRemoved", paramIsAdsRemoved);
                        postArgs.put("scriptVersion", LDP_SCRIPT_VERSION);
                        postArgs.put("platform", LDP_PLATFORM);
                        postArgs.put("hash", hash);

                        printDebugLogServerRequestString(urlStr, postArgs);
                        String serverResult = "";
                        try {
                            serverResult = sendPost(urlStr, postArgs);

                            if (mIsError) return false;

                            mResultObject = new JSONObject(serverResult);
                            if (mResultObject.has("error")) {
                                MiscUtils.log("Server returned error: " + serverResult, false);
                                mIsError = true;
                                mLastExceptionText = "Server returned error: " + mResultObject.getString("error");
                                return false;
                            }

                            // check hash
                            String returnedHash = mResultObject.getString("hash"); // first, get returned hash

                            // now calculate own hash
                            sb = new StringBuilder("");
                            // Reply signature over userId, the new currentCoins and isAdsRemoved,
                            // then the token.
                            sb.append(paramUserId);
                            sb.append(mResultObject.getString("currentCoins"));
                            sb.append(mResultObject.getString("isAdsRemoved"));
                            sb.append(Settings.LDP_SECRET_SERVER_TOKEN);
                            String ourHash = getMd5EncryptedString(sb.toString());
                            checkHash(ourHash, returnedHash);

                        } catch (JSONException e) {
                            mIsError = true;
                            MiscUtils.log("Exception: " + e.getMessage(), true);
                            MiscUtils.log("Can't parse server response: " + serverResult, true);
                            mLastExceptionText = e.getMessage();
                            e.printStackTrace();
                        }

                        return true;
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        super.onPostExecute(result);
                        postExecuteTask(onPostExecute);
                    }
                }, 1
        );
    }

    /**
     * Credits coins the user earned in the app; it sends the amount with no transaction id or
     * platform, and the reply is verified against the new balance only.
     */
    public void runTaskAddEarnedCoins(final Runnable onPostExecute){

        mCurrentTask = new AsyncTask<Void, Void, Boolean>() {
                    long startTime;

                    @Override
                    protected Boolean doInBackground(Void[] params) {

                        Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

                        String urlStr = Settings.LDP_USER_API_SERVER_WORKER_URL + LDP_ACTION_ADD_EARNED_COINS;
                        HashMap<String, String> postArgs = new HashMap<String, String>();
                        postArgs.put("userId", paramUserId);

                        //hash
                        StringBuilder sb = new StringBuilder("");
                        sb.append(paramUserId);
                        sb.append(LDP_ACTION_ADD_EARNED_COINS);
                        sb.append(paramCurrentCoins);
                        sb.append(Settings.LDP_SECRET_SERVER_TOKEN);
                        String hash = getMd5EncryptedString(sb.toString());

                        // The amount travels under the same "addCoins" key as purchased coins; the
                        // endpoint is what tells the two kinds apart.
                        postArgs.put("addCoins", paramCurrentCoins);
                        postArgs.put("scriptVersion", LDP_SCRIPT_VERSION);
                        postArgs.put("hash", hash);

                        printDebugLogServerRequestString(urlStr, postArgs);
                        String serverResult = "";
                        try {
                            serverResult = sendPost(urlStr, postArgs);

                            if (mIsError) return false;

                            mResultObject = new JSONObject(serverResult);
                            if (mResultObject.has("error")) {
                                MiscUtils.log("Server returned error: " + serverResult, false);
                                mIsError = true;
                                mLastExceptionText = "Server returned error: " + mResultObject.getString("error");
                                return false;
                            }

                            // check hash
                            String returnedHash = mResultObject.getString("hash"); // first, get returned hash

                            // now calculate own hash
                            sb = new StringBuilder("");
                            // Reply signature covers userId and currentCoins only.
                            sb.append(paramUserId);
                            sb.append(mResultObject.getString("currentCoins"));
                            sb.append(Settings.LDP_SECRET_SERVER_TOKEN);
                            String ourHash = getMd5EncryptedString(sb.toString());
                            checkHash(ourHash, returnedHash);

                        } catch (JSONException e) {
                            mIsError = true;
                            MiscUtils.log("Exception: " + e.getMessage(), true);
                            MiscUtils.log("Can't parse server response: " + serverResult, true);
                            mLastExceptionText = e.getMessage();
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

        // Logged before the task starts, so this entry appears even if the request later fails.
        MiscUtils.log("Sending " + paramCurrentCoins + " coins to user " + paramUserId + " (earned)",
                true);
        MyThreadPool.executeAsyncTaskParallel(mCurrentTask, 1);

    }

    /**
     * Spends paramCurrentCoins to unlock paramAddPresetId and verifies the returned balance and
     * preset list. Two server error codes are let through as a non-failure outcome with no hash
     * check.
     */
    public void runTaskSpendCoins(final Runnable onPostExecute){

        MyThreadPool.executeAsyncTaskParallel(
                mCurrentTask = new AsyncTask<Void, Void, Boolean>() {
                    long startTime;

                    @Override
                    protected Boolean doInBackground(Void[] params) {

                        Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

                        String urlStr = Settings.LDP_USER_API_SERVER_WORKER_URL + LDP_ACTION_SPEND_COINS;
                        HashMap<String, String> postArgs = new HashMap<String, String>();
                        postArgs.put("userId", paramUserId);

                        //hash
                        StringBuilder sb = new StringBuilder("");
                        // Signature order: userId, action, amount, preset id, token; both values
                        // come from the 8-argument setParams.
                        sb.append(paramUserId);
                        sb.append(LDP_ACTION_SPEND_COINS);
                        sb.append(paramCurrentCoins);
                        sb.append(paramAddPresetId);
                        sb.append(Settings.LDP_SECRET_SERVER_TOKEN);
                        String hash = getMd5EncryptedString(sb.toString());

                        postArgs.put("spendCoins", paramCurrentCoins);
                        postArgs.put("addPresetId", paramAddPresetId);
                        postArgs.put("scriptVersion", LDP_SCRIPT_VERSION);
                        postArgs.put("hash", hash);

                        printDebugLogServerRequestString(urlStr, postArgs);
                        String serverResult = "";
                        try {
                            serverResult = sendPost(urlStr, postArgs);

                            if (mIsError) return false;

                            mResultObject = new JSONObject(serverResult);
                            // The error here is read as an object with a "code" field; if the
                            // server sends a plain string, getJSONObject throws JSONException and
                            // the catch below marks the task as failed.
                            if (mResultObject.has("error")) {
                                // error codes 16 and 64 are not treated as a failure
                                String errorCode = mResultObject.getJSONObject("error").getString("code");
                                // For example code "16" skips this block, leaves mIsError false
                                // and keeps the error reply as mResultObject, so the caller must
                                // look for "error" itself.
                                if (!errorCode.equals("16") && !errorCode.equals("64")) {
                                    MiscUtils.log("Server returned error: " + serverResult, true);
                                    mIsError = true;
                                    mLastExceptionText = "Server returned error: " + mResultObject.getString("error");
                                    return false;
                                }
                            }

                            // An accepted error reply has no "hash", so the verification below is
                            // skipped for it.
                            if(mResultObject.has("error")) return true;

                            // check hash
                            String returnedHash = mResultObject.getString("hash"); // first, get returned hash

                            // now calculate own hash
                            sb = new StringBuilder("");
                            // Reply signature over userId, the new currentCoins and presetsIds,
                            // then the token.
                            sb.append(paramUserId);
                            sb.append(mResultObject.getString("currentCoins"));
                            sb.append(mResultObject.getString("presetsIds"));
                            sb.append(Settings.LDP_SECRET_SERVER_TOKEN);
                            String ourHash = getMd5EncryptedString(sb.toString());
                            checkHash(ourHash, returnedHash);

                        } catch (JSONException e) {
                            mIsError = true;
                            MiscUtils.log("Exception: " + e.getMessage(), true);
                            MiscUtils.log("Can't parse server response: " + serverResult, true);
                            mLastExceptionText = e.getMessage();
                            e.printStackTrace();
                        }

                        return true;
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        super.onPostExecute(result);
                        postExecuteTask(onPostExecute);
                    }
                }, 1
        );
    }

    /**
     * Sends a promo code and verifies the server's status, granted coins and ad flag. Uses
     * paramPromoCode from the 8-argument setParams.
     */
    public void runTaskApplyPromoCode(final Runnable onPostExecute){

        MyThreadPool.executeAsyncTaskParallel(
                mCurrentTask = new AsyncTask<Void, Void, Boolean>() {

                    @Override
                    protected Boolean doInBackground(Void[] params) {

                        Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

                        String urlStr = Settings.LDP_USER_API_SERVER_WORKER_URL + LDP_ACTION_APPLY_PROMO_CODE;
                        HashMap<String, String> postArgs = new HashMap<String, String>();
                        postArgs.put("userId", paramUserId);

                        //hash
                        StringBuilder sb = new StringBuilder("");
                        sb.append(paramUserId);
                        sb.append(LDP_ACTION_APPLY_PROMO_CODE);
                        // The promo code itself is signed, so a code changed after signing no
                        // longer matches the server's check.
                        sb.append(paramPromoCode);
                        sb.append(Settings.LDP_SECRET_SERVER_TOKEN);
                        String hash = getMd5EncryptedString(sb.toString());

                        postArgs.put("promoCode", paramPromoCode);
                        postArgs.put("scriptVersion", LDP_SCRIPT_VERSION);
                        postArgs.put("hash", hash);

                        printDebugLogServerRequestString(urlStr, postArgs);
                        String serverResult = "";
                        try {
                            serverResult = sendPost(urlStr, postArgs);

                            if (mIsError) return false;

                            mResultObject = new JSONObject(serverResult);
                            if (mResultObject.has("error")) {
                                MiscUtils.log("Server returned error: " + serverResult, true);
                                mLastExceptionText = "Server returned error: " + mResultObject.getString("error");
                                mIsError = true;
                                return false;
                            }

                            // check hash
                            String returnedHash = mResultObject.getString("hash"); // first, get returned hash

                            // now calculate own hash
                            sb = new StringBuilder("");
                            // Reply signature order: userId, status, coins, isAdsRemoved, token.
                            sb.append(paramUserId);
                            sb.append(mResultObject.getString("status"));
                            sb.append(mResultObject.getString("coins"));
                            sb.append(mResultObject.getString("isAdsRemoved"));
                            sb.append(Settings.LDP_SECRET_SERVER_TOKEN);
                            String ourHash = getMd5EncryptedString(sb.toString());
                            checkHash(ourHash, returnedHash);

                        } catch (JSONException e) {
                            mIsError = true;
                            MiscUtils.log("Exception: " + e.getMessage(), true);
                            MiscUtils.log("Can't parse server response: " + serverResult, true);
                            mLastExceptionText = e.getMessage();
                            e.printStackTrace();
                        }

                        return true;
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        super.onPostExecute(result);
                        postExecuteTask(onPostExecute);
                    }
                }, 1
        );
    }

    /**
     * Follows or unfollows a user using ids passed as arguments instead of the param* fields, so
     * it needs no setParams call and is not reachable through runTask. It sets no thread priority,
     * unlike the other tasks.
     */
    public void runTaskFollowUser(final Runnable onPostExecute,
                                  final String userId,
                                  final String internalUserId){
        // Cleared here because runTask, which normally clears the flag, is not on this path.
        mIsError = false;
        mCurrentTask = new AsyncTask<Void, Void, Boolean>(){
            @Override protected Boolean doInBackground(Void[] params) {

                String urlStr = Settings.LDP_USER_API_SERVER_WORKER_URL + LDP_ACTION_FOLLOW_USER;
                HashMap<String, String> postArgs = new HashMap<String, String>();

                //hash
                StringBuilder sb = new StringBuilder("");
                // Signature covers userId, action and internalUserId, in that order, then the
                // token.
                sb.append(userId);
                sb.append(LDP_ACTION_FOLLOW_USER);
                sb.append(internalUserId);
                sb.append(Settings.LDP_SECRET_SERVER_TOKEN);
                String hash = getMd5EncryptedString(sb.toString());

                postArgs.put("userId", userId);
                postArgs.put("internalUserId", internalUserId);
                postArgs.put("scriptVersion", LDP_SCRIPT_VERSION);
                postArgs.put("hash", hash);

                printDebugLogServerRequestString(urlStr, postArgs);
                String serverResult = "";
                try {
                    serverResult = sendPost(urlStr, postArgs);
                    if(mIsError) return false;

                    mResultObject = new JSONObject(serverResult);
                    if (mResultObject.has("error")) {
                        MiscUtils.log("Server returned error: " + serverResult, false);
                        mIsError = true;
                        mLastExceptionText = "Server returned error: " + mResultObject.getString("error");
                        return false;
                    }

                    // check hash
                    String returnedHash = mResultObject.getString("hash"); // first, get returned hash

                    // now calculate own hash
                    sb = new StringBuilder("");
                    // Reply signature takes internalUserId from the reply, not from the argument,
                    // so the server's echo is what gets verified.
                    sb.append(userId);
                    sb.append(mResultObject.getString("internalUserId"));
                    sb.append(mResultObject.getString("isFollowed"));
                    sb.append(Settings.LDP_SECRET_SERVER_TOKEN);
                    String ourHash = getMd5EncryptedString(sb.toString());
                    checkHash(ourHash, returnedHash);

                } catch (JSONException e) {
                    mIsError = true;
                    MiscUtils.log("Exception: " + e.getMessage(), true);
                    MiscUtils.log("Can't parse server response: " + serverResult, true);
                    mLastExceptionText = e.getMessage();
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
        MyThreadPool.executeAsyncTaskParallel(mCurrentTask, 1);
    }

    /**
     * Uploads profile changes, and an avatar file when a path is given, as multipart form data.
     * Empty strings mean no change and are left out, while the signature covers only userId and
     * the action.
     */
    public void runTaskUpdateUserProfile(final Runnable onPostExecute,
                                         final String userId,
                                         final String userName,
                                         final String userLink,
                                         final String userBio,
                                         final String userEmail,
                                         final String avatarLocalFilePath){
        // Cleared here because this task is started directly, not through runTask.
        mIsError = false;
        mCurrentTask = new AsyncTask<Void, Void, Boolean>(){
            @Override protected Boolean doInBackground(Void[] params) {

                String urlStr = Settings.LDP_USER_API_SERVER_WORKER_URL + LDP_ACTION_UPDATE_USER_PROFILE_DATA;
                HashMap<String, String> postArgs = new HashMap<String, String>();

                //hash
                StringBuilder sb = new StringBuilder("");
                sb.append(userId);
                sb.append(LDP_ACTION_UPDATE_USER_PROFILE_DATA);
                sb.append(Settings.LDP_SECRET_SERVER_TOKEN);
                String hash = getMd5EncryptedString(sb.toString());

                postArgs.put("userId", userId);
                // Only non-empty fields are sent, so passing "" for a field leaves that value on
                // the server as it is; the four strings must not be null, since isEmpty is called
                // on them.
                if(!userLink.isEmpty()){
                    postArgs.put("link", userLink);
                }
                if(!userName.isEmpty()) {
                    postArgs.put("name", userName);
                }
                if(!userEmail.isEmpty()) {
                    postArgs.put("email", userEmail);
                }
                if(!userBio.isEmpty()) {
                    postArgs.put("description", userBio);
                }

                // Maps a form field name to a local file path; an empty map uploads no file part.
                Map<String, String> files = new HashMap<>();
                if(avatarLocalFilePath != null && avatarLocalFilePath.length() > 0) {
                    files.put("userProfileImage", avatarLocalFilePath);
                }

                postArgs.put("scriptVersion", LDP_SCRIPT_VERSION);
                postArgs.put("hash", hash);

                printDebugLogServerRequestString(urlStr, postArgs);
                String serverResult = "";
                try {
                    // sendPostWithFiles can throw IOException while preparing its debug file,
                    // which is why the catch below also takes IOException.
                    serverResult = sendPostWithFiles(urlStr, postArgs, files);
                    if(mIsError) return false;

                    mResultObject = new JSONObject(serverResult);
                    if (mResultObject.has("error")) {
                        MiscUtils.log("Server returned error: " + serverResult, false);
                        mIsError = true;
                        mLastExceptionText = "Server returned error: " + mResultObject.getString("error");
                        return false;
                    }

                    // check hash
                    String returnedHash = mResultObject.getString("hash"); // first, get returned hash

                    // now calculate own hash
                    sb = new StringBuilder("");
                    // The reply is only verified as coming from the server for this userId; none
                    // of the profile values are part of the check.
                    sb.append(userId);
                    sb.append(Settings.LDP_SECRET_SERVER_TOKEN);
                    String ourHash = getMd5EncryptedString(sb.toString());
                    checkHash(ourHash, returnedHash);

                } catch (JSONException | IOException e) {
                    // Covers unparseable JSON, a missing "hash" and the IOException from
                    // sendPostWithFiles.
                    mIsError = true;
                    MiscUtils.log("Exception: " + e.getMessage(), true);
                    MiscUtils.log("Can't parse server response: " + serverResult, true);
                    mLastExceptionText = e.getMessage();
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
        MyThreadPool.executeAsyncTaskParallel(mCurrentTask, 1);
    }

    /**
     * Builds a multipart/form-data POST: one text part per entry in params, one binary part per
     * file path in files, then the closing boundary. Failures inside the request are reported
     * through mIsError and mLastExceptionText with "" returned, like sendPost.
     */
    private String sendPostWithFiles(final String urlStr,
                            final Map<String, String> params,
                            final Map<String, String> files) throws IOException {

        // Runs before the try, so a failure to create the debug file or its folder leaves the
        // method as an IOException instead of being turned into a flag.
        if(DEBUG_POST_DATA) {
            File outputFile = new File(DEBUG_REQUEST_FILE_PATH);
            File logDir = outputFile.getParentFile();
            logDir.mkdirs();
            outputFile.createNewFile();
        }

        // Separates parts in the body and is declared in the Content-Type header; it must not
        // occur inside any field value or file content, or the server would split the body there.
        String boundary = "DrumPads24_http_multipart_data_boundary***********hashLKJFuNf2398gnfJ3fe************";

        HttpURLConnection httpConn;
        OutputStream outputStream;
        FileOutputStream debugOutputStream = null;
        PrintWriter writer;
        PrintWriter debugPrintWriter;

        String payload = "";
        StringBuilder builder = new StringBuilder("");

        BufferedReader rd = null;

        try {
            URL url = new URL(urlStr);
            httpConn = (HttpURLConnection) url.openConnection();
            // setDoOutput makes HttpURLConnection send a POST, and switching caches off keeps a
            // stored reply from being used for an upload.
            httpConn.setUseCaches(false);
            httpConn.setDoOutput(true); // indicates POST method
            httpConn.setDoInput(true);
            httpConn.setRequestProperty("Content-Type",
                    "multipart/form-data; boundary=" + boundary);
            // Chunked streaming sends the body as it is written, so the file size need not be
            // known up front and the whole body is not buffered in memory; 0 asks for the default
            // chunk size.
            httpConn.setChunkedStreamingMode(0);
            outputStream = httpConn.getOutputStream();
            // Autoflush in PrintWriter only reacts to println, printf and format, not to append,
            // so the helpers flush by hand.
            writer = new PrintWriter(new OutputStreamWriter(outputStream), true);

            // debug stuff: mirror the request body into a file
            if(DEBUG_POST_DATA) {
                // In debug mode the whole body is written again into the debug file, so the two
                // writers must get identical text.
                debugOutputStream = new FileOutputStream(DEBUG_REQUEST_FILE_PATH);
                debugPrintWriter = new PrintWriter(debugOutputStream);
            } else {
                // Stays null when debugging is off; the helpers never index the second writer
                // then, because their loops stop at index 0.
                debugPrintWriter = null;
            }

            // Text fields are written before file parts, in HashMap order.
            for (String key : params.keySet()) {
                addFormField(key, params.get(key), boundary, writer, debugPrintWriter);
            }

            // add file parts
            for (String key : files.keySet()) {
                // Only the last part of the path is sent as the filename; for "/data/x/avatar.jpg"
                // it is "avatar.jpg".
                File uploadFile = new File(files.get(key));
                String fileName = uploadFile.getName();
                addFilePart(key, uploadFile, fileName, writer, outputStream,
                        debugPrintWriter, debugOutputStream, boundary);
            }

            // Writes the closing boundary and closes the writer, which closes the request stream;
            // this must come before getResponseCode, which waits for the full request.
            finishWrite(writer, debugPrintWriter, boundary);

            // checks server's status code first
            int responseCode = httpConn.getResponseCode();
            // Same rule as sendPost: any status other than 200 gives "" with mIsError set.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                mIsError = true;
                MiscUtils.log("Server response code is : " + responseCode,
                        true);
                mLastExceptionText = "Server response code is : " + responseCode;
                return "";
            }
            rd = new BufferedReader(new InputStreamReader(
                    httpConn.getInputStream()));
            StringBuffer sb = new StringBuffer();
            String line = "";
            while ((line = rd.readLine()) != null) {
                sb.append(line + '\n');
            }
            payload = sb.toString();

        } catch (Exception e) {
            MiscUtils.log("Exception: " + e.getMessage(), true);
            mIsError = true;
            // Unlike sendPost, the stored text comes from TextUtils.getErrorMessageFromException
            // instead of the raw exception message.
            mLastExceptionText = TextUtils.getErrorMessageFromException(e);
            MiscUtils.log("Exception while sending post request to server",
                    true);
            e.printStackTrace();
        } finally {
            if (rd != null) {
                try {
                    rd.close();
                } catch (IOException e){
                    e.printStackTrace();
                }
            }
            // debug stuff
            if (debugOutputStream != null){
                // The debug stream may already be closed by finishWrite, through its PrintWriter,
                // by the time this close runs.
                try {
                    debugOutputStream.close();
                } catch (IOException e){
                    e.printStackTrace();
                }
            }
        }

        // Empty on any failure, so callers must test mIsError before parsing.
        return payload;
    }

    /**
     * Adds a form field to the request
     *
     * @param name  field name
     * @param value field value
     */
    public void addFormField(String name, String value,
                        String boundary, PrintWriter writer,
                        PrintWriter debugPrintWriter) {
        // Index 0 writes to the request and index 1, present only when DEBUG_POST_DATA is true,
        // writes the same part to the debug file, so the debug writer must not be null in that
        // mode.
        for (int i = 0; i <= (DEBUG_POST_DATA? 1 : 0); i++) {
            PrintWriter[] writers = new PrintWriter[]{writer, debugPrintWriter};
            writers[i].append("--").append(boundary).append(LINE_FEED);
            // The name is placed between quotes without escaping, so a field name holding a quote
            // or line break would break the part header.
            writers[i].append("Content-Disposition: form-data; name=\"" + name + "\"")
                    .append(LINE_FEED);
            writers[i].append("Content-Type: text/plain").append(LINE_FEED);
            writers[i].append(LINE_FEED);
            // The value is written as is after a blank line, and the CRLF after it ends the part
            // before the next boundary line.
            writers[i].append(value).append(LINE_FEED);
            // Flushing after every part keeps this text ahead of any raw bytes that addFilePart
            // writes straight to the same stream.
            writers[i].flush();
        }
    }

    /**
     * Adds a upload file section to the request
     *
     * @param fieldName  name attribute in <input type="file" name="..." />
     * @param uploadFile a File to be uploaded
     * @throws IOException
     */
    public void addFilePart(String fieldName, File uploadFile, String fileName,
                       PrintWriter writer, OutputStream outputStream,
                       PrintWriter debugPrintWriter, OutputStream debugOutputStream,
                       String boundary) throws IOException {

        // Writes one file part: header text through the PrintWriter, then the raw file bytes
        // straight to the underlying stream, then a CRLF. In debug mode the same sequence is
        // repeated into the debug file.
        for (int i = 0; i <= (DEBUG_POST_DATA? 1 : 0); i++) {
            PrintWriter[] writers = new PrintWriter[]{writer, debugPrintWriter};
            OutputStream[] outStreams = new OutputStream[]{outputStream, debugOutputStream};
            writers[i].append("--").append(boundary).append(LINE_FEED);
            writers[i].append(
                            "Content-Disposition: form-data; name=\"" + fieldName
                                    + "\"; filename=\"" + fileName + "\"")
                    .append(LINE_FEED);
            writers[i].append(
                    "Content-Type: application/octet-stream")
                    .append(LINE_FEED);
            writers[i].append("Content-Transfer-Encoding: binary").append(LINE_FEED);
            writers[i].append(LINE_FEED);
            // The writer and outStreams[i] feed the same stream, so without this flush the
            // buffered header could arrive after the file bytes and the part would be corrupt.
            writers[i].flush();

            // Opening a missing or unreadable file throws here; sendPostWithFiles catches it and
            // reports a failed request.
            FileInputStream inputStream = new FileInputStream(uploadFile);
            byte[] buffer = new byte[4096];
            int bytesRead = -1;
            long total = uploadFile.length();
            // Copies the file in blocks of up to 4096 bytes; a 10000-byte file takes three reads
            // of 4096, 4096 and 1808 bytes before read returns -1.
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outStreams[i].write(buffer, 0, bytesRead);
            }
            outStreams[i].flush();
            inputStream.close();

            // The CRLF after the binary data ends the part before the next boundary line.
            writers[i].append(LINE_FEED);
            writers[i].flush();
        }
    }

    /**
     * Writes the closing boundary and closes the writers.
     *
     * @throws IOException
     */
    public void finishWrite(PrintWriter writer, PrintWriter debugPrintWriter,
                               String boundary) throws IOException {

        // Ends the body and closes each writer; after this the request stream is closed and no
        // more parts can be added.
        for (int i = 0; i <= (DEBUG_POST_DATA? 1 : 0); i++) {
            PrintWriter[] writers = new PrintWriter[]{writer, debugPrintWriter};
            // A CRLF before the closing boundary, then the boundary with "--" on both sides, which
            // marks the last part for the server.
            writers[i].append(LINE_FEED).flush();
            writers[i].append("--").append(boundary).append("--")
                    .append(LINE_FEED);
            // Closing the first writer closes the connection's output stream, and closing the
            // second closes the debug file stream.
            writers[i].close();
        }
    }

    /**
     * Asks the server to delete paramUserId. Success means a JSON reply without an "error" key; no
     * reply hash is checked.
     */
    public void runTaskDeleteUserData(final Runnable onPostExecute){

        MyThreadPool.executeAsyncTaskParallel(
                mCurrentTask = new AsyncTask<Void, Void, Boolean>() {

                    @Override
                    protected Boolean doInBackground(Void[] params) {

                        Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

                        // The action name is a literal here and appears twice, once in the URL and
                        // once in the signature, so both must change together.
                        String urlStr = Settings.LDP_USER_API_SERVER_WORKER_URL + "deleteUser";
                        HashMap<String, String> postArgs = new HashMap<String, String>();
                        postArgs.put("userId", paramUserId);

                        //hash
                        StringBuilder sb = new StringBuilder("");
                        sb.append(paramUserId);
                        sb.append("deleteUser");
                        sb.append(Settings.LDP_SECRET_SERVER_TOKEN);
                        String hash = getMd5EncryptedString(sb.toString());

                        postArgs.put("scriptVersion", LDP_SCRIPT_VERSION);
                        postArgs.put("hash", hash);

                        printDebugLogServerRequestString(urlStr, postArgs);
                        String serverResult = "";
                        try {
                            serverResult = sendPost(urlStr, postArgs);

                            // The raw reply is logged before the error check, so it shows up even
                            // when sendPost failed and returned "".
                            MiscUtils.log("Delete user response: " + serverResult, true);

                            if (mIsError) return false;

                            mResultObject = new JSONObject(serverResult);
                            // Unlike the other tasks, a server error here leaves
                            // mLastExceptionText unchanged.
                            if (mResultObject.has("error")) {
                                MiscUtils.log("Server returned error: " + serverResult, true);
                                mIsError = true;
                                return false;
                            }

                        } catch (JSONException e) {
                            mIsError = true;
                            MiscUtils.log("Exception: " + e.getMessage(), true);
                            MiscUtils.log("Can't parse server response: " + serverResult, true);
                            e.printStackTrace();
                        }

                        return true;
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        super.onPostExecute(result);
                        postExecuteTask(onPostExecute);
                    }
                }, 1
        );
    }

    /**
     * Final step of every task, on the main thread: frees the worker, drops the result on error,
     * then runs the caller's callback.
     */
    private void postExecuteTask(Runnable onPostExecute){
        // Cleared before the callback so that canStartTask returns true inside it and the callback
        // can start the next task straight away.
        submitTaskFinished();
        // A failed task leaves mResultObject null, which is how getResultObject tells the caller
        // that nothing verified came back.
        if(mIsError){
            mResultObject = null;
        }
        onPostExecute.run();
    }

    /**
     * Only meaningful inside or after the task's callback; while a task runs, the background
     * thread may replace it.
     */
    public JSONObject getResultObject(){
        return mResultObject;
    }

    /**
     * Compares the locally computed reply hash with the server's; a mismatch does not stop the
     * task but sets mIsError, so the result is dropped in postExecuteTask.
     */
    private void checkHash(String localHash, String returnedHash){
        // The comparison is exact and case-sensitive, while getMd5EncryptedString yields lowercase
        // hex, so a server hash in uppercase would count as a mismatch.
        if(!localHash.equals(returnedHash)){
            mIsError = true;
            MiscUtils.log(
                    "Hash is not correct. Local hash: "
                            + localHash + ", server hash: " + returnedHash,
                    true);
            mLastExceptionText = "Hash is not correct";
        }
    }

    private void submitTaskFinished(){
        mCurrentTask = null;
    }

    /**
     * Holds the text of the latest recorded failure.
     */
    public String getLastExceptionText(){
        return mLastExceptionText;
    }

    /**
     * Logs the request as one query-like string in debug builds only; the hash is included but the
     * server token is not, since it is never put into postArgs.
     */
    private void printDebugLogServerRequestString(String urlStr,
                                                  HashMap<String, String> postArgs){
        if(!Settings.DEBUG) return;
        StringBuilder sb = new StringBuilder();
        sb.append(urlStr);
        sb.append("&");
        int i=0;
        for (String key : postArgs.keySet()) {
            i++;
            sb.append(key);
            sb.append("=");
            sb.append(postArgs.get(key));
            // The separator is added after every pair but the last: with three keys the string
            // reads "url&a=1&b=2&c=3".
            sb.append(i<postArgs.size()?"&":"");
        }
        MiscUtils.log("[SERVER WORKER] Request string log: " + sb.toString(), false);
    }
}
