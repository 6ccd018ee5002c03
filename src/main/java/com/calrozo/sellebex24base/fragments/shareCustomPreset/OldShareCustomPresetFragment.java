/*
 * Uploads a locally saved custom preset to a server and then offers its share link. The
 * constructor reads the post settings from shared preferences and calls startUploadProcess, which
 * parses presetConfig.json and checks that the needed files exist. If the preset was shared before
 * and a repeat is not allowed, it goes straight to showShareScreen. Otherwise each step starts the
 * next from the callback that CustomPresetsServerWorker runs: zip the samples, send the config,
 * rename the zip to the returned id, upload the files, report the transfer status, save the id and
 * link back into the JSON, then show the share screen. riseError and tryAgain use mCurrentState
 * and mLastState to restart a failed step, and a Handler loop polls the worker's progress every 50
 * ms.
 */
package com.calrozo.sellebex24base.fragments.shareCustomPreset;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.calrozo.PresetsFileSystemHelper;
import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.fragments.AbstractMenuFragment;
import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24base.util.AdmobUtils;
import com.calrozo.sellebex24configs.CustomPresetsServerWorker;
import com.calrozo.sellebex24constants.Settings;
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
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen view that walks one preset through archive, config upload, file upload and link sharing.
 * It is built on the main thread, where its Handler is created, and it holds all flow state in
 * fields shared by the chained worker callbacks.
 */
public class OldShareCustomPresetFragment extends AbstractMenuFragment {
    // ---------------------------------------------------------------------
    // Constants
    // ---------------------------------------------------------------------

    private static final String TEMP_ARCHIVE_NAME = "tempPresetArchive.zip";
    /**
     * Keys read from the worker's JSON result: the assigned preset id, an optional error object
     * with its code and message, and the share URL.
     */
    private static final String SERVER_RESPONSE_CUSTOM_PRESET_ID = "customPresetId";
    private static final String SERVER_RESPONSE_ERROR = "error";
    private static final String SERVER_RESPONSE_ERROR_CODE = "code";
    private static final String SERVER_RESPONSE_ERROR_MESSAGE = "message";
    private static final String SERVER_RESPONSE_URL = "url";
    /**
     * Progress states. tryAgain branches on the state that was active when riseError ran, and the
     * progress poller only updates the bar in PREPARING or UPLOADING.
     */
    private static final int SHARE_STATE_NOT_STARTED = 0;
    private static final int SHARE_STATE_PREPARING = 1;
    private static final int SHARE_STATE_UPLOADING = 2;

    private static final int SHARE_STATE_ERROR = -1;

    public static final String PARAM_ALLOW_SHARE_AGAIN = "PARAM_SHARE_TO_PUBLIC_FEED";

    // ---------------------------------------------------------------------
    // UI controls
    // ---------------------------------------------------------------------

    private Toolbar mToolbar;
    private ProgressBar mPercentProgressBarForeground;
    private ProgressBar mPercentProgressBarBackground;
    private ProgressBar mInfiniteProgressBar;
    private View mPercentProgressBarContainer;
    private TextView mProgressBarPercent;
    private TextView mTitleText;
    private TextView mDescriptionText;
    private Button mCancelButton;
    private Button mTryAgainButton;
    private Button mShareButton;
    private ImageView mShareEmoji;

    // ---------------------------------------------------------------------
    // Other fields
    // ---------------------------------------------------------------------

    private int mCurrentState = SHARE_STATE_NOT_STARTED;
    /**
     * State saved by riseError just before it switches to ERROR, so tryAgain knows which step to
     * rerun.
     */
    private int mLastState = SHARE_STATE_NOT_STARTED;
    private CustomPresetsServerWorker mCustomPresetsServerWorker;
    private Handler mHandler = new Handler();
    private String mPresetDirectory;
    private PresetConfigInfo mPresetConfigInfo;
    private PresetConfig mPresetConfig;
    /**
     * Null until archivePresetFiles runs. It then points at the temporary zip, and after a
     * successful config response it points at the renamed <id>.zip. recycle deletes whatever file
     * it names.
     */
    private String mTempZipFilePath = null;
    private String mPresetName;
    private String mPresetDescription;
    /**
     * Share URL, either read from a previously saved config or taken from the server response. The
     * share screen shows it, copies it and sends it.
     */
    private String mCustomPresetDeepLink;
    private boolean mCanShowNativeAd = true;
    /**
     * When true, the preset is uploaded again even if its config shows it was already shared.
     */
    private boolean mAllowShareAgain;
    /**
     * Server-side id, first read from the saved config and then replaced by the server response.
     * The upload, the transfer-status call and the archive file name all use it.
     */
    private String mCustomPresetId;
    /**
     * Path of the audio preview file from preferences. An empty value means no audio preview is
     * referenced in the config.
     */
    private String mAudioPreview;
    private String mVideoPreview;
    private boolean mIsPublic;

