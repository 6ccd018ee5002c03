/*
 * Shares a locally stored custom preset with a server as a chain of asynchronous steps.
 * restoreDataFromSharedPrefs reads the pending post fields, and if the ready flag is set it loads
 * the cover and parses presetConfig.json. It then checks that the preset files exist, zips the pad
 * samples, sends the config, renames the zip after the returned id, uploads it, sets a transfer
 * status and writes the id and deep link back into the config. Each later step starts from a
 * Runnable callback passed to CustomPresetsServerWorker. Failures go through riseError, which
 * keeps the failed stage for tryAgain, and the listener hears every state change.
 * startShareProcess must run first because it creates the server worker every step uses.
 */
package com.calrozo.sellebex24base.workers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.calrozo.PresetsFileSystemHelper;
import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.fragments.shareCustomPreset.ShareAndFeedUtils;
import com.calrozo.sellebex24base.mainActivity.MainApplication;
import com.calrozo.sellebex24configs.CustomPresetsServerWorker;
import com.calrozo.sellebex24presets.PadInfo;
import com.calrozo.sellebex24presets.PresetConfig;
import com.calrozo.sellebex24presets.PresetConfigInfo;
import com.calrozo.googleanalyticslibrary.GoogleAnalyticsUtil;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.TextUtils;
import com.calrozo.myutillibrary.otherUtils.ToastFactory;
import com.calrozo.myutillibrary.systemUtils.FileSystemUtils;

