/*
 * Runs the network and file jobs for user-made presets: it saves a preset's config to the server,
 * packs its files into a zip, uploads the zip with a cover and an optional audio preview, fetches
 * a config or link info, downloads a cover or archive, and unpacks archives. Each public job
 * method builds one AsyncTask, keeps it in mCurrentTask and runs it on the app thread pool. The
 * background work records failures in the shared mIsError and mLastExceptionText fields, and
 * stores parsed replies in mResultObject. On completion, postExecuteTask hands control back to the
 * caller's Runnable, which then reads hasError, getLastExceptionText and getResultObject. Progress
 * getters read volatile fields that the background work updates. Error and cancel flags stay set
 * until reset() is called.
 */
package com.calrozo.sellebex24configs;

import android.os.AsyncTask;

import com.calrozo.PresetsFileSystemHelper;
import com.calrozo.sellebex24constants.Settings;
import com.calrozo.sellebex24presets.PresetConfig;
import com.calrozo.sellebex24presets.PresetConfigInfo;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.TextUtils;
import com.calrozo.myutillibrary.systemUtils.MyAppLevelThreadPool;
import com.calrozo.myutillibrary.systemUtils.NetworkUtils;
import com.calrozo.wavfiletools.WavFileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps all its state in instance fields, so one instance is meant to run one job at a time.
 * Starting a new job replaces mCurrentTask, which means cancelCurrentTask can only reach the most
 * recent job.
 */
public class CustomPresetsServerWorker {
    /**
     * Appended to the action and an id before MD5 hashing; the server receives only the hash,
     * never this string.
     */
    private static final String SECRET_SERVER_TOKEN = "YOUR_SERVER_TOKEN";
    /**
     * Action names sent as the "action" form field. The same name is also part of the hashed
     * string, so each request's hash is tied to its action.
     */
    private static final String LDP_ACTION_SAVE_PRESET = "savePreset";
    private static final String LDP_ACTION_UPLOAD_FILES = "uploadPresetFiles";
    private static final String LDP_ACTION_GET_CONFIG = "getConfig";
    private static final String LDP_ACTION_SET_TRANSFER_STATUS = "setTransferStatus";
    private static final String LDP_PARAM_PLATFORM_ANDROID = "android";
    private static final String LDP_PARAM_ACTION = "action";
    private static final String LDP_PARAM_CUSTOM_PRESET_ID = "customPresetId";
    private static final String LDP_PARAM_IS_PUBLIC = "isPublic";
    private static final String LDP_PARAM_USER_ID = "userId";
    private static final String LDP_PARAM_PLATFORM = "platform";
    private static final String LDP_PARAM_HASH = "hash";
    private static final String LDP_PARAMS_TRANSFER_STATUS = "transferStatus";
    /**
     * Transfer status values are sent as decimal strings. sendPresetConfig uses its own local "5"
     * after a save, and the public completed value can be passed to sendSetTransferStatus.
     */
    private static final String LDP_PARAMS_TRANSFER_STATUS_PREPARED = "5";
    public static final String LDP_PARAMS_TRANSFER_STATUS_COMPLETED = "10";
    private static final String LDP_FIELD_NAME_PRESET_COVER = "presetCover";
    private static final String LDP_FIELD_NAME_PRESET_ARCHIVE = "presetArchive";
    private static final String LDP_FIELD_NAME_AUDIO_PREVIEW = "presetAudioPreview";

    /**
     * Server error codes, kept as decimal strings of distinct powers of two from 2 up to 1024.
     */
    public static final String ERROR_CODE_NOT_ALLOWED_ACTION = "2";
    public static final String ERROR_CODE_INVALID_HASH = "4";
    public static final String ERROR_CODE_NO_PRESET_NAME = "8";
    public static final String ERROR_CODE_NO_PRESET_CONFIG = "16";
    public static final String ERROR_CODE_CUSTOM_PRESET_CONFIG_NOT_SAVED = "32";
    public static final String ERROR_CODE_NO_CUSTOM_PRESET_ID = "64";
    public static final String ERROR_CODE_CUSTOM_PRESET_DIR_ALREADY_EXISTS = "128";
    public static final String ERROR_CODE_CUSTOM_PRESET_ARCHIVE_SIZE_ZERO = "256";
    public static final String ERROR_CODE_CUSTOM_PRESET_ARCHIVE_ERROR = "512";
    public static final String ERROR_CODE_FAILED_TO_SAVE_PRESET_ARCHIVE = "1024";

    private static final String SERVER_RESPONSE_CUSTOM_PRESET_ID = "customPresetId";
    private static final String SERVER_RESPONSE_ERROR = "error";

    /**
     * Only the most recently started task is kept; submitTaskFinished clears it when that task
     * completes normally.
     */
    private AsyncTask<Void, Void, Boolean> mCurrentTask = null;

    /**
     * Sticky error flag: every failure path sets it and nothing here clears it except reset(). A
     * worker reused without reset() therefore reports the old error, and request methods that
     * check it return early.
     */
    private boolean mIsError = false;
    private String mLastExceptionText = "";
    private boolean mIsCanceled = false;
    /**
     * Volatile because background threads write these values while the UI thread polls them
     * through getCurrentProgress and getUnzipProgress.
     */
    private volatile float mCurrentProgress = 0.0f;
    private volatile float mUnzipProgress = 0.0f;
    private String mUserId;
    /**
     * Created freshly by each download task and kept afterwards, so getCurrentFileDownloadProgress
     * keeps reporting the last download until another one starts.
     */
    private NetworkUtils mCurrentNetworkUtils = null;

    private static final String LINE_FEED = "\r\n";

    /**
     * When true, POST bodies and replies are also written to the dump files below, and the
     * multipart helpers write every part a second time to the debug writer.
     */
    private static boolean DEBUG_POST_DATA = false;
    private static final String DEBUG_REQUEST_FILE_PATH = "/storage/emulated/0/DP24 DEBUG/urlConnectionDump.txt";
    private static final String DEBUG_CONFIG_FILE_PATH = "/storage/emulated/0/DP24 DEBUG/presetConfigDump.txt";

    public CustomPresetsServerWorker(String userId) {

        mUserId = userId;

    }