    private InterstitialAd mInterstitialAd;
    /**
     * Limits the interstitial to one showing for the lifetime of this view, whichever step
     * triggers it.
     */
    private boolean mInterstitialWasShownDuringSession = false;

    // ---------------------------------------------------------------------
    // Constructor
    // ---------------------------------------------------------------------

    public OldShareCustomPresetFragment(Context context, boolean allowShareAgain) {
        // Stores the re-share flag before restoreDataFromSharedPrefs runs at the end of the
        // constructor, because startUploadProcess reads it.
        super(context);
        mAllowShareAgain = allowShareAgain;

        // Inflates the layout into this view itself, so the findViewById calls that follow search
        // the same tree.
        View rootView = inflate(context, R.layout.fragment_share_custom_preset, this);

        mToolbar = (Toolbar) findViewById(R.id.share_custom_preset_toolbar);
        mToolbar.setNavigationOnClickListener(getDefaultOnClickBackListener());

        mInfiniteProgressBar = (ProgressBar) rootView.findViewById(
                R.id.share_custom_preset_infinite_progress_bar);
        mPercentProgressBarContainer = rootView.findViewById(R.id.share_custom_preset_percent_progress_bar);
        mPercentProgressBarForeground = (ProgressBar) rootView.findViewById(
                R.id.share_custom_preset_percent_progress_bar_foreground);
        mPercentProgressBarBackground = (ProgressBar) rootView.findViewById(
                R.id.share_custom_preset_percent_progress_bar_background);
        // The worker is created before the upload flow starts below. Every later step and the
        // progress poller call into it.
        mCustomPresetsServerWorker = new CustomPresetsServerWorker(getMainActivity().getCurrentlyLoggedInUserId());

        mProgressBarPercent = (TextView) rootView.findViewById(R.id.share_custom_preset_progress_bar_percent);
        mTitleText = (TextView) rootView.findViewById(R.id.share_custom_preset_title);
        mDescriptionText = (TextView) rootView.findViewById(R.id.share_custom_preset_description);

        mCancelButton = (Button) findViewById(R.id.share_custom_preset_button_cancel);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDefaultOnClickBackListener().onClick(view);
            }
        });

        mTryAgainButton = (Button) findViewById(R.id.share_custom_preset_button_try_again);
        mTryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tryAgain();
            }
        });
        // Retry stays hidden until riseError shows it in place of Cancel.
        mTryAgainButton.setVisibility(GONE);

        mShareButton = (Button) findViewById(R.id.share_custom_preset_button_share);
        mShareEmoji = (ImageView) findViewById(R.id.share_custom_preset_emoji);

        // Starts the progress poller. It reposts itself indefinitely, and only recycle stops it.
        mHandler.post(mUpdateProgressRunnable);

        mInterstitialAd = new InterstitialAd(getContext());
        mInterstitialAd.setAdUnitId(Settings.LDP_SHARE_CUSTOM_PRESET_ADMOB_INTERSTITIAL_AD_UNIT_ID);
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        AdmobUtils.configureTestDevices(adRequestBuilder);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                MiscUtils.log("Interstitial ad failed to load on share screen: " + i, true);
            }

            // An ad that finishes loading mid-upload is shown then. Ads that load in other states
            // wait for the next showInterstitial call.
            @Override
            public void onAdLoaded() {
                if (mCurrentState == SHARE_STATE_UPLOADING) {
                    showInterstitial();
                }
            }
        });

        // The request is sent only when ads are enabled, so isLoaded stays false otherwise and
        // showInterstitial does nothing.
        if (!Settings.NO_ADS) {
            mInterstitialAd.loadAd(adRequestBuilder.build());
        }

        // Starts the whole flow from the constructor, which is why every view and the worker must
        // be set up above this call.
        restoreDataFromSharedPrefs();
    }

    /**
     * Shows the interstitial only if it has not been shown yet, mCanShowNativeAd is false and the
     * ad has loaded. The flag is set before show so a second trigger cannot repeat it.
     */
    private void showInterstitial() {
        if (!mInterstitialWasShownDuringSession && !mCanShowNativeAd && mInterstitialAd.isLoaded()) {
            mInterstitialWasShownDuringSession = true;

            if (!Settings.NO_ADS) {
                mInterstitialAd.show();
            }
        }
    }

    /**
     * Restarts the flow from scratch. It is used at construction and by tryAgain after a failure
     * while preparing. The state is set to PREPARING first, so any error raised below is retried
     * by this same method. Missing preference keys fall back to empty strings, and visibility
     * defaults to public.
     */
    public void restoreDataFromSharedPrefs() {
        mCurrentState = SHARE_STATE_PREPARING;
        SharedPreferences prefs = getMainActivity().getSharedPreferences(
                "drum_pads_24_shared_preferences_create_feed_post", Context.MODE_PRIVATE);
        mPresetDirectory = prefs.getString("POST_CUSTOM_PRESET_DIRECTORY", "");
        mPresetDescription = prefs.getString("POST_DESCRIPTION_FIELD", "");
        mVideoPreview = prefs.getString("POST_VIDEO_PREVIEW_VIDEO_ID", "");
        mAudioPreview = prefs.getString("POST_AUDIO_PREVIEW_FIELD", "");
        mIsPublic = prefs.getBoolean("POST_IS_PUBLIC_FILED", true);

        mToolbar.setTitle(getResources().getString(R.string.menu_title_preset_share,
                new File(mPresetDirectory).getName()));

        // The preset must contain presetConfig.json. Without it the user gets a toast and the
        // screen closes through the same back action as the toolbar.
        File presetConfigFile = new File(mPresetDirectory, "presetConfig.json");
        if (presetConfigFile.exists()) {
            startUploadProcess(presetConfigFile);
        }
        else {
            MiscUtils.log("Tried to upload file: " + presetConfigFile.getAbsolutePath() +
                    " that doesn't exist!", true);
            ToastFactory.makeText(getContext(),
                    presetConfigFile.getAbsolutePath() + " doesn't exist!", Toast.LENGTH_LONG).show();
            getDefaultOnClickBackListener().onClick(this);
        }
    }

    /**
     * Switches the UI to the error layout: a static background bar, an "oops" label and the error
     * description. It records the failed state for tryAgain, resets the worker, and swaps Cancel
     * for Try again so the user can rerun the step.
     */
    private void riseError(String errorMessage) {
        MiscUtils.log("Raised error while uploading preset: " + errorMessage, true);

        mPercentProgressBarForeground.setVisibility(GONE);
        mPercentProgressBarBackground.setVisibility(VISIBLE);
        mInfiniteProgressBar.setVisibility(GONE);
        mProgressBarPercent.setVisibility(VISIBLE);
        mProgressBarPercent.setText(getResources().getString(R.string.share_custom_preset_oops));

        mDescriptionText.setText(getResources().getString(R.string.share_custom_preset_description_error));
        mTitleText.setText("");

        mLastState = mCurrentState;
        mCurrentState = SHARE_STATE_ERROR;
        ToastFactory.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();

        mCustomPresetsServerWorker.reset();

        mTryAgainButton.setVisibility(VISIBLE);
        mCancelButton.setVisibility(GONE);
    }

    /**
     * Reruns the failed step based on mLastState. PREPARING reruns everything from the
     * preferences, so a failure in zipping, sending the config or renaming rebuilds the archive.
     * UPLOADING reuses the existing zip and only repeats the file upload. Any other saved state is
     * reported as an inconsistency through a new riseError.
     */
    private void tryAgain() {
        mTryAgainButton.setVisibility(GONE);
        mCancelButton.setVisibility(VISIBLE);

        switch (mLastState) {
            default:
                MiscUtils.log("Developer error: inconsistent state", true);
                riseError("Developer error: inconsistent application state.");
                break;
            case SHARE_STATE_PREPARING:
                restoreDataFromSharedPrefs();
                break;
            case SHARE_STATE_UPLOADING:
                uploadPresetFiles();
                break;
        }
    }

    /**
     * Parses and validates the preset, then chooses between re-sharing an existing link and a full
     * upload. The UI shows an indeterminate spinner until archiving starts the percent bar.
     */
    private void startUploadProcess(final File presetConfigFile) {
        mPercentProgressBarForeground.setVisibility(GONE);
        mPercentProgressBarBackground.setVisibility(GONE);
        mInfiniteProgressBar.setVisibility(VISIBLE);
        mProgressBarPercent.setVisibility(GONE);
        mShareButton.setVisibility(GONE);
        mShareEmoji.setVisibility(GONE);

        // Rejects a config file longer than 512000 bytes before reading it into memory.
        if (presetConfigFile.length() > 512000L) {
            riseError(getResources().getString(R.string.uploading_custom_preset_error_failed_to_save_preset,
                    getResources().getString(R.string.uploading_custom_preset_error_file_is_too_large)));
            return;
        }

        // Parsing, the author fill-in and the preview fields all work on this copy in memory. The
        // file on disk is rewritten only after a successful upload, in savePresetData.
        String presetConfigText = FileSystemUtils.readFileAsString(presetConfigFile.getAbsolutePath());

        try {
            JSONObject jsonPreSaveObject = new JSONObject(presetConfigText);
            final PresetConfigInfo loadedPresetConfigInfo = new PresetConfigInfo();
            loadedPresetConfigInfo.parseFromJSONObject(jsonPreSaveObject, true);
            // mPresetConfig is built from the parsed info because the consistency check and the
            // archiver read pad data from it.
            mPresetConfig = new PresetConfig(loadedPresetConfigInfo);
            mPresetConfigInfo = loadedPresetConfigInfo;

            // A preset with no author gets the local user's name so the uploaded config carries
            // one.
            if (loadedPresetConfigInfo.getCreatedBy().equals("")) {
                getMainActivity().getSharedPreferences("drum_pads_24_shared_preferences", Context.MODE_PRIVATE);
                String authorName = LocalUserData.getName();
                mPresetConfigInfo.setCreatedBy(authorName);
            }

            mPresetConfigInfo.formatAndSetDescription(mPresetDescription);

            // The config refers to a fixed file name for the audio preview. The real file path is
            // passed separately when the files are uploaded.
            if (mAudioPreview != null && !mAudioPreview.isEmpty()) {
                mPresetConfigInfo.setAudioPreview("audiopreview.wav");
            }

            mPresetConfigInfo.setVideoPreview(mVideoPreview);
            mPresetConfigInfo.setIsPublic(mIsPublic);

            mPresetName = loadedPresetConfigInfo.getName();

            if (!checkCustomPresetConsistency()) {
                riseError(getResources().getString(R.string.uploading_custom_preset_error_failed_to_save_preset,
                        getResources().getString(R.string.share_custom_preset_error_files_missing)));
                return;
            }

            mTitleText.setText(getResources().getString(R.string.share_custom_preset_preparing_title).toUpperCase());
            mDescriptionText.setText(getResources().getString(R.string.share_custom_preset_preparing_description));

            // Keeps the id and link already saved in the config. If the preset is not uploaded
            // again, showShareScreen uses them as they are.
            mCustomPresetDeepLink = mPresetConfigInfo.deepLink;
            mCustomPresetId = mPresetConfigInfo.customPresetId;

            if (ShareAndFeedUtils.checkIfPresetAlreadyShared(mPresetConfigInfo) &&
                    !mAllowShareAgain) {

                // this preset was already shared to user's feed: don't upload files once more
                showShareScreen();
            } else {

                // archive files and upload
                archivePresetFiles();
            }

        } catch (JSONException e) {
            MiscUtils.log("Error parsing preset config for upload! " + presetConfigFile.getAbsolutePath() + ", " + e.toString(),
                    true);
            riseError(getResources().getString(R.string.uploading_custom_preset_error_failed_to_save_preset,
                    TextUtils.getErrorMessageFromException(e)));
        }
    }

    /**
     * Returns false at the first missing requirement: the insurance check from
     * PresetsFileSystemHelper, the cover image, or a .wav for any pad whose sample is not empty.
     * Only a missing sample is logged.
     */
    private boolean checkCustomPresetConsistency() {
        File projectDirectory = new File(mPresetDirectory);

        if (!PresetsFileSystemHelper.checkInsuranceExists(projectDirectory)) {
            return false;
        }

        if (!new File(mPresetDirectory, "presetCover.png").exists()) {
            return false;
        }

        for (int i = 0; i < mPresetConfig.getPadsInfoArray().length; i++) {
            PadInfo padInfo = mPresetConfig.getPadsInfoArray()[i];

            if (!padInfo.isSampleEmpty()) {
                String fileName = padInfo.getFileName() + ".wav";

                File file = new File(mPresetDirectory, fileName);
                if (!file.exists()) {
                    MiscUtils.log("Error while checking custom preset consistency: file " +
                            file.getAbsolutePath() + " does not exist!", true);
                    return false;
                }
            }
        }

        return true;
    }


    /**
     * Builds a list of unique sample paths and zips it in the background. The callback checks the
     * result and moves on to sending the config. Analytics records the start, so every return path
     * below records either a failure or a finish.
     */
    private void archivePresetFiles() {
        GoogleAnalyticsUtil.trackCustomPresetStartedToArchive(getContext(), mPresetName);

        showInterstitial();

        mPercentProgressBarForeground.setVisibility(VISIBLE);
        mPercentProgressBarBackground.setVisibility(VISIBLE);
        mInfiniteProgressBar.setVisibility(GONE);
        mPercentProgressBarForeground.setProgress(0);
        mProgressBarPercent.setVisibility(VISIBLE);
        mProgressBarPercent.setText("0%");

        final ArrayList<String> presetFiles = new ArrayList<>();
        PadInfo[] padsArray = mPresetConfig.getPadsInfoArray();

        // Example: pads 1 and 4 both use "kick" and pad 2 uses "snare". The list becomes
        // [dir/kick.wav, dir/snare.wav], and pad 4 adds nothing.
        for (int i = 0; i < padsArray.length; i++) {
            PadInfo padInfo = padsArray[i];
            if (!padInfo.isSampleEmpty()) {
                String fileName = padInfo.getFileName() + ".wav";

                String pathToPresetFile = (new File(mPresetDirectory, fileName)).getAbsolutePath();

                // several pads may share one sample file: add each path only once
                boolean alreadyAdded = false;
                for (String path : presetFiles) {
                    if (path.equals(pathToPresetFile)) {
                        alreadyAdded = true;
                        break;
                    }
                }
                if (!alreadyAdded) {
                    presetFiles.add(pathToPresetFile);
                }
            }
        }

        // The archive is written inside the preset directory under a fixed temporary name, and
        // recycle cleans it up.
        mTempZipFilePath = new File(mPresetDirectory, TEMP_ARCHIVE_NAME).getAbsolutePath();
        mCustomPresetsServerWorker.zipPresetFiles(presetFiles, mTempZipFilePath, new Runnable() {
            @Override
            public void run() {
                // On a zip failure the partial archive is deleted before the error is shown, so a
                // retry starts with no leftover file.
                if (mCustomPresetsServerWorker.hasError()) {
                    (new File(mTempZipFilePath)).delete();
                    riseError(getResources().getString(R.string.uploading_custom_preset_error_failed_to_save_preset,
                            mCustomPresetsServerWorker.getLastExceptionText()));
                    GoogleAnalyticsUtil.trackCustomPresetFailedToArchive(getContext(),
                            "Error while creating zip file: " + mCustomPresetsServerWorker.getLastExceptionText());
                    return;
                }

                File zipFile = new File(mTempZipFilePath);
                // Archives larger than 104857600 bytes are refused before any network request. The
                // file stays in place until recycle or the next attempt overwrites it.
                if (zipFile.length() > 104857600L) {
                    riseError(getResources().getString(R.string.uploading_custom_preset_error_failed_to_save_preset,
                            getResources().getString(R.string.uploading_custom_preset_error_file_is_too_large)));
                    GoogleAnalyticsUtil.trackCustomPresetFailedToArchive(getContext(),
                            getResources().getString(R.string.uploading_custom_preset_error_file_is_too_large));
                    return;
                }

                GoogleAnalyticsUtil.trackCustomPresetFinishedToArchive(getContext(), mPresetName);
                sendPresetConfigToServer();
            }
        });
    }

    /**
     * Resets the percent display for the network phase and sends the parsed config with its pad
     * data. The server's answer is handled in checkPresetConfigResponse. The state stays
     * PREPARING, so a failure here rebuilds the archive on retry.
     */
    private void sendPresetConfigToServer() {
        mPercentProgressBarForeground.setProgress(0);
        mProgressBarPercent.setVisibility(VISIBLE);
        mProgressBarPercent.setText("0%");

        mTitleText.setText(getResources().getString(R.string.share_custom_preset_uploading_title).toUpperCase());
        mDescriptionText.setText(getResources().getString(R.string.share_custom_preset_uploading_description));

        // Cleared the same way riseError does, so the outcome read in the callback comes from this
        // request.
        mCustomPresetsServerWorker.reset();
        mCustomPresetsServerWorker.sendPresetConfig(mPresetConfigInfo, mPresetConfig, new Runnable() {
            @Override
            public void run() {
                checkPresetConfigResponse();
            }
        });

        GoogleAnalyticsUtil.trackCustomPresetStartedToSaveInfo(getContext(), mPresetName);
    }


    /**
     * Marks the UPLOADING state, which makes tryAgain repeat only this step and lets a
     * late-loading interstitial appear. It then sends the zip, the cover image and the audio
     * preview path under the server-assigned id.
     */
    private void uploadPresetFiles() {
        showInterstitial();

        mCurrentState = SHARE_STATE_UPLOADING;

        MiscUtils.log("[SHARE PRESET] starting to upload files", false);
        GoogleAnalyticsUtil.trackCustomPresetStartedToUpload(getContext(), mPresetName);

        mCustomPresetsServerWorker.uploadPresetFiles(mCustomPresetId,
                mTempZipFilePath,
                (new File(mPresetDirectory, "presetCover.png")).getAbsolutePath(),
                mAudioPreview,
                new Runnable() {
                    @Override
                    public void run() {
                        checkPresetUploadResponse();
                    }
                });
    }

    /**
     * Event 20 releases resources the same way onDestroy does. All other events go to the base
     * class.
     */
    @Override
    public Object onEventTriggered(int eventId, Object... args) {
        switch (eventId) {
            case 20:
                recycle();
                return null;
        }

        return super.onEventTriggered(eventId, args);
    }

    @Override
    public void onDestroy() {
        recycle();
    }

    /**
     * Releases the worker, deletes the temporary or renamed archive if it still exists, and
     * removes every pending Handler callback. That last step is the only thing that ends the
     * progress poller.
     */
    public void recycle() {
        mCustomPresetsServerWorker.recycle();
        if (mTempZipFilePath != null) {
            File tempZipFile = new File(mTempZipFilePath);
            if (tempZipFile.exists()) {
                tempZipFile.delete();
            }
        }

        mHandler.removeCallbacksAndMessages(null);
    }


    @Override
    public void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }


    /**
     * Validates the config response in order: transport error, missing id, missing URL, then a
     * server error object. An error object is only looked at when both the id and the URL are
     * present. On success it renames the archive and starts the file upload.
     */
    private void checkPresetConfigResponse() {
        if (mCustomPresetsServerWorker.hasError()) {
            riseError(getResources().getString(R.string.uploading_custom_preset_error_failed_to_save_preset,
                    mCustomPresetsServerWorker.getLastExceptionText()));
            GoogleAnalyticsUtil.trackCustomPresetFailedToSaveInfo(getContext(),
                    "Error sending request for preset config: " + mCustomPresetsServerWorker.getLastExceptionText());
            return;
        }

        JSONObject responseObject = mCustomPresetsServerWorker.getResultObject();

        // if everything is correct, server returns us a custom preset id and a deep link
        if (!responseObject.has(SERVER_RESPONSE_CUSTOM_PRESET_ID)) {
            riseError(getResources().getString(R.string.uploading_custom_preset_error_custom_preset_id));
            GoogleAnalyticsUtil.trackCustomPresetFailedToSaveInfo(getContext(),
                    "Custom preset id is not in response for " + mPresetName);
            return;
        }

        if (!responseObject.has(SERVER_RESPONSE_URL)) {
            riseError(getResources().getString(R.string.uploading_custom_preset_error_deep_link));
            GoogleAnalyticsUtil.trackCustomPresetFailedToSaveInfo(getContext(),
                    "Deep link is not in response for " + mPresetName);
            return;
        }

        // The error code is converted to a string for the format resource. A malformed error
        // object is reported with the parse exception's message instead.
        if (responseObject.has(SERVER_RESPONSE_ERROR)) {
            int errorCode;
            String errorMessage;

            try {
                JSONObject errorObject = responseObject.getJSONObject(SERVER_RESPONSE_ERROR);
                errorCode = errorObject.getInt(SERVER_RESPONSE_ERROR_CODE);
                errorMessage = errorObject.getString(SERVER_RESPONSE_ERROR_MESSAGE);
            } catch (JSONException e) {
                MiscUtils.log("Error while parsing server JSON response: " + e.toString(), true);

                GoogleAnalyticsUtil.trackCustomPresetFailedToSaveInfo(getContext(),
                        "Error while parsing serverJSON response: " + e.toString());

                riseError(TextUtils.getErrorMessageFromException(e));
                return;
            }

            riseError(getResources().getString(R.string.uploading_custom_preset_error_failed_to_save_preset_files_on_server,
                    "" + errorCode, errorMessage));

            GoogleAnalyticsUtil.trackCustomPresetFailedToSaveInfo(getContext(),
                    "Server returned error: " + errorCode + ", " + errorMessage);

            return;
        }

        // Both keys exist by this point, but they may not be strings, so reading them can still
        // throw.
        try {
            mCustomPresetId = responseObject.getString(SERVER_RESPONSE_CUSTOM_PRESET_ID);
            mCustomPresetDeepLink = responseObject.getString(SERVER_RESPONSE_URL);
        } catch (JSONException e) {
            MiscUtils.log("Error parsing server response json: " + e.toString(), true);

            riseError(getResources().getString(R.string.uploading_custom_preset_error_failed_to_save_preset,
                    TextUtils.getErrorMessageFromException(e)));

            GoogleAnalyticsUtil.trackCustomPresetFailedToSaveInfo(getContext(),
                    "CustomPresetId and DeepLink are present in response but not of type string: " + e.getMessage());

            return;
        }

        GoogleAnalyticsUtil.trackCustomPresetFinishedToSaveInfo(getContext(), mPresetName);

        // Renames the temporary zip to <id>.zip. An existing file with that name is deleted first
        // so the rename has a free target. Failing either step stops the flow with an I/O error.
        File customPresetArchiveFile = new File(mTempZipFilePath);
        File newPresetArchiveFile = new File(mPresetDirectory, mCustomPresetId + ".zip");
        if (newPresetArchiveFile.exists()) {
            if (!newPresetArchiveFile.delete()) {
                MiscUtils.log("Error deleting old zip file " + newPresetArchiveFile.getAbsolutePath(), true);

                riseError(getResources().getString(R.string.io_error_with_file,
                        newPresetArchiveFile.getAbsolutePath()));

                return;
            }
        }

        if (!customPresetArchiveFile.renameTo(newPresetArchiveFile)) {
            MiscUtils.log("Error renaming file " + customPresetArchiveFile.getAbsolutePath() + " to " + newPresetArchiveFile.getAbsolutePath(),
                    true);

            riseError(getResources().getString(R.string.io_error_with_file,
                    newPresetArchiveFile.getAbsolutePath()));

            return;
        }
        // Points the path at the renamed archive, so a retry uploads it and recycle deletes it.
        mTempZipFilePath = newPresetArchiveFile.getAbsolutePath();


        uploadPresetFiles();
    }

    /**
     * Writes the server id and link into the config info and saves presetConfig.json. A later run
     * of startUploadProcess then reads them back as an already shared preset. Returns the save
     * result, and false stops the flow.
     */
    private boolean savePresetData() {
        File presetJsonFile = new File(mPresetDirectory, "presetConfig.json");
        mPresetConfigInfo.deepLink = mCustomPresetDeepLink;
        mPresetConfigInfo.customPresetId = mCustomPresetId;
        return mPresetConfig.saveToJSON(presetJsonFile, mPresetConfigInfo.getName(),
                mPresetConfigInfo, mPresetConfigInfo.getCreatedBy());
    }


    /**
     * Checks the file upload result for a transport error or a server error object. If neither is
     * present, it reports the transfer status and, in that callback, saves the preset data,
     * deletes the uploaded archive and shows the share screen.
     */
    private void checkPresetUploadResponse() {
        if (mCustomPresetsServerWorker.hasError()) {
            riseError(getResources().getString(R.string.uploading_custom_preset_error_failed_to_save_preset,
                    mCustomPresetsServerWorker.getLastExceptionText()));
            GoogleAnalyticsUtil.trackCustomPresetFailedToUpload(getContext(),
                    mCustomPresetsServerWorker.getLastExceptionText());

            return;
        }

        JSONObject responseJson = mCustomPresetsServerWorker.getResultObject();
        if (responseJson.has(SERVER_RESPONSE_ERROR)) {
            int errorCode;
            String errorMessage;

            try {
                JSONObject errorObject = responseJson.getJSONObject(SERVER_RESPONSE_ERROR);
                errorCode = errorObject.getInt(SERVER_RESPONSE_ERROR_CODE);
                errorMessage = errorObject.getString(SERVER_RESPONSE_ERROR_MESSAGE);
            } catch (JSONException e) {
                MiscUtils.log("Error while parsing server JSON response: " + e.toString(), true);
                riseError(TextUtils.getErrorMessageFromException(e));
                GoogleAnalyticsUtil.trackCustomPresetFailedToUpload(getContext(),
                        "Error while parsing server JSON response: " + e.getMessage());
                return;
            }

            riseError(getResources().getString(R.string.uploading_custom_preset_error_failed_to_save_preset_files_on_server,
                    "" + errorCode, errorMessage));
            GoogleAnalyticsUtil.trackCustomPresetFailedToUpload(getContext(),
                    "Server returned error: " + errorCode + ", " + errorMessage);

            return;
        }

        // send server notification that we uploaded preset successfully
        mCustomPresetsServerWorker.sendSetTransferStatus(mCustomPresetId, "10",
                new Runnable() {
                    @Override
                    public void run() {
                        // The archive is deleted only after the save succeeds. On a save failure
                        // the file is kept, and the UPLOADING state makes a retry upload it again.
                        if (!savePresetData()) {
                            riseError(getResources().getString(R.string.uploading_custom_preset_error_failed_to_save_preset,
                                    getResources().getString(R.string.save_project_io_error)));

                            GoogleAnalyticsUtil.trackCustomPresetFailedToUpload(getContext(),
                                    getResources().getString(R.string.save_project_io_error));
                            return ;
                        }

                        GoogleAnalyticsUtil.trackCustomPresetFinishedToUpload(getContext(), mPresetName);
                        (new File(mPresetDirectory, mCustomPresetId + ".zip")).delete();
                        showShareScreen();
                     }
                });
    }

    /**
     * Final screen. The progress views are hidden, and the link becomes the title, which copies it
     * to the clipboard when tapped. A random emoji and the Share button appear, and the share
     * chooser opens right away without a tap.
     */
    private void showShareScreen() {
        showInterstitial();

        mProgressBarPercent.setVisibility(GONE);
        mPercentProgressBarBackground.setVisibility(GONE);
        mPercentProgressBarForeground.setVisibility(GONE);
        mInfiniteProgressBar.setVisibility(GONE);

        mTitleText.setText(mCustomPresetDeepLink);
        mTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelSize(R.dimen.ldp_font_head_line));
        mTitleText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) getMainActivity().getSystemService(
                        Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Custom preset share link",
                        mCustomPresetDeepLink);
                clipboard.setPrimaryClip(clip);
                ToastFactory.makeText(getContext(),
                        getResources().getString(R.string.text_copied_to_clipboard), Toast.LENGTH_LONG)
                        .show();
            }
        });

        mDescriptionText.setText(getResources().getString(R.string.share_custom_preset_share_menu_text));

        mShareEmoji.setVisibility(VISIBLE);
        int [] emojiIds = {
                R.drawable.emoji_collision, R.drawable.emoji_fire,
                R.drawable.emoji_pepper, R.drawable.emoji_smiley_face_glasses
        };
        // nextInt(4) returns 0 to 3, so each of the four emoji can appear and the index never goes
        // past the array.
        mShareEmoji.setImageResource(emojiIds[new Random().nextInt(emojiIds.length)]);

        mCancelButton.setVisibility(GONE);
        mShareButton.setVisibility(VISIBLE);
        mShareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                shareLink(getMainActivity(), mCustomPresetDeepLink, mPresetName);
            }
        });

        shareLink(getMainActivity(), mCustomPresetDeepLink, mPresetName);
    }

    /**
     * Sends the link as plain text through ACTION_SEND. The subject is built from the preset name,
     * and the intent is wrapped in a chooser so the user picks the target app.
     */
    public static void shareLink(MainActivity mainActivity, String deepLink, String presetName) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, deepLink);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, mainActivity.getResources().getString(
                R.string.share_custom_preset_share_intent_text, presetName));
        mainActivity.startActivity(Intent.createChooser(sharingIntent,
                mainActivity.getResources().getString(R.string.share_custom_preset_share)));
    }

    /**
     * Every 50 ms, while preparing or uploading, copies the worker's progress to the bar and the
     * label, so a value of 37 shows "37%". It reposts itself in every state, including errors and
     * the share screen, until recycle removes it.
     */
    private Runnable mUpdateProgressRunnable = new Runnable() {
        @Override
        public void run() {
            if (mCurrentState == SHARE_STATE_UPLOADING || mCurrentState == SHARE_STATE_PREPARING) {
                mPercentProgressBarForeground.setProgress(mCustomPresetsServerWorker.getCurrentProgress());
                mProgressBarPercent.setText(mCustomPresetsServerWorker.getCurrentProgress() + "%");
            }
            mHandler.postDelayed(mUpdateProgressRunnable, 50);
        }
    };
}