import sellebex24.calrozo.com.localuserdata.LocalUserData;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareCustomPresetWorker {

    /**
     * Archive is first built under this name in the cache directory, then renamed to
     * <customPresetId>.zip once the server has accepted the config.
     */
    public static final String TEMP_ARCHIVE_NAME = "tempPresetArchive.zip";

    /**
     * JSON keys read from the server's result objects after the config request and after the file
     * upload.
     */
    public static final String SERVER_RESPONSE_ERROR = "error";
    public static final String SERVER_RESPONSE_ERROR_MESSAGE = "message";
    public static final String SERVER_RESPONSE_ERROR_CODE = "code";
    public static final String SERVER_RESPONSE_CUSTOM_PRESET_ID = "customPresetId";
    public static final String SERVER_RESPONSE_URL = "url";
    public static final String SERVER_RESPONSE_DATA = "data";

    /**
     * Share states exposed through getState; isIdle treats only SUCCESS and NOT_STARTED as idle,
     * so PREPARING, UPLOADING and ERROR all count as busy.
     */
    public static final int SHARE_STATE_ERROR = -1;
    public static final int SHARE_STATE_NOT_STARTED = 0;
    public static final int SHARE_STATE_PREPARING = 1;
    public static final int SHARE_STATE_UPLOADING = 2;
    public static final int SHARE_STATE_SUCCESS = 3;

    public static final String PARAM_CREATE_POST_MENU_USED = "PARAM_CREATE_POST_MENU_USED";

    private Context mAppContext;
    /**
     * mCurrentState is what listeners read, while mLastState holds the stage that was active when
     * riseError ran; tryAgain switches on it to pick where to resume.
     */
    private int mCurrentState = SHARE_STATE_NOT_STARTED;
    private int mLastState = SHARE_STATE_NOT_STARTED;
    private CustomPresetsServerWorker mCustomPresetsServerWorker;
    private String mPresetDirectory;
    /**
     * Filled either from a presetConfig.json that was shared before or from the server's config
     * response, and later written back into the config by savePresetData.
     */
    private String mCustomPresetId;
    private String mCustomPresetDeepLink;
    private PresetConfig mPresetConfig;
    private PresetConfigInfo mPresetConfigInfo;
    private String mPresetName;
    private Bitmap mPresetCover;
    private String mPresetDescription;
    private String mVideoPreview;
    private String mAudioPreview;
    private boolean mIsPublic;
    /**
     * Null until archivePresetFiles runs; after a successful config response it points to the
     * renamed <customPresetId>.zip, so a retry or reset acts on the renamed file.
     */
    private String mTempZipFilePath = null;
    /**
     * When false, a preset whose config shows it was already shared skips the upload and finishes
     * at once with its stored deep link.
     */
    private boolean mAllowShareAgain;

    // Whether an interstitial was already shown during the current share session
    private boolean mInterstitialWasShownDuringSession = false;

    private ShareCustomPresetEventListener mEventListener;

    /**
     * Private so that the worker cannot be built without a context.
     */
    private ShareCustomPresetWorker() {}

    /**
     * The context must be the MainApplication instance, because processCompletedSuccessfully casts
     * it to reach the feed workers pool.
     */
    public ShareCustomPresetWorker(Context applicationContext) {
        mAppContext = applicationContext;
    }

    public Bitmap getPresetCover() {
        return mPresetCover;
    }

    public void setEventListener(ShareCustomPresetEventListener listener) {
        mEventListener = listener;
    }

    /**
     * Each call makes a new server worker with the given key and clears the interstitial flag,
     * then tries to resume any pending share stored in shared preferences.
     */
    public void startShareProcess(String customPresetsServerApiKey, boolean allowShareAgain) {
        mCustomPresetsServerWorker = new CustomPresetsServerWorker(customPresetsServerApiKey);
        mAllowShareAgain = allowShareAgain;
        mInterstitialWasShownDuringSession = false;
        restoreDataFromSharedPrefs();
    }

    /**
     * Can also be called directly, and tryAgain calls it when preparation failed. Missing keys
     * fall back to empty strings and public visibility. If the ready flag is false the method
     * returns without touching the state, so a worker left in ERROR stays there.
     */
    public void restoreDataFromSharedPrefs() {
        SharedPreferences sharedPrefs = mAppContext.getSharedPreferences("drum_pads_24_shared_preferences_create_feed_post", Context.MODE_PRIVATE);
        mPresetDirectory = sharedPrefs.getString("POST_CUSTOM_PRESET_DIRECTORY", "");
        mPresetDescription = sharedPrefs.getString("POST_DESCRIPTION_FIELD", "");
        mVideoPreview = sharedPrefs.getString("POST_VIDEO_PREVIEW_VIDEO_ID", "");
        mAudioPreview = sharedPrefs.getString("POST_AUDIO_PREVIEW_FIELD", "");
        mIsPublic = sharedPrefs.getBoolean("POST_IS_PUBLIC_FILED", true);
        boolean readyToUpload = sharedPrefs.getBoolean("POST_CUSTOM_PRESET_READY_TO_UPLOAD", false);

        MiscUtils.log("[SHARE CUSTOM PRESET LINK] IS ready to upload? " + readyToUpload, false);

        if (!readyToUpload) {
            return;
        }

        // Set cover image from preset directory
        final String coverImagePath = new File(mPresetDirectory, "presetCover.png").getAbsolutePath();
        // BitmapFactory.decodeFile returns null when the file is absent or cannot be decoded, so
        // getPresetCover may return null.
        mPresetCover = BitmapFactory.decodeFile(coverImagePath);

        // Set state ready to start upload process
        mCurrentState = SHARE_STATE_PREPARING;
        // The state is set to PREPARING before the config is read, so an error raised during
        // parsing, checking, archiving or the config request records PREPARING and tryAgain
        // restarts from the stored data.
        if (null != mEventListener) {
            mEventListener.onStateChanged();
        }

        File uploadFilePath = new File(mPresetDirectory, "presetConfig.json");
        // Uploading cannot start without the config, so a missing file raises an error that names
        // the full path.
        if (uploadFilePath.exists()) {
            startUploadProcess(uploadFilePath);
        } else {
            MiscUtils.log("Tried to upload file: " + uploadFilePath.getAbsolutePath() + " that doesn't exist!", true);
            riseError(mAppContext.getString(R.string.share_custom_preset_directory_doesnt_exist, uploadFilePath.getAbsolutePath()));
        }
    }

    // Here we create preset info from the preset config file
    // We parse presetConfig here to check if it's valid
    private void startUploadProcess(File pConfigPath) {
        // Configs over 512000 bytes (500 KiB) are rejected before the file is read into a string.
        if (pConfigPath.length() > 512000L) {
            riseError(mAppContext.getString(R.string.uploading_custom_preset_error_failed_to_save_preset,
                    mAppContext.getString(R.string.uploading_custom_preset_error_file_is_too_large)));
            return;
        }

        String pConfigStr = FileSystemUtils.readFileAsString(pConfigPath.getAbsolutePath());
        try {
            JSONObject jsonObject = new JSONObject(pConfigStr);
            PresetConfigInfo configInfo = new PresetConfigInfo();

            configInfo.parseFromJSONObject(jsonObject, true);

            // Both the parsed info and a PresetConfig built from it are kept, because the
            // consistency check and archiving walk the pads of mPresetConfig while the server
            // request and save step need the info object.
            mPresetConfig = new PresetConfig(configInfo);
            mPresetConfigInfo = configInfo;

            mAppContext.getSharedPreferences("drum_pads_24_shared_preferences", Context.MODE_PRIVATE);
            String presetOwnerName = LocalUserData.getName();
            // The stored post fields override what was in the file: owner name, formatted
            // description, preview names and visibility all go into the config that is sent.
            mPresetConfigInfo.setCreatedBy(presetOwnerName);
            mPresetConfigInfo.formatAndSetDescription(mPresetDescription);
            if (null != mAudioPreview && !mAudioPreview.isEmpty()) {
                // Audio preview is always named audiopreview.wav
                mPresetConfigInfo.setAudioPreview("audiopreview.wav");
            }
            mPresetConfigInfo.setVideoPreview(mVideoPreview);
            mPresetConfigInfo.setIsPublic(mIsPublic);

            mPresetName = configInfo.getName();

            // Check that all preset files are still in place before uploading
            if (!checkCustomPresetConsistency()) {
                riseError(mAppContext.getString(R.string.uploading_custom_preset_error_failed_to_save_preset,
                        mAppContext.getString(R.string.share_custom_preset_error_files_missing)));
                return;
            }

            // Here we already have deeplink and customPresetId if preset was shared before
            // and this is just resharing
            mCustomPresetDeepLink = mPresetConfigInfo.deepLink;
            mCustomPresetId = mPresetConfigInfo.customPresetId;

            // An already-shared preset with resharing disallowed goes straight to success, and
            // getPresetDeepLink then returns the link read from the config just above.
            if (ShareAndFeedUtils.checkIfPresetAlreadyShared(mPresetConfigInfo)
                    && !mAllowShareAgain) {
                processCompletedSuccessfully();
            } else {
                archivePresetFiles();
            }
        } catch (JSONException e) {
            MiscUtils.log("Error parsing preset config for upload! " + pConfigPath.getAbsolutePath() + ", " + e.toString(), true);
            riseError(mAppContext.getString(R.string.uploading_custom_preset_error_failed_to_save_preset,
                    TextUtils.getErrorMessageFromException(e)));
        }
    }

    /**
     * Returns false on the first missing item. Pads whose sample is empty are skipped, and a pad
     * with file name "kick" requires kick.wav in the preset directory.
     */
    private boolean checkCustomPresetConsistency() {
        if (!PresetsFileSystemHelper.checkInsuranceExists(new File(mPresetDirectory))) {
            return false;
        }

        if (!new File(mPresetDirectory, "presetCover.png").exists()) {
            return false;
        }

        for (int i = 0; i < mPresetConfig.getPadsInfoArray().length; i++) {
            PadInfo padInfo = mPresetConfig.getPadsInfoArray()[i];
            if (!padInfo.isSampleEmpty()) {
                String padFileFullName = padInfo.getFileName() + ".wav";
                File sampleFile = new File(mPresetDirectory, padFileFullName);
                if (!sampleFile.exists()) {
                    MiscUtils.log("Error while checking custom preset consistency: file " +
                            sampleFile.getAbsolutePath() + " does not exist!", true);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Builds the list of unique sample paths, deletes any leftover temp archive, and has the
     * server worker zip them asynchronously. The callback either raises an error or moves on to
     * sending the config.
     */
    private void archivePresetFiles() {
        GoogleAnalyticsUtil.trackCustomPresetStartedToArchive(mAppContext, mPresetName);
        ArrayList<String> presetFiles = new ArrayList<>();
        // Add all assigned files to list
        for (int i = 0; i < mPresetConfig.getPadsInfoArray().length; i++) {
            PadInfo padInfo = mPresetConfig.getPadsInfoArray()[i];
            if (!padInfo.isSampleEmpty()) {
                String padFileFullName = padInfo.getFileName() + ".wav";
                String fileFullPath = new File(mPresetDirectory, padFileFullName).getAbsolutePath();

                // One sample file may be used by several pads, so skip paths already in the list
                boolean fileExists = false;
                // Linear scan of the list collected so far; e.g. pads 2 and 5 both using "snare"
                // add snare.wav only once.
                for (String existingFilePath : presetFiles) {
                    if (existingFilePath.equals(fileFullPath)) {
                        fileExists = true;
                        break;
                    }
                }

                if (!fileExists) {
                    presetFiles.add(fileFullPath);
                }
            }
        }

        mTempZipFilePath = new File(mAppContext.getCacheDir(), TEMP_ARCHIVE_NAME).getAbsolutePath();
        // Removes an archive left by an earlier failed or unfinished run, so the new zip starts
        // from an empty file.
        new File(mTempZipFilePath).delete();

        mCustomPresetsServerWorker.zipPresetFiles(presetFiles, mTempZipFilePath,
                new Runnable() {
                    @Override
                    public void run() {
                        // Any failed archive is deleted, so a retry that goes through
                        // restoreDataFromSharedPrefs always rebuilds it.
                        if (mCustomPresetsServerWorker.hasError()) {
                            new File(mTempZipFilePath).delete();
                            riseError(mAppContext.getString(R.string.uploading_custom_preset_error_failed_to_save_preset,
                                    mCustomPresetsServerWorker.getLastExceptionText()));
                            GoogleAnalyticsUtil.trackCustomPresetFailedToArchive(mAppContext,
                                    "Error while creating zip file: " +
                                            mCustomPresetsServerWorker.getLastExceptionText());
                        } else {
                            // 104857600 bytes is 100 MiB; a larger archive is reported as too
                            // large and the config is never sent.
                            if (new File(mTempZipFilePath).length() > 104857600L) {
                                riseError(mAppContext.getString(R.string.uploading_custom_preset_error_failed_to_save_preset,
                                        mAppContext.getString(R.string.uploading_custom_preset_error_file_is_too_large)));
                                GoogleAnalyticsUtil.trackCustomPresetFailedToArchive(mAppContext,
                                        mAppContext.getString(R.string.uploading_custom_preset_error_file_is_too_large));
                            } else {
                                GoogleAnalyticsUtil.trackCustomPresetFinishedToArchive(mAppContext, mPresetName);
                                sendPresetConfigToServer();
                            }
                        }
                    }
                }
        );
    }

    private void sendPresetConfigToServer() {
        // The worker's error and result from zipping are cleared, so hasError and getResultObject
        // in the callback reflect only the config request.
        mCustomPresetsServerWorker.reset();
        mCustomPresetsServerWorker.sendPresetConfig(mPresetConfigInfo, mPresetConfig,
                new Runnable() {
                    @Override
                    public void run() {
                        checkPresetConfigResponse();
                    }
                }
        );
        GoogleAnalyticsUtil.trackCustomPresetStartedToSaveInfo(mAppContext, mPresetName);
    }

    /**
     * Sets UPLOADING before the request, so a failure in this step or in reading its response
     * records UPLOADING and tryAgain calls this method again with the same renamed zip and id.
     */
    private void uploadPresetFiles() {
        mCurrentState = SHARE_STATE_UPLOADING;
        if (null != mEventListener) {
            mEventListener.onStateChanged();
        }

        MiscUtils.log("[SHARE PRESET] starting to upload files", false);

        GoogleAnalyticsUtil.trackCustomPresetStartedToUpload(mAppContext, mPresetName);

        // Sends the renamed archive, the cover from the preset directory and the stored audio
        // preview value under the id returned by the config request.
        mCustomPresetsServerWorker.uploadPresetFiles(mCustomPresetId, mTempZipFilePath,
                new File(mPresetDirectory, "presetCover.png").getAbsolutePath(), mAudioPreview,
                new Runnable() {
                    @Override
                    public void run() {
                        if (!mCustomPresetsServerWorker.hasError()) {
                            new File(mPresetDirectory, mCustomPresetId + ".zip").delete();
                        }
                        checkPresetUploadResponse();
                    }
                }
        );
    }

    /**
     * Checks in order: transport error, missing customPresetId, missing url, then an error object.
     * Because the presence checks come first, a response that has an error object but no id is
     * reported as a missing id. Only when all pass are the id and link read and the zip renamed
     * before upload.
     */
    private void checkPresetConfigResponse() {
        // get server's response and check if there are no errors
        if (mCustomPresetsServerWorker.hasError()) {
            riseError(mAppContext.getString(R.string.uploading_custom_preset_error_failed_to_save_preset,
                    mCustomPresetsServerWorker.getLastExceptionText()));
            GoogleAnalyticsUtil.trackCustomPresetFailedToSaveInfo(mAppContext,
                    "Error sending request for preset config: " + mCustomPresetsServerWorker.getLastExceptionText());
            return;
        }

        JSONObject resultObject = mCustomPresetsServerWorker.getResultObject();
        // has only checks the key, so a key that is present but not a string is caught by the
        // JSONException handler further down.
        if (!resultObject.has(SERVER_RESPONSE_CUSTOM_PRESET_ID)) {
            riseError(mAppContext.getString(R.string.uploading_custom_preset_error_custom_preset_id));
            GoogleAnalyticsUtil.trackCustomPresetFailedToSaveInfo(mAppContext,
                    "Custom preset id is not in response for " + mPresetName);
            return;
        }

        if (!resultObject.has(SERVER_RESPONSE_URL)) {
            riseError(mAppContext.getString(R.string.uploading_custom_preset_error_deep_link));
            GoogleAnalyticsUtil.trackCustomPresetFailedToSaveInfo(mAppContext,
                    "Deep link is not in response for " + mPresetName);
            return;
        }

        if (resultObject.has(SERVER_RESPONSE_ERROR)) {
            int errorCode;
            String errorMessage;
            try {
                // The error object must have both an int code and a string message; otherwise the
                // parse failure itself becomes the error shown.
                JSONObject errorObject = resultObject.getJSONObject(SERVER_RESPONSE_ERROR);
                errorCode = errorObject.getInt(SERVER_RESPONSE_ERROR_CODE);
                errorMessage = errorObject.getString(SERVER_RESPONSE_ERROR_MESSAGE);
            } catch (JSONException e) {
                MiscUtils.log("Error while parsing server JSON response: " + e.toString(), true);
                GoogleAnalyticsUtil.trackCustomPresetFailedToSaveInfo(mAppContext,
                        "Error while parsing serverJSON response: " + e.toString());
                riseError(TextUtils.getErrorMessageFromException(e));
                return;
            }

            riseError(mAppContext.getString(R.string.uploading_custom_preset_error_failed_to_save_preset_files_on_server,
                    "" + errorCode, errorMessage));

            GoogleAnalyticsUtil.trackCustomPresetFailedToSaveInfo(mAppContext,
                    "Server returned error: " + errorCode + ", "  + errorMessage);
            return;
        }

        // read customPresetId and deepLink as strings
        try {
            mCustomPresetId = resultObject.getString(SERVER_RESPONSE_CUSTOM_PRESET_ID);
            mCustomPresetDeepLink = resultObject.getString(SERVER_RESPONSE_URL);
        } catch (JSONException e) {
            MiscUtils.log("Error parsing server response json: " + e.toString(), true);
            riseError(mAppContext.getString(R.string.uploading_custom_preset_error_failed_to_save_preset,
                    TextUtils.getErrorMessageFromException(e)));
            GoogleAnalyticsUtil.trackCustomPresetFailedToSaveInfo(mAppContext,
                    "CustomPresetId and DeepLink are present in response but not of type string: " + e.getMessage());
            return;
        }

        GoogleAnalyticsUtil.trackCustomPresetFinishedToSaveInfo(mAppContext, mPresetName);

        // ok, we have all necessary data: customPresetId, deepLink, and now we can rename
        // temp zip file as <customPresetId>.zip
        File sourceFile = new File(mTempZipFilePath);
        // Named after the server id in the cache directory, e.g. id "abc" gives abc.zip next to
        // tempPresetArchive.zip.
        File destFile = new File(mAppContext.getCacheDir(), mCustomPresetId + ".zip");

        // A stale file with the target name is removed first, so renameTo does not fail on an
        // existing destination; if that file cannot be deleted the share stops with an IO error.
        if (destFile.exists() && !destFile.delete()) {
            MiscUtils.log("Error deleting old zip file " + destFile.getAbsolutePath(), true);
            riseError(mAppContext.getString(R.string.io_error_with_file, destFile.getAbsolutePath()));
            return;
        }

        if (!sourceFile.renameTo(destFile)) {
            MiscUtils.log("Error renaming file " + sourceFile.getAbsolutePath() +
                    " to " + destFile.getAbsolutePath(), true);
            riseError(mAppContext.getString(R.string.io_error_with_file, destFile.getAbsolutePath()));
            return;
        }

        // Later steps and reset then refer to the renamed file instead of the temp name.
        mTempZipFilePath = destFile.getAbsolutePath();
        uploadPresetFiles();
    }

    /**
     * Writes the server's id and deep link into presetConfig.json, so a later run of
     * startUploadProcess reads them back and can treat the preset as already shared. Returns the
     * result of saveToJSON, which the transfer status callback uses to decide between error and
     * success.
     */
    private boolean savePresetData() {
        File filePresetConfigJson = new File(mPresetDirectory, "presetConfig.json");

        // add custom preset id and deep link to preset config
        mPresetConfigInfo.deepLink = mCustomPresetDeepLink;
        mPresetConfigInfo.customPresetId = mCustomPresetId;

        return mPresetConfig.saveToJSON(filePresetConfigJson,
                mPresetConfigInfo.getName(),
                mPresetConfigInfo,
                mPresetConfigInfo.getCreatedBy());
    }

    private void checkPresetUploadResponse() {
        if (mCustomPresetsServerWorker.hasError()) {
            riseError(mAppContext.getString(R.string.uploading_custom_preset_error_failed_to_save_preset,
                    mCustomPresetsServerWorker.getLastExceptionText()));
            GoogleAnalyticsUtil.trackCustomPresetFailedToUpload(mAppContext,
                    mCustomPresetsServerWorker.getLastExceptionText());
            return;
        }

        JSONObject resultObject = mCustomPresetsServerWorker.getResultObject();
        try {
            // The data object is required; if it is missing, getJSONObject throws and the handler
            // below reports a parse error.
            JSONObject dataObject = resultObject.getJSONObject(SERVER_RESPONSE_DATA);

            // An error key or a data code other than 200 counts as failure. If the code is not 200
            // but there is no error key, reading the error object throws and the parse-error path
            // runs instead.
            if (resultObject.has(SERVER_RESPONSE_ERROR) || dataObject.getInt("code") != 200) {
                JSONObject errorObject = resultObject.getJSONObject(SERVER_RESPONSE_ERROR);
                int errorCode = errorObject.getInt(SERVER_RESPONSE_ERROR_CODE);
                String errorMessage = errorObject.getString(SERVER_RESPONSE_ERROR_MESSAGE);

                riseError(mAppContext.getString(R.string.uploading_custom_preset_error_failed_to_save_preset_files_on_server,
                        "" + errorCode, errorMessage));
                GoogleAnalyticsUtil.trackCustomPresetFailedToUpload(mAppContext,
                        "Server returned error: " + errorCode + ", " + errorMessage);
                return;
            }
        } catch (JSONException e) {
            MiscUtils.log("Error while parsing server JSON response: " + e.toString(), true);
            riseError(TextUtils.getErrorMessageFromException(e));
            GoogleAnalyticsUtil.trackCustomPresetFailedToUpload(mAppContext,
                    "Error while parsing server JSON response: " + e.getMessage());
            return;
        }

        // set transfer status
        mCustomPresetsServerWorker.sendSetTransferStatus(mCustomPresetId, "10",
                new Runnable() {
                    @Override
                    public void run() {
                        if (!savePresetData()) {
                            riseError(mAppContext.getString(R.string.uploading_custom_preset_error_failed_to_save_preset,
                                    mAppContext.getString(R.string.save_project_io_error)));
                            GoogleAnalyticsUtil.trackCustomPresetFailedToUpload(mAppContext,
                                    mAppContext.getString(R.string.save_project_io_error));
                        } else {
                            GoogleAnalyticsUtil.trackCustomPresetFinishedToUpload(mAppContext, mPresetName);
                            processCompletedSuccessfully();
                        }

                        // We don't care if we successfully set transfer status
                    }
                }
        );
    }

    /**
     * Clears the ready flag so a later restoreDataFromSharedPrefs does not upload the same post
     * again, and flags the feed pool so new posts are fetched.
     */
    private void processCompletedSuccessfully() {
        mCurrentState = SHARE_STATE_SUCCESS;
        clearTaskPreferencesData();
        ((MainApplication)mAppContext).getFeedWorkersPool().setHasNewPostsToUpdate();
        ((MainApplication)mAppContext).getFeedWorkersPool().setHasNewPostsToUpdate();
        if (null != mEventListener) {
            mEventListener.onStateChanged();
            MiscUtils.log("[ShareCustomPresetWorker] Upload success, listener called", false);
        } else {
            MiscUtils.log("[ShareCustomPresetWorker] Upload success, but no listener attached", false);
        }
    }

    /**
     * Saves the failing stage for tryAgain, switches to ERROR, notifies the listener, shows the
     * message as a long toast and resets the server worker so its error state does not carry into
     * the next request.
     */
    private void riseError(String errorMessage) {
        MiscUtils.log("Raised error while uploading preset: " + errorMessage, true);

        mLastState = mCurrentState;
        mCurrentState = SHARE_STATE_ERROR;
        if (null != mEventListener) {
            mEventListener.onStateChanged();
        }
        ToastFactory.makeText(mAppContext, errorMessage, Toast.LENGTH_LONG).show();
        mCustomPresetsServerWorker.reset();
    }

    /**
     * Resumes from the stage kept by riseError. Any other stored stage, e.g. NOT_STARTED after
     * reset or ERROR, is treated as inconsistent and raises a new error.
     */
    public void tryAgain() {
        switch (mLastState) {
            case SHARE_STATE_UPLOADING:
                uploadPresetFiles();
                break;
            case SHARE_STATE_PREPARING:
                restoreDataFromSharedPrefs();
                break;
            default:
                MiscUtils.log("Developer error: inconsistent state", true);
                riseError("Developer error: inconsistent application state.");
                break;
        }
    }

    public int getState() {
        return mCurrentState;
    }

    public String getPresetDirectory() {
        return mPresetDirectory;
    }

    /**
     * Only the ready flag is cleared; the other stored post fields stay in preferences.
     */
    private void clearTaskPreferencesData() {
        SharedPreferences.Editor sharedPrefsEditor = mAppContext
                .getSharedPreferences("drum_pads_24_shared_preferences_create_feed_post", Context.MODE_PRIVATE).edit();
        sharedPrefsEditor.putBoolean("POST_CUSTOM_PRESET_READY_TO_UPLOAD", false);
        sharedPrefsEditor.apply();
    }

    /**
     * Drops the listener, clears the ready flag, recycles and releases the server worker and
     * deletes the current archive. startShareProcess must run again before another share, since
     * the server worker is gone.
     */
    public void reset() {
        mEventListener = null;
        mCurrentState = SHARE_STATE_NOT_STARTED;
        mLastState = SHARE_STATE_NOT_STARTED;
        mPresetName = null;
        mInterstitialWasShownDuringSession = false;

        clearTaskPreferencesData();

        if (mCustomPresetsServerWorker != null) {
            mCustomPresetsServerWorker.recycle();
            mCustomPresetsServerWorker = null;
        }

        if (null != mTempZipFilePath) {
            File zipFile = new File(mTempZipFilePath);
            if (zipFile.exists()) {
                zipFile.delete();
            }
        }
    }

    public String getPresetDeepLink() {
        return mCustomPresetDeepLink;
    }

    public String getPresetName() {
        return mPresetName;
    }

    /**
     * Delegates to the server worker, so it needs startShareProcess to have run and reset not to
     * have run since.
     */
    public int getCurrentProgress() {
        return mCustomPresetsServerWorker.getCurrentProgress();
    }

    public boolean isSharingForPublic() {
        return mIsPublic;
    }

    /**
     * True only when no share is running and the last one did not end in an error.
     */
    public boolean isIdle() {
        return (mCurrentState == SHARE_STATE_SUCCESS) || (mCurrentState == SHARE_STATE_NOT_STARTED);
    }

    /**
     * Flag is cleared by startShareProcess and reset, so it covers one share session.
     */
    public boolean wasInterstitialShown() {
        return mInterstitialWasShownDuringSession;
    }

    public void setInterstitialWasShown() {
        mInterstitialWasShownDuringSession = true;
    }

    // Callback to notify that state was changed
    public interface ShareCustomPresetEventListener {
        /**
         * Called after every state change, including the direct success path for an already-shared
         * preset; implementers read the new value through getState.
         */
        public void onStateChanged();
    }
}