    /**
     * Teardown: cancels the tracked task and interrupts any download in progress. Because it sets
     * mIsCanceled, reset() is needed before the instance can run further jobs.
     */
    public void recycle() {

        cancelCurrentTask();
        if (mCurrentNetworkUtils != null) {
            mCurrentNetworkUtils.interrupt();
        }

    }

    /**
     * Returns the lowercase hex MD5 of the string, padded to 32 characters. If MD5 is unavailable
     * it returns an empty string and sets the error flag, so callers that check mIsError stop
     * before sending.
     */
    private String getMd5EncryptedString(String initialString) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            mIsError = true;
            MiscUtils.log("Exception: " + e.getMessage(), true);
            MiscUtils.log("Exception while encrypting to md5", true);
            mLastExceptionText = TextUtils.getErrorMessageFromException(e);
            e.printStackTrace();
            return "";
        }
        // Hashes the bytes from the platform default charset.
        digest.update(initialString.getBytes(), 0, initialString.length());

        // converting byte array to Hexadecimal String
        String plainText= new BigInteger(1, digest.digest()).toString(16);

        // making hash to be 32 characters length
        while(plainText.length() < 32 ){
            // BigInteger drops leading zeros. For example, a digest whose first byte is 0x0a gives
            // 31 hex digits, and this loop adds one "0" to make 32.
            plainText = "0" + plainText;
        }

        return plainText;
    }

    /**
     * Runs on the UI thread from onPostExecute. It clears the task reference first, then drops any
     * partial result when an error occurred, so the callback sees a null result object on failure.
     * AsyncTask calls onCancelled instead of onPostExecute after cancel, so a cancelled job never
     * reaches this callback.
     */
    private void postExecuteTask(Runnable onPostExecute) {
        submitTaskFinished();

        if (mIsError) {
            mResultObject = null;
        }
        onPostExecute.run();
    }

    /**
     * Last parsed JSON reply from savePreset, getConfig, upload or link lookup. reset() leaves it
     * untouched; only an erroring task sets it to null.
     */
    JSONObject mResultObject;
    public JSONObject getResultObject() {
        return mResultObject;
    }

    /**
     * Compares two hash strings exactly, case included. On a mismatch it only sets the error
     * state; it does not throw.
     */
    private void checkHash(String localHash, String serverHash) {
        if (!localHash.equals(serverHash)) {
            mIsError = true;
            MiscUtils.log("Hash is not correct. Local hash: " + localHash + ", server hash: " + serverHash, true);
            mLastExceptionText = "Hash is not correct";
        }
    }

    /**
     * Clears the reference only; it does not touch the error or cancel flags.
     */
    private void submitTaskFinished() {
        mCurrentTask = null;
    }

    public String getLastExceptionText() {
        return mLastExceptionText;
    }

    /**
     * Must be called before reusing the worker after an error or cancel. It does not clear
     * mCurrentProgress or mResultObject; zip and zipPresetFiles zero the progress themselves.
     */
    public void reset() {
        mIsError = false;
        mIsCanceled = false;
        mLastExceptionText = "";
        mCurrentTask = null;
        mUnzipProgress = 0.0f;
    }

    /**
     * Two requests in sequence on one background thread. First, savePreset posts the config with a
     * hash of userId, action and token, and reads customPresetId from the JSON reply. Then
     * setTransferStatus marks that id as prepared ("5") with a hash of the id, action and token.
     * mResultObject ends up holding the savePreset reply, because the second reply is only logged.
     */
    public void sendPresetConfig(final PresetConfigInfo presetConfigInfo, final PresetConfig presetConfig, final Runnable onPostExecute) {

        final String SERVER_URL = Settings.LDP_PRESET_DATA_URL;

        mCurrentTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {

                Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

                String result = "";

                Map<String, String> urlParameters = new HashMap<>();
                // Hash input order is userId, then action, then token; the server must build the
                // same string for the hash to match.
                String paramsToHash = mUserId + LDP_ACTION_SAVE_PRESET + SECRET_SERVER_TOKEN;
                String hash = getMd5EncryptedString(paramsToHash);
                urlParameters.put(LDP_PARAM_ACTION, LDP_ACTION_SAVE_PRESET);
                urlParameters.put(LDP_PARAM_IS_PUBLIC, "0");
                urlParameters.put(LDP_PARAM_USER_ID, mUserId);
                urlParameters.put(LDP_PARAM_PLATFORM, LDP_PARAM_PLATFORM_ANDROID);
                urlParameters.put(LDP_PARAM_HASH, hash);

                try {

                    result = sendPostPresetConfig(SERVER_URL, urlParameters, presetConfigInfo, presetConfig);

                    if (mIsError) {
                        return false;
                    }

                    // An empty reply from an error or a cancel never gets here when mIsError is
                    // set. A cancel without an error still returns "", which fails to parse and
                    // becomes a JSON error.
                    mResultObject = new JSONObject(result);

                } catch (JSONException e) {
                    mIsError = true;
                    MiscUtils.log("Exception: " + e.getMessage(), true);
                    MiscUtils.log("Can't parse server response: " + result, true);
                    mLastExceptionText = TextUtils.getErrorMessageFromException(e);
                    e.printStackTrace();
                    return false;
                }

                String customPresetId = null;

                try {
                    // getString throws when the key is missing, so a reply without customPresetId
                    // fails the whole job before any transfer-status request is sent.
                    customPresetId = mResultObject.getString(SERVER_RESPONSE_CUSTOM_PRESET_ID);

                } catch (JSONException e) {
                    mIsError = true;
                    MiscUtils.log("Exception: " + e.getMessage(), true);
                    MiscUtils.log("Can't parse server response: " + result, true);
                    mLastExceptionText = TextUtils.getErrorMessageFromException(e);
                    e.printStackTrace();
                    return false;
                }

                Map<String, String> urlParametersTransferStatus = new HashMap<>();
                final String LDP_PARAMS_TRANSFER_STATUS_PREPARED = "5";
                // The transfer-status hash is keyed by the new customPresetId, not by the userId.
                paramsToHash = customPresetId + LDP_ACTION_SET_TRANSFER_STATUS + SECRET_SERVER_TOKEN;
                hash = getMd5EncryptedString(paramsToHash);
                urlParametersTransferStatus.put(LDP_PARAM_ACTION, LDP_ACTION_SET_TRANSFER_STATUS);
                urlParametersTransferStatus.put(LDP_PARAM_CUSTOM_PRESET_ID, customPresetId);
                urlParametersTransferStatus.put(LDP_PARAMS_TRANSFER_STATUS, LDP_PARAMS_TRANSFER_STATUS_PREPARED);
                urlParametersTransferStatus.put(LDP_PARAM_HASH, hash);

                // The reply and any error from this second request do not change the return value,
                // but a failure still sets mIsError through sendPost, so the callback sees an
                // error.
                result = sendPost(SERVER_URL, urlParametersTransferStatus);

                MiscUtils.log("Result of set transfer status is [nothing is OK]: " + result, false);

                // The Boolean result is not used by postExecuteTask; callers learn the outcome
                // only from hasError().
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                postExecuteTask(onPostExecute);
            }
        };

        MyAppLevelThreadPool.executeAsyncTaskParallel(mCurrentTask, 1);
    }

    /**
     * Posts one setTransferStatus request for an existing preset id with any status string. The
     * reply is only logged, so success or failure shows up only through hasError().
     */
    public void sendSetTransferStatus(final String customPresetId, final String transferStatus, final Runnable onPostExecute) {

        final String SERVER_URL = Settings.LDP_PRESET_DATA_URL;

        mCurrentTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {

                Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
                
                Map<String, String> urlParametersTransferStatus = new HashMap<>();
                String paramsToHash = customPresetId + LDP_ACTION_SET_TRANSFER_STATUS + SECRET_SERVER_TOKEN;
                String hash = getMd5EncryptedString(paramsToHash);
                urlParametersTransferStatus.put(LDP_PARAM_ACTION, LDP_ACTION_SET_TRANSFER_STATUS);
                urlParametersTransferStatus.put(LDP_PARAM_CUSTOM_PRESET_ID, customPresetId);
                urlParametersTransferStatus.put(LDP_PARAMS_TRANSFER_STATUS, transferStatus);
                urlParametersTransferStatus.put(LDP_PARAM_HASH, hash);

                String result = sendPost(SERVER_URL, urlParametersTransferStatus);

                MiscUtils.log("Result of set transfer status is [nothing is OK]: " + result, false);

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                postExecuteTask(onPostExecute);
            }
        };

        MyAppLevelThreadPool.executeAsyncTaskParallel(mCurrentTask, 1);
    }

    /**
     * Sends an urlencoded-style POST: the encoded key=value pairs followed by the preset's own
     * request string. It returns the reply body with each line ending in "\n", or "" after a
     * non-200 code, a cancel or an exception; every case except a cancel also sets mIsError.
     */
    private String sendPostPresetConfig(String url, Map<String, String> nameValuePairs, PresetConfigInfo presetConfigInfo, PresetConfig presetConfig) {
        URL serverUrl;

        BufferedReader bufferedReader = null;
        OutputStreamWriter outputStreamWriter;

        StringBuffer stringBuffer = null;

        String serverResponse = "";

        HttpURLConnection httpURLConnection = null;
        BufferedWriter writer = null;
        try {

            final StringBuilder postDataBuilder = new StringBuilder("");

            // HashMap iteration order is unspecified, so the pairs can appear in any order in the
            // body. The first pair has no leading "&" and each later pair gets one.
            for (String key : nameValuePairs.keySet()) {
                if (postDataBuilder.toString().equals("")) {
                    postDataBuilder.append(key);
                    postDataBuilder.append("=");
                } else {
                    postDataBuilder.append("&");
                    postDataBuilder.append(key);
                    postDataBuilder.append("=");
                }

                postDataBuilder.append(URLEncoder.encode(nameValuePairs.get(key), "UTF-8"));
            }

            // The preset request string is appended directly after the last encoded pair, with no
            // "&" added here.
            postDataBuilder.append(presetConfig.toHttpRequestString(presetConfigInfo));

            serverUrl = new URL(url);

            /* create a single connection and get a main output stream to align server */
            httpURLConnection = (HttpURLConnection) serverUrl.openConnection();

            /* Define all request parameters*/
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setUseCaches(false);
            httpURLConnection.setDoOutput(true);

            /* Write request to the connection stream */
            outputStreamWriter = new OutputStreamWriter(httpURLConnection.getOutputStream());
            // The writer is flushed but never closed here; getResponseCode below completes the
            // request.
            outputStreamWriter.write(postDataBuilder.toString());
            outputStreamWriter.flush();

            /* If current request is set for debug, save it in separate file */
            if (DEBUG_POST_DATA) {

                // Creates both dump files, but only the config dump is opened for writing; it
                // receives the request body and, later, the reply.
                File presetConfigDumpFile = new File(DEBUG_CONFIG_FILE_PATH);
                presetConfigDumpFile.getParentFile().mkdirs();
                presetConfigDumpFile.createNewFile();

                File urlConnectionDumpFile = new File(DEBUG_REQUEST_FILE_PATH);
                urlConnectionDumpFile.getParentFile().mkdirs();
                urlConnectionDumpFile.createNewFile();

                writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(DEBUG_CONFIG_FILE_PATH)));

                writer.write("===Dump of POST request to url: " + url);
                writer.newLine();
                writer.write(postDataBuilder.toString());
                writer.newLine();

            }

            // getResponseCode sends the request and waits for the status line. Any status other
            // than 200 ends the call with an error before the body is read.
            final int responseCode = httpURLConnection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                mIsError = true;
                MiscUtils.log("Server response code is : " + responseCode, true);
                mLastExceptionText = "Server response code is : " + responseCode;
                return "";
            }

            // A cancel that arrives after a 200 skips reading the body and returns "" without
            // setting an error.
            if (mIsCanceled) {
                return "";
            }

            bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
            stringBuffer = new StringBuffer();

            String line;

            while ((line = bufferedReader.readLine()) != null) {
                stringBuffer.append(line + "\n");
            }

            /* If current request is set to debug, add server response to other stuff */
            if (DEBUG_POST_DATA) {

                // Only reached when DEBUG_POST_DATA is on, in which case writer was opened above.
                writer.write("===Dump of server response: ");
                writer.newLine();
                writer.write(stringBuffer.toString());

            }

            serverResponse = stringBuffer.toString();

        } catch (Exception e) {
            MiscUtils.log("Exception: " + e.getMessage(), true);
            mIsError = true;
            mLastExceptionText = TextUtils.getErrorMessageFromException(e);
            MiscUtils.log("Exception while sending post request to server", true);
            e.printStackTrace();
            return "";
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // The debug writer is closed only in debug mode, which is the only mode that opens it.
            if (DEBUG_POST_DATA) {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return serverResponse;
    }

    /**
     * Same form-encoding and reply handling as sendPostPresetConfig, without the preset payload or
     * debug dump. Unlike that method, an exception falls through and returns "" after the finally
     * block.
     */
    private String sendPost(String url, Map<String, String> nameValuePairs) {
        URL serverUrl;

        BufferedReader bufferedReader = null;
        OutputStreamWriter outputStreamWriter;
        HttpURLConnection httpURLConnection;

        StringBuffer stringBuffer;

        String serverResponse = "";

        try {

            StringBuilder postDataBuilder = new StringBuilder("");

            for (String key : nameValuePairs.keySet()) {
                if (postDataBuilder.toString().equals("")) {
                    postDataBuilder.append(key);
                    postDataBuilder.append("=");
                } else {
                    postDataBuilder.append("&");
                    postDataBuilder.append(key);
                    postDataBuilder.append("=");
                }

                postDataBuilder.append(URLEncoder.encode(nameValuePairs.get(key), "UTF-8"));
            }

            serverUrl = new URL(url);

            /* create a single connection and get a main output stream to align server */
            httpURLConnection = (HttpURLConnection) serverUrl.openConnection();

            /* Define all request parameters*/
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setUseCaches(false);
            httpURLConnection.setDoOutput(true);

            /* Write request to the connection stream */
            outputStreamWriter = new OutputStreamWriter(httpURLConnection.getOutputStream());
            outputStreamWriter.write(postDataBuilder.toString());
            outputStreamWriter.flush();

            final int responseCode = httpURLConnection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                mIsError = true;
                MiscUtils.log("Server response code is : " + responseCode, true);
                mLastExceptionText = "Server response code is : " + responseCode;
                return "";
            }

            if (mIsCanceled) {
                return "";
            }

            bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
            stringBuffer = new StringBuffer();

            String line;

            while ((line = bufferedReader.readLine()) != null) {
                stringBuffer.append(line + "\n");
            }

            serverResponse = stringBuffer.toString();

        } catch (Exception e) {
            MiscUtils.log("Exception: " + e.getMessage(), true);
            mIsError = true;
            mLastExceptionText = TextUtils.getErrorMessageFromException(e);
            MiscUtils.log("Exception while sending post request to server", true);
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return serverResponse;
    }

    /**
     * Downloads the cover image into saveDirectoryPath through a new NetworkUtils. Any non-null
     * last error string from that helper is copied into the worker's error state.
     */
    public void downloadCustomPresetCover(final String coverImageUrl, final String saveDirectoryPath, final Runnable onPostExecute) {
        mCurrentTask = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... voids) {

                mCurrentNetworkUtils = new NetworkUtils();
                mCurrentNetworkUtils.downloadFile(coverImageUrl, saveDirectoryPath);

                if (mCurrentNetworkUtils.getLastErrorString() != null) {
                    mIsError = true;
                    mLastExceptionText = mCurrentNetworkUtils.getLastErrorString();
                }

                // The null Boolean is passed to onPostExecute unused; success is judged only by
                // mIsError.
                return null;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                postExecuteTask(onPostExecute);
            }
        };

        MyAppLevelThreadPool.executeAsyncTaskParallel(mCurrentTask, 1);
    }

    /**
     * Same flow as downloadCustomPresetCover for the preset archive. It zeroes mUnzipProgress
     * first so a later unzipPreset starts its bar from zero.
     */
    public void downloadCustomPresetZipFile(final String presetZipUrl, final String saveDirectoryPath, final Runnable onPostExecute) {

        mUnzipProgress = 0;

        mCurrentTask = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... voids) {
                mCurrentNetworkUtils = new NetworkUtils();
                mCurrentNetworkUtils.downloadFile(presetZipUrl, saveDirectoryPath);

                if (mCurrentNetworkUtils.getLastErrorString() != null) {
                    mIsError = true;
                    mLastExceptionText = mCurrentNetworkUtils.getLastErrorString();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                postExecuteTask(onPostExecute);
            }
        };

        MyAppLevelThreadPool.executeAsyncTaskParallel(mCurrentTask, 1);
    }

    /**
     * Looks up link metadata with a GET to Settings.LDP_BRANCH_API_URL and parses the reply into
     * mResultObject.
     */
    public void getBranchLinkInfoConfig(final String linkPath, final String branchLiveApiKey, final Runnable onPostExecute) {

        mCurrentTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {

                Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

                // linkPath and branchLiveApiKey are joined unencoded, so they must already be
                // valid inside a query string.
                String serverUrl = Settings.LDP_BRANCH_API_URL + "v1/url?url=" + linkPath + "&branch_key=" + branchLiveApiKey;
                String result = "";

                try {
                    result = sendGet(serverUrl);

                    // sendGet returns null on a non-200 status or an exception without setting
                    // mIsError. That case becomes an empty JSON object, so the callback sees a
                    // result with no keys rather than an error.
                    if (result == null) {
                        result = "{}";
                    }

                    if (mIsError) {
                        return false;
                    }

                    mResultObject = new JSONObject(result);

                } catch (JSONException e) {
                    mIsError = true;
                    MiscUtils.log("Exception: " + e.getMessage(), true);
                    MiscUtils.log("Can't parse server response: " + result, true);
                    mLastExceptionText = TextUtils.getErrorMessageFromException(e);
                    e.printStackTrace();
                }

                // Returns true even after a JSON parse failure; the error flag set in the catch is
                // what makes postExecuteTask drop the result.
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                postExecuteTask(onPostExecute);
            }
        };

        MyAppLevelThreadPool.executeAsyncTaskParallel(mCurrentTask, 1);

    }

    /**
     * Public blocking GET that returns the body with "\n" after each line, or null on a non-200
     * status or any exception. It never changes mIsError or mLastExceptionText, so callers must
     * check for null themselves.
     */
    public String sendGet(String url) {
        BufferedReader bufferedReader = null;
        StringBuilder stringBuilder;

        String response = null;

        try {

            URL serverUrl = null;
            serverUrl = new URL(url);


            HttpURLConnection urlConnection = (HttpURLConnection) serverUrl.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(false);

            // handle the response
            int status = urlConnection.getResponseCode();
            // Compares against the literal 200, so redirects and other 2xx codes are also treated
            // as failure here.
            if (status != 200) {
                return null;
            } else {
                // create buffered reader for the stream
                bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                stringBuilder = new StringBuilder();

                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    // build the result
                    stringBuilder.append(line).append("\n");
                }
                response = stringBuilder.toString();
            }

        } catch (Exception e) {
            MiscUtils.log("Exception: "+e.getMessage(), true);
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException ioe) {
                    MiscUtils.log("Exception: "+ioe.getMessage(), true);
                    ioe.printStackTrace();
                }
            }
        }

        return response;
    }

    /**
     * Fetches a preset config by its external id with a getConfig POST. No hash field is added to
     * this request, unlike the save and upload actions.
     */
    public void getPresetConfig(final String externalId, final Runnable onPostExecute) {

        final String SERVER_URL = Settings.LDP_PRESET_DATA_URL;

        mCurrentTask = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... voids) {

                Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

                Map<String, String> urlParameters = new HashMap<>();
                urlParameters.put(LDP_PARAM_ACTION, LDP_ACTION_GET_CONFIG);
                urlParameters.put(LDP_PARAM_CUSTOM_PRESET_ID, externalId);

                String result = "";

                try {

                    result = sendPostGetPresetConfig(SERVER_URL, urlParameters);

                    if (mIsError) {
                        return false;
                    }

                    mResultObject = new JSONObject(result);

                } catch (JSONException e) {
                    mIsError = true;
                    MiscUtils.log("Exception: " + e.getMessage(), true);
                    MiscUtils.log("Can't parse server response: " + result, true);
                    mLastExceptionText = TextUtils.getErrorMessageFromException(e);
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

        MyAppLevelThreadPool.executeAsyncTaskParallel(mCurrentTask, 1);

    }

    /**
     * Same request and reply handling as sendPost, used only for getConfig.
     */
    private String sendPostGetPresetConfig(String url, Map<String, String> nameValuePairs) {
        URL serverUrl;

        BufferedReader bufferedReader = null;
        OutputStreamWriter outputStreamWriter;
        HttpURLConnection httpURLConnection;

        StringBuffer stringBuffer;

        String serverResponse = "";

        try {

            StringBuilder postDataBuilder = new StringBuilder("");

            for (String key : nameValuePairs.keySet()) {
                if (postDataBuilder.toString().equals("")) {
                    postDataBuilder.append(key);
                    postDataBuilder.append("=");
                } else {
                    postDataBuilder.append("&");
                    postDataBuilder.append(key);
                    postDataBuilder.append("=");
                }

                postDataBuilder.append(URLEncoder.encode(nameValuePairs.get(key), "UTF-8"));
            }

            serverUrl = new URL(url);

            /* create a single connection and get a main output stream to align server */
            httpURLConnection = (HttpURLConnection) serverUrl.openConnection();

            /* Define all request parameters*/
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setUseCaches(false);
            httpURLConnection.setDoOutput(true);

            /* Write request to the connection stream */
            outputStreamWriter = new OutputStreamWriter(httpURLConnection.getOutputStream());
            outputStreamWriter.write(postDataBuilder.toString());
            outputStreamWriter.flush();

            final int responseCode = httpURLConnection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                mIsError = true;
                MiscUtils.log("Server response code is : " + responseCode, true);
                mLastExceptionText = "Server response code is : " + responseCode;
                return "";
            }

            if (mIsCanceled) {
                return "";
            }

            bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
            stringBuffer = new StringBuffer();

            String line;

            while ((line = bufferedReader.readLine()) != null) {
                stringBuffer.append(line + "\n");
            }

            serverResponse = stringBuffer.toString();

        } catch (Exception e) {
            MiscUtils.log("Exception: " + e.getMessage(), true);
            mIsError = true;
            mLastExceptionText = TextUtils.getErrorMessageFromException(e);
            MiscUtils.log("Exception while sending post request to server", true);
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return serverResponse;
    }

    /**
     * Zips the given files into zipFilePath in the background. Progress can be read through
     * getCurrentProgress while it runs.
     */
    public void zipPresetFiles(final ArrayList<String> presetFilesPathsList, final String zipFilePath, final Runnable onPostExecute) {
        MiscUtils.log("Going to zip preset files into archive: " + zipFilePath, false);
        mCurrentProgress = 0.0f;

        mCurrentTask = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... voids) {
                // zip() returns true on a cancel as well, so a cancelled zip is not reported as a
                // failure.
                if (!zip(presetFilesPathsList, zipFilePath)) {
                    MiscUtils.log("Zip custom preset files returned false", true);
                    return false;
                } else {
                    MiscUtils.log("Zip custom preset files returned true", false);
                    return true;
                }
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                postExecuteTask(onPostExecute);
            }
        };

        MyAppLevelThreadPool.executeAsyncTaskParallel(mCurrentTask, 1);
    }


    /**
     * Writes each file as a top-level entry named by the part after its last "/", so two inputs
     * with the same file name in different folders give duplicate entry names. The existing
     * archive is overwritten because append is false. Progress goes up by one equal share per
     * finished file; for example, 4 files give 0.25 each.
     */
    private boolean zip(ArrayList<String> _files, String zipFileName) {

        mCurrentProgress = 0.0f;

        // With an empty list this is an infinite float, but it is never added because the loop
        // does not run, and the archive is closed with no entries.
        float progressAddPerFile = 1.0f / _files.size();

        try {

            int BUFFER = 1024;
            BufferedInputStream origin;
            FileOutputStream dest = new FileOutputStream(zipFileName, false);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                    dest));
            byte data[] = new byte[BUFFER];

            for (int i = 0; i < _files.size(); i++) {
                // A cancel returns before out.close(), so the archive is left unfinished.
                if (mIsCanceled) {
                    return true;
                }
                MiscUtils.log("Compressing file" + _files.get(i), false);
                FileInputStream fi = new FileInputStream(_files.get(i));
                origin = new BufferedInputStream(fi, BUFFER);

                ZipEntry entry = new ZipEntry(_files.get(i).substring(_files.get(i).lastIndexOf("/") + 1));
                out.putNextEntry(entry);
                int count;

                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();

                // Updated only after a file is fully copied, so a single large file keeps the bar
                // still until it ends.
                mCurrentProgress = mCurrentProgress + progressAddPerFile;

            }

            out.close();
        } catch (Exception e) {
            MiscUtils.log("Error compressing preset files: " + e.toString(), true);
            mLastExceptionText = TextUtils.getErrorMessageFromException(e);
            mIsError = true;
            return false;
        }
        return true;
    }

    /**
     * Extracts a downloaded archive into targetDirectory and then writes the insurance file there.
     * The Runnable runs after both steps, and errors from either step show up through hasError().
     */
    public void unzipPreset(final File targetFile, final File targetDirectory, final Runnable onPostExecute) {
        mUnzipProgress = 0;

        mCurrentTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                unzipDownloadedFiles(targetFile, targetDirectory);
                // The insurance file is written whenever the job was not cancelled, even if
                // extraction recorded an error.
                if (!mIsCanceled) {
                    writeInsuranceFile(targetDirectory);
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                postExecuteTask(onPostExecute);
            }
        };

        MyAppLevelThreadPool.executeAsyncTaskParallel(mCurrentTask, 1);
    }

    /**
     * Extracts in two passes over the same file: the first counts the entries so progress can be a
     * fraction, and the second writes them. Errors are recorded rather than thrown. Progress
     * reaches 1 only when the whole run finished with no error.
     */
    private void unzipDownloadedFiles(File zipFile, File targetDirectory) {

        int TMP_BUFFER_SIZE = 8192;
        ZipInputStream zis = null;

        int entriesNumber = 0;

        // first pass only counts the entries for the progress value
        try {
            zis = new ZipInputStream(
                    new BufferedInputStream(new FileInputStream(zipFile)));

            // Counting only; entry data is skipped. If this pass fails, the error is recorded and
            // extraction still goes ahead with the partial count.
            while ((zis.getNextEntry()) != null) {
                entriesNumber++;
            }
        } catch (IOException e) {
            MiscUtils.log("Error while unzipping downloaded preset: " + e.toString(), true);
            mLastExceptionText = TextUtils.getErrorMessageFromException(e);
            mIsError = true;
        } finally {
            if (zis != null) {
                try {
                    zis.close();
                } catch (IOException e) {
                    MiscUtils.log("Error while unzipping downloaded preset: " + e.toString(), true);
                    mLastExceptionText = TextUtils.getErrorMessageFromException(e);
                    mIsError = true;
                }
            }
        }

        try {

            zis = new ZipInputStream(
                    new BufferedInputStream(new FileInputStream(zipFile)));
            ZipEntry ze;

            byte[] buffer = new byte[TMP_BUFFER_SIZE];
            int count;

            FileOutputStream fos = null;
            int fileCounter = 0;

            // fileCounter counts directory entries as well, matching how entriesNumber was
            // counted.
            while ((ze = zis.getNextEntry()) != null) {
                if (mIsCanceled) {
                    break;
                }

                fileCounter++;

                File file = new File(targetDirectory, ze.getName());
                String targetDirectoryPath = targetDirectory.getCanonicalPath();
                String entryPath = file.getCanonicalPath();
                // Compares canonical paths so that entries such as "../x" or absolute names cannot
                // resolve outside targetDirectory. The first such entry stops extraction with an
                // error, and files already written stay on disk.
                if (!entryPath.equals(targetDirectoryPath) && !entryPath.startsWith(targetDirectoryPath + File.separator)) {
                    MiscUtils.log("Archive entry is outside target directory: " + ze.getName(), true);
                    mLastExceptionText = "Archive entry is outside target directory: " + ze.getName();
                    mIsError = true;
                    break;
                }
                // A file entry's parent directory is created here as well, since archives do not
                // always contain separate directory entries.
                File dir = ze.isDirectory() ? file : file.getParentFile();

                if (!dir.isDirectory() && !dir.mkdirs()) {
                    MiscUtils.log("Failed to create directory: " + dir.getAbsolutePath(), true);
                    mLastExceptionText = "Failed to create directory: " + dir.getAbsolutePath();
                    mIsError = true;
                    break;
                }
                // Directory entries skip the progress update. For example, with entries "d/" and
                // "d/a.wav", the bar stays put after the first entry and jumps to 1.0 after the
                // second.
                if (ze.isDirectory()) {
                    continue;
                }

                try {
                    fos = new FileOutputStream(file);

                    // A cancel breaks out mid-file, leaving a partly written file behind; the
                    // check after the loop then ends the outer loop.
                    while ((count = zis.read(buffer)) != -1) {
                        if (mIsCanceled) {
                            break;
                        }
                        fos.write(buffer, 0, count);
                    }

                    if (mIsCanceled) {
                        break;
                    }

                    // Every extracted file whose path ends in ".wav" is passed to protectWavFile
                    // after it is fully written and before its stream is closed.
                    if (file.getAbsolutePath().endsWith(".wav")) {
                        new WavFileUtils().protectWavFile(file.getAbsolutePath());
                    }

                } catch (IOException e) {
                    MiscUtils.log("Error while unzipping downloaded preset: " + e.toString(), true);
                    mLastExceptionText = TextUtils.getErrorMessageFromException(e);
                    mIsError = true;
                } finally {
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (IOException e) {
                        MiscUtils.log("Error while unzipping downloaded preset: " + e.toString(), true);
                        mLastExceptionText = TextUtils.getErrorMessageFromException(e);
                        mIsError = true;
                    }
                }

                // Fraction of entries processed so far; for example, the 3rd of 4 entries gives
                // 0.75, shown by getUnzipProgress as 75.
                mUnzipProgress = (float) fileCounter / (float) entriesNumber;
            }
        } catch (IOException e) {
            MiscUtils.log("Error while unzipping downloaded preset: " + e.toString(), true);
            mLastExceptionText = TextUtils.getErrorMessageFromException(e);
            mIsError = true;
        } finally {
            if (zis != null) {
                try {
                    zis.close();
                } catch (IOException e) {
                    MiscUtils.log("Error while unzipping downloaded preset: " + e.toString(), true);
                    mLastExceptionText = TextUtils.getErrorMessageFromException(e);
                    mIsError = true;
                }
            }
        }

        // Even a cancelled run with no error sets full progress, because a cancel does not set
        // mIsError.
        if (!mIsError) {
            mUnzipProgress = 1;
        }
    }

    /**
     * Turns a false return or an IOException from PresetsFileSystemHelper.writeInsuranceFile into
     * the worker's error state.
     */
    private void writeInsuranceFile(File unpackedPresetDirectory) {
        try {
            if (!PresetsFileSystemHelper.writeInsuranceFile(unpackedPresetDirectory)) {
                MiscUtils.log("Can't write insurance file after preset download!", true);
                mIsError = true;
                mLastExceptionText = "Can't write insurance file after preset download!";
            }
        } catch (IOException e) {
            mIsError = true;
            MiscUtils.log("Can't write insurance file after preset download! Error: " + e.toString(), true);
            mLastExceptionText = "Can't write insurance file after preset download! Error: " + TextUtils.getErrorMessageFromException(e);
        }
    }


    /**
     * Uploads the archive, the cover and an optional audio preview as one multipart POST, then
     * parses the JSON reply. An empty audioPreviewPath means no preview part is sent; a null one
     * throws inside the request method and is reported as an error.
     */
    public void uploadPresetFiles(final String externalId, final String presetZipPath, final String presetCoverPath, final String audioPreviewPath, final Runnable onPostExecute) {
        mCurrentTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {

                Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

                String serverUrl = Settings.LDP_PRESET_UPLOAD_FILES;
                String result = "";

                Map<String, String> urlParameters = new HashMap<>();

                // The upload hash is keyed by the external preset id, like the transfer-status
                // requests.
                String paramsToHash = externalId + LDP_ACTION_UPLOAD_FILES + SECRET_SERVER_TOKEN;
                String hash = getMd5EncryptedString(paramsToHash);
                urlParameters.put(LDP_PARAM_ACTION, LDP_ACTION_UPLOAD_FILES);
                urlParameters.put(LDP_PARAM_CUSTOM_PRESET_ID, externalId);
                urlParameters.put(LDP_PARAM_HASH, hash);

                try {

                    result = sendPostPresetFiles(serverUrl, urlParameters, presetZipPath, presetCoverPath, audioPreviewPath);

                    if (mIsError) {
                        return false;
                    }

                    mResultObject = new JSONObject(result);

                } catch (JSONException e) {
                    mIsError = true;
                    MiscUtils.log("Exception: " + e.getMessage(), true);
                    MiscUtils.log("Can't parse server response: " + result, true);
                    mLastExceptionText = TextUtils.getErrorMessageFromException(e);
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

        MyAppLevelThreadPool.executeAsyncTaskParallel(mCurrentTask, 1);
    }

    /**
     * Streams a multipart/form-data body in a fixed order: hashed form fields, the cover, the
     * archive, the optional preview, and then the closing boundary. The reply is read the same way
     * as in the other POST helpers. Every failure, including a missing file, returns "" with the
     * error set.
     */
    private String sendPostPresetFiles(String url, Map<String, String> nameValuePairs, String presetZipPath, String presetCoverPath, String audioPreviewPath) {
        URL serverUrl;

        BufferedReader bufferedReader = null;
        HttpURLConnection httpURLConnection;

        StringBuffer stringBuffer = null;


        String serverResponse = "";

        // The boundary must not occur inside any part's bytes, or the server would split the body
        // at that point.
        final String boundary = "DrumPads24_http_multipart_data_boundary***********hashLKJFuNf2398gnfJ3fe************";

        OutputStream outputStream = null;
        OutputStream debugOutput = null;


        try {

            serverUrl = new URL(url);

            /* create a single connection and get a main output stream to align server */
            httpURLConnection = (HttpURLConnection) serverUrl.openConnection();

            httpURLConnection.setUseCaches(false);
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setDoInput(true);
            httpURLConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary );
            // Chunk length 0 selects the default chunk size, so files are streamed without
            // buffering the whole body or knowing its length in advance.
            httpURLConnection.setChunkedStreamingMode(0);

            outputStream = httpURLConnection.getOutputStream();
            // Headers and text go through this autoflushing writer, while file bytes go straight
            // to outputStream. Each helper flushes the writer before raw bytes are written so the
            // two stay in order.
            PrintWriter writerOut = new PrintWriter(new OutputStreamWriter(outputStream), true);

            PrintWriter debugWriter = null;

            if (DEBUG_POST_DATA) {

                debugOutput = new FileOutputStream(DEBUG_REQUEST_FILE_PATH);

                debugWriter = new PrintWriter(debugOutput);

            }

            for (String key : nameValuePairs.keySet()) {
                addFormField(key, nameValuePairs.get(key), boundary, writerOut, debugWriter);
            }

            // The cover is sent without progress tracking, so the bar stays at 0 until the archive
            // starts.
            addFilePart(LDP_FIELD_NAME_PRESET_COVER, new File(presetCoverPath), new File(presetCoverPath).getName(), writerOut, outputStream, debugWriter, debugOutput, boundary, false, 0, 0);
            // The archive covers progress 0 to 1 when there is no preview, and 0 to 0.7 otherwise.
            // For example, 500 of 1000 bytes gives 0.35 when a preview follows.
            addFilePart(LDP_FIELD_NAME_PRESET_ARCHIVE, new File(presetZipPath), new File(presetZipPath).getName(), writerOut, outputStream, debugWriter, debugOutput, boundary, true, 0, audioPreviewPath.isEmpty() ? 1f : 0.7f);

            if (!audioPreviewPath.isEmpty()) {
                // The preview is always named "audiopreview.wav" in the request, whatever the
                // source file is called, and fills progress from 0.7 to 1.
                addFilePart(LDP_FIELD_NAME_AUDIO_PREVIEW, new File(audioPreviewPath), "audiopreview.wav", writerOut, outputStream, debugWriter, debugOutput, boundary, true, 0.7f, 1f);
            }

            // Writes the closing boundary and closes the writer, which also closes the
            // connection's output stream and ends the chunked body before the response code is
            // read.
            finishWrite(writerOut, debugWriter, boundary);

            final int responseCode = httpURLConnection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                mIsError = true;
                MiscUtils.log("Server response code is : " + responseCode, true);
                mLastExceptionText = "Server response code is : " + responseCode;
                return "";
            }

            if (mIsCanceled) {
                return "";
            }

            bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
            stringBuffer = new StringBuffer();

            String line;

            while ((line = bufferedReader.readLine()) != null) {
                stringBuffer.append(line + "\n");
            }

            serverResponse = stringBuffer.toString();

        } catch (Exception e) {
            MiscUtils.log("Exception: " + e.getMessage(), true);
            mIsError = true;
            mLastExceptionText = TextUtils.getErrorMessageFromException(e);
            MiscUtils.log("Exception while sending post request to server", true);
            e.printStackTrace();
            return "";
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Only the raw debug stream is closed here; the debug writer over it was already
            // closed by finishWrite.
            if (debugOutput != null) {
                try {
                    debugOutput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return serverResponse;
    }

    /**
     * Writes one text part: a boundary line, its headers, a blank line and then the value. The
     * debug writer is written only when DEBUG_POST_DATA is on, so it may be null otherwise.
     */
    public void addFormField(String name, String value, String boundary, PrintWriter writer, PrintWriter debugWriter) {

        PrintWriter[] writers = new PrintWriter[2];
        writers[0] = writer;
        writers[1] = debugWriter;

        // The loop runs once for the request writer, or twice when debug mode adds the dump writer
        // at index 1.
        int writesCount = DEBUG_POST_DATA ? 1 : 0;

        for (int i = 0; i <= writesCount; i++) {
            writers[i].append("--").append(boundary).append(LINE_FEED);
            writers[i].append("Content-Disposition: form-data; name=\"").append(name).append("\"").append(LINE_FEED);
            writers[i].append("Content-Type: text/plain").append(LINE_FEED);
            writers[i].append(LINE_FEED);
            writers[i].append(value).append(LINE_FEED);
            writers[i].flush();
        }
    }

    /**
     * Writes one file part: headers through the writer, then the raw file bytes through the
     * matching stream, then CRLF. When setProgress is true, progress is mapped linearly from
     * minProgress to maxProgress by bytes sent. A cancel stops copying but still ends the part, so
     * the request can finish.
     */
    public void addFilePart(final String fieldName, final File uploadFile, final String fileName, PrintWriter writer, final OutputStream outputStream, PrintWriter debugWriter, OutputStream debugOutputStream, final String boundary, boolean setProgress, float minProgress, float maxProgress) throws IOException {


        PrintWriter[] writers = new PrintWriter[2];
        writers[0] = writer;
        writers[1] = debugWriter;

        OutputStream[] outputStreams = new OutputStream[2];
        outputStreams[0] = outputStream;
        outputStreams[1] = debugOutputStream;

        int writesCount = DEBUG_POST_DATA ? 1 : 0;

        for (int i = 0; i <= writesCount; i++) {
            // Progress drops to 0 at the start of every part, so with a preview it briefly falls
            // from 0.7 to 0 before climbing from 0.7 again.
            mCurrentProgress = 0;

            writers[i].append("--").append(boundary).append(LINE_FEED);
            writers[i].append("Content-Disposition: form-data; name=\"").append(fieldName).append("\"; filename=\"").append(fileName).append("\"").append(LINE_FEED);
            writers[i].append("Content-Type: application/octet-stream").append(LINE_FEED);
            writers[i].append("Content-Transfer-Encoding: binary").append(LINE_FEED);
            writers[i].append(LINE_FEED);
            writers[i].flush();

            // In debug mode the file is opened and read a second time for the dump stream.
            FileInputStream inputStream = new FileInputStream(uploadFile);
            byte[] buffer = new byte[4096];
            int bytesRead = -1;

            long totalBytesWritten = 0;
            long fileSize = uploadFile.length();

            while ((bytesRead = inputStream.read(buffer)) != -1) {
                if (mIsCanceled) {
                    break;
                }
                outputStreams[i].write(buffer, 0, bytesRead);
                totalBytesWritten += bytesRead;

                if (setProgress) {
                    // Linear mapping of bytes sent onto the range. The clamp below caps it at
                    // maxProgress in case the file grows after length() was read.
                    mCurrentProgress = ((float) totalBytesWritten / fileSize) * (maxProgress - minProgress) + minProgress;

                    if (mCurrentProgress > maxProgress) {
                        mCurrentProgress = maxProgress;
                    }
                }
            }

            outputStreams[i].flush();
            inputStream.close();

            // Ends the file bytes with CRLF, so the next boundary starts on its own line.
            writers[i].append(LINE_FEED);
            writers[i].flush();
        }
    }

    /**
     * Writes the final "--boundary--" terminator and closes each writer. This ends the request
     * body, so nothing can be added after it.
     */
    public void finishWrite(PrintWriter writer, PrintWriter debugWriter, final String boundary) throws IOException {

        PrintWriter[] writers = new PrintWriter[2];
        writers[0] = writer;
        writers[1] = debugWriter;

        int writesCount = DEBUG_POST_DATA ? 1 : 0;

        for (int i = 0; i <= writesCount; i++) {
            writers[i].append(LINE_FEED).flush();
            writers[i].append("--").append(boundary).append("--").append(LINE_FEED);
            writers[i].close();
        }
    }

    /**
     * Stays true from the first failure until reset().
     */
    public boolean hasError() {
        return mIsError;
    }

    /**
     * Sets mIsCanceled even when no task is tracked. Background loops check this flag between
     * chunks, so work stops at the next check rather than at once.
     */
    public void cancelCurrentTask() {
        if (mCurrentTask != null) {
            mCurrentTask.cancel(true);
        }
        mIsCanceled = true;
    }

    /**
     * Converts the 0..1 fraction to a whole percentage clamped to 0..100; for example, 0.357 gives
     * 35 because the cast truncates.
     */
    public int getCurrentProgress() {

        if (mCurrentProgress < 0) {
            return 0;
        }

        if (mCurrentProgress > 1) {
            return 100;
        }

        return (int) (mCurrentProgress * 100);
    }

    /**
     * Reports the current or last download's progress as a percentage, capped at 100 but not
     * clamped below 0.
     */
    public int getCurrentFileDownloadProgress() {
        if (mCurrentNetworkUtils != null) {
            float progress = mCurrentNetworkUtils.getProgress();
            progress = progress > 1 ? 1 : progress;
            return (int) (progress * 100);
        }

        return 0;
    }

    /**
     * Truncated percentage of archive entries processed; it is 100 only after an extraction that
     * ended without an error.
     */
    public int getUnzipProgress() {
        return (int) (mUnzipProgress * 100);
    }
}
