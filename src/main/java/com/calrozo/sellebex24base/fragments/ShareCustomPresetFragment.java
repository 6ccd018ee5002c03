/*
 * Runs one Android screen that publishes a local custom preset to a server and then offers its
 * share link. The entry call setPresetConfigFilePath reads presetConfig.json, checks that the
 * cover and every pad sample exist, zips the samples and sends the config. After the config reply
 * it renames the zip to the returned id, uploads it with the cover, and saves the returned id and
 * link back into the config. A preset whose config already holds both an id and a link skips
 * straight to the share screen. Every stage runs through the shared CustomPresetsServerWorker,
 * whose completion runnables chain each stage to the next. Errors switch the screen to a retry
 * state that resumes from the recorded stage, while a native or interstitial ad is shown
 * alongside.
 */
package com.calrozo.sellebex24base.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import androidx.appcompat.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;
import com.calrozo.PresetsFileSystemHelper;
import com.calrozo.sellebex24base.R;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareCustomPresetFragment extends AbstractMenuFragment {

    /**
     * Stages of the share flow; PREPARING covers reading, zipping and sending the config, and only
     * uploadPresetFiles moves the flow to UPLOADING.
     */
    private static final int SHARE_STATE_NOT_STARTED = 0;
    private static final int SHARE_STATE_PREPARING = 1;
    private static final int SHARE_STATE_UPLOADING = 2;
    private static final int SHARE_STATE_ERROR = -1;

    /**
     * Written inside the preset directory, then renamed to "<customPresetId>.zip" once the server
     * has returned an id.
     */
    private static final String TEMP_ARCHIVE_NAME = "tempPresetArchive.zip";

    /**
     * JSON keys read from the worker's result object in the config and upload replies.
     */
    private static final String SERVER_RESPONSE_CUSTOM_PRESET_ID = "customPresetId";
    private static final String SERVER_RESPONSE_URL = "url";
    private static final String SERVER_RESPONSE_ERROR = "error";
    private static final String SERVER_RESPONSE_ERROR_CODE = "code";
    private static final String SERVER_RESPONSE_ERROR_MESSAGE = "message";

    // View variables
    private Toolbar mToolbar;
    private ImageView mShareEmoji;
    private Button mShareButton;

    // Progress bar and progress text
    private ProgressBar mInfiniteProgressBar;
    private View mPercentProgressBarContainer;
    private ProgressBar mPercentProgressBarForeground;
    private ProgressBar mPercentProgressBarBackground;
    private TextView mProgressBarPercent;

    private TextView mTitleText;
    private TextView mDescriptionText;

    // Bottom buttons
    private Button mCancelButton;
    private Button mTryAgainButton;

    // If there is no room for the native ad, the layout is as if no ad has been added.
    private NativeExpressAdView mAdView;

    /**
     * Read by the progress poller and both ad listeners, so switching to UPLOADING also lets a
     * late-loading ad trigger the interstitial.
     */
    private int mCurrentState = SHARE_STATE_NOT_STARTED;
    /**
     * Stage that was running when riseError fired; tryAgain switches on it to pick where to
     * resume.
     */
    private int mLastState = SHARE_STATE_NOT_STARTED;
    private String mPresetDirectory;
    private PresetConfig mPresetConfig;
    private PresetConfigInfo mPresetConfigInfo;
    private Handler mHandler = new Handler();

    // Custom preset server interaction
    private CustomPresetsServerWorker mCustomPresetsServerWorker;

    // Upload data
    private String mCustomPresetId;
    private String mCustomPresetDeepLink;
    private String mPresetName;
    /**
     * Starts at the temp archive path and is repointed to the renamed "<id>.zip"; recycle deletes
     * whatever file it names.
     */
    private String mTempZipFilePath = null;

    /**
     * Stays true until the layout pass finds no room or the native ad fails to load, and while
     * true it blocks every interstitial.
     */
    private boolean mCanShowNativeAd = true;

    /**
     * Limits the interstitial to one showing for the life of this view.
     */
    private boolean mInterstitialWasShownDuringSession = false;

    private InterstitialAd mInterstitialAd;

    /**
     * Polls the worker's progress, as a percentage, into the bar and label while a transfer stage
     * runs.
     */
    private Runnable mUpdateProgressRunnable = new Runnable() {
        @Override
        public void run() {
            if (mCurrentState == SHARE_STATE_UPLOADING || mCurrentState == SHARE_STATE_PREPARING) {
                mPercentProgressBarForeground.setProgress(mCustomPresetsServerWorker.getCurrentProgress());
                mProgressBarPercent.setText(mCustomPresetsServerWorker.getCurrentProgress() + "%");
            }

            // Reschedules itself every 50 ms whatever the state, so the loop only stops when
            // recycle clears the handler.
            mHandler.postDelayed(mUpdateProgressRunnable, 50);
        }
    };

    public ShareCustomPresetFragment(Context context) {
        super(context);
        View mView = inflate(context, R.layout.fragment_share_custom_preset, this);

        mToolbar = (Toolbar) findViewById(R.id.share_custom_preset_toolbar);
        mToolbar.setNavigationOnClickListener(getDefaultOnClickBackListener());

        mInfiniteProgressBar = (ProgressBar) mView.findViewById(R.id.share_custom_preset_infinite_progress_bar);

        mPercentProgressBarContainer = mView.findViewById(R.id.share_custom_preset_percent_progress_bar);
        mPercentProgressBarForeground = (ProgressBar) mView.findViewById(R.id.share_custom_preset_percent_progress_bar_foreground);
        mPercentProgressBarBackground = (ProgressBar) mView.findViewById(R.id.share_custom_preset_percent_progress_bar_background);

        // One worker is reused for zipping, config, upload and status requests, so its error flag
        // and result must be reset between stages.
        mCustomPresetsServerWorker = new CustomPresetsServerWorker(getMainActivity().getCurrentlyLoggedInUserId());
        mProgressBarPercent = (TextView) mView.findViewById(R.id.share_custom_preset_progress_bar_percent);

        mTitleText = (TextView) mView.findViewById(R.id.share_custom_preset_title);

        mDescriptionText = (TextView) mView.findViewById(R.id.share_custom_preset_description);

        mCancelButton = (Button) findViewById(R.id.share_custom_preset_button_cancel);
        mCancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getDefaultOnClickBackListener().onClick(v);
            }
        });

        mTryAgainButton = (Button) findViewById(R.id.share_custom_preset_button_try_again);
        mTryAgainButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                tryAgain();
            }
        });
        // Try again is only offered once riseError has hidden Cancel.
        mTryAgainButton.setVisibility(GONE);

        mShareButton = (Button) findViewById(R.id.share_custom_preset_button_share);
        mShareEmoji = (ImageView) findViewById(R.id.share_custom_preset_emoji);

        // Starts the progress polling loop as soon as the view is built, before any stage has
        // begun.
        mHandler.post(mUpdateProgressRunnable);

        // calculate height of native ad and add view to layout
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Runs on the first layout pass, when the reference container has a real height to
                // size the ad from.
                LinearLayout linearContainer = (LinearLayout) findViewById(R.id.share_custom_preset_reference_view);
                int height = linearContainer.getHeight();
                int minAdMargin = getResources().getDimensionPixelSize(R.dimen.space_x4);
                // An ad is added only if the container is taller than 250 dp plus the margin;
                // otherwise the native slot is given up and interstitials become possible.
                if (height > MiscUtils.dpToPx(getContext(), 250) + minAdMargin) {
                    // Worked example: with 250 dp at 500 px, a 64 px margin and a 900 px
                    // container, 900 exceeds 564, so bodySize is 836 px, under the 1200 dp cap,
                    // and becomes 418 dp.
                    int bodySize = height - minAdMargin;

                    // max size is 1200
                    if (bodySize > MiscUtils.dpToPx(getContext(), 1200)){
                        bodySize = (int) MiscUtils.dpToPx(getContext(), 1200);
                    }

                    // convert to dp
                    int bodySizeDp = (int) MiscUtils.convertPixelsToDp(bodySize, getContext());

                    // 250 is min
                    if (bodySizeDp < 250) bodySizeDp = 250;

                    // The ad view is added hidden and only made visible by onAdLoaded, so the
                    // layout looks ad-free until an ad actually arrives.
                    mAdView = new NativeExpressAdView(getContext());
                    mAdView.setAdUnitId(Settings.LDP_SHARE_CUSTOM_PRESET_ADMOB_NATIVE_AD_UNIT_ID);
                    mAdView.setAdSize(new AdSize(AdSize.FULL_WIDTH, bodySizeDp));
                    mAdView.setVisibility(View.GONE);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    layoutParams.gravity = Gravity.BOTTOM;
                    linearContainer.addView(mAdView, layoutParams);
                    loadAd();
                }
                else{
                    mCanShowNativeAd = false;
                }
                // Removed after the first pass so later layouts do not add another ad view.
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        // init InterstitialAd
        mInterstitialAd = new InterstitialAd(getContext());
        mInterstitialAd.setAdUnitId(Settings.LDP_SHARE_CUSTOM_PRESET_ADMOB_INTERSTITIAL_AD_UNIT_ID);
        final AdRequest.Builder builder = new AdRequest.Builder();
        AdmobUtils.configureTestDevices(builder);
        // The interstitial loads in parallel; if it finishes while files are uploading it is shown
        // at once, subject to the checks in showInterstitial.
        mInterstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                MiscUtils.log("Interstitial ad failed to load on share screen: " + i, true);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                if (mCurrentState == SHARE_STATE_UPLOADING)
                    showInterstitial();
            }
        });

        mInterstitialAd.loadAd(builder.build());

    }

    /**
     * Loads the native ad into the view created by the layout listener and wires its outcome into
     * the interstitial fallback.
     */
    private void loadAd(){
        final AdRequest.Builder builder = new AdRequest.Builder();
        AdmobUtils.configureTestDevices(builder);
        AdRequest request = builder.build();
        // Shows a toast when AdmobUtils has marked this device as a test device.
        if (request.isTestDevice(getContext()))
            ToastFactory.makeText(getContext(), "This device will receive TEST native ads", Toast.LENGTH_LONG).show();

        mAdView.setAdListener(new AdListener(){
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                MiscUtils.log("Native ad failed to load on share screen: " + i, true);
                // A failed native ad frees the interstitial; during an upload it is tried right
                // away instead of waiting for the next stage.
                mCanShowNativeAd = false;
                if (mCurrentState == SHARE_STATE_UPLOADING)
                    showInterstitial();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                mAdView.setVisibility(VISIBLE);
            }
        });
        mAdView.loadAd(request);
    }

    /**
     * Called at the start of zipping and uploading, on the share screen and from both ad
     * listeners; only the first call that finds a loaded interstitial shows it.
     */
    private void showInterstitial() {
        // While a native ad can still appear, no interstitial is shown, so the two ad types never
        // overlap.
        if (mInterstitialWasShownDuringSession || mCanShowNativeAd)
            return;

        // If the interstitial has not loaded yet nothing is marked, so a later call can still show
        // it.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialWasShownDuringSession = true;
            mInterstitialAd.show();
        }
    }

    //////// Entry point //////////

    public void setPresetConfigFilePath(String filePath) {
        // Kept so tryAgain can restart the whole flow from the same directory.
        mPresetDirectory = filePath;
        // Set before any checks, so a failure in reading, parsing or validation records PREPARING
        // and a retry rereads the file.
        mCurrentState = SHARE_STATE_PREPARING;

        // The toolbar title uses the directory's last path segment, not the preset name from the
        // config.
        mToolbar.setTitle(getResources().getString(R.string.menu_title_preset_share, new File(filePath).getName()));

        File presetConfigFile = new File(filePath, "presetConfig.json");
        if(presetConfigFile.exists()) {
            startUploadProcess(presetConfigFile);
        }
        else
        {
            MiscUtils.log("Tried to upload file: " + presetConfigFile.getAbsolutePath() + " that doesn't exist!", true);
            ToastFactory.makeText(getContext(),
                    presetConfigFile.getAbsolutePath() + " doesn't exist!", Toast.LENGTH_LONG).show();
            // Without a config there is nothing to share, so the screen closes itself through the
            // back action.
            getDefaultOnClickBackListener().onClick(this);
        }

    }

    /**
     * Copies the stored link and id into the fields even when the check fails, so those fields
     * always reflect the loaded config first.
     */
    private boolean checkIfPresetAlreadyShared() {
        mCustomPresetDeepLink = mPresetConfigInfo.deepLink;
        mCustomPresetId = mPresetConfigInfo.customPresetId;

        // Both values must be non-empty; a config with only one of them is zipped and uploaded
        // again.
        return !mPresetConfigInfo.deepLink.equals("") && !mPresetConfigInfo.customPresetId.equals("");
    }

    /**
     * Puts the screen into its error state: the static background bar with an "oops" label, an
     * error description, an empty title and a toast of the given text.
     */
    private void riseError(String errorString) {

        final String firebaseMessage = "Raised error while uploading preset: " + errorString;

        MiscUtils.log(firebaseMessage, true);

        mPercentProgressBarForeground.setVisibility(GONE);
        mPercentProgressBarBackground.setVisibility(VISIBLE);

        mInfiniteProgressBar.setVisibility(GONE);
        mProgressBarPercent.setVisibility(VISIBLE);

        mProgressBarPercent.setText(getResources().getString(R.string.share_custom_preset_oops));
        mDescriptionText.setText(getResources().getString(R.string.share_custom_preset_description_error));
        mTitleText.setText("");

        // Records the failing stage before overwriting it; a second error raised while already in
        // ERROR leaves ERROR as the last stage.
        mLastState = mCurrentState;
        mCurrentState = SHARE_STATE_ERROR;

        ToastFactory.makeText(getContext(), errorString, Toast.LENGTH_LONG).show();

        // Clears the worker's error and result so the retry starts from a clean request.
        mCustomPresetsServerWorker.reset();
        mTryAgainButton.setVisibility(VISIBLE);

        mCancelButton.setVisibility(GONE);
    }

    private void tryAgain() {

        mTryAgainButton.setVisibility(GONE);
        mCancelButton.setVisibility(VISIBLE);

        // PREPARING restarts from the config file; UPLOADING resends the config and then uploads
        // again, since the upload needs the freshly returned id.
        switch (mLastState) {
            case SHARE_STATE_PREPARING:
                // Rereads the config, so an id and link saved by a finished earlier attempt would
                // route straight to the share screen.
                setPresetConfigFilePath(mPresetDirectory);
                break;
            // mTempZipFilePath already points at "<id>.zip", which checkPresetConfigResponse
            // renames to the id of the new reply.
            case SHARE_STATE_UPLOADING:
                mCurrentState = SHARE_STATE_UPLOADING;
                sendPresetConfigToServer();
                break;
            default:
                MiscUtils.log("Developer error: inconsistent state", true);
                riseError("Developer error: inconsistent application state.");
                break;
        }
    }

    /**
     * Validates and parses the config, fills in a missing author, checks the preset files, then
     * chooses between the share screen and zipping.
     */
    private void startUploadProcess(File file) {

        mPercentProgressBarForeground.setVisibility(GONE);
        mPercentProgressBarBackground.setVisibility(GONE);
        mInfiniteProgressBar.setVisibility(VISIBLE);
        mProgressBarPercent.setVisibility(GONE);
        mShareButton.setVisibility(GONE);
        mShareEmoji.setVisibility(GONE);

        // The config file itself is capped at 512000 bytes (500 KiB); larger files fail before
        // being read.
        if (file.length() > 512000L) {
            riseError(
                    getResources().getString(R.string.uploading_custom_preset_error_failed_to_save_preset,
                            getResources().getString(R.string.uploading_custom_preset_error_file_is_too_large)));
            return;
        }

        String filePath = file.getAbsolutePath();

        String fileContents = FileSystemUtils.readFileAsString(filePath);

        try {
            JSONObject json = new JSONObject(fileContents);

            PresetConfigInfo presetConfigInfo = new PresetConfigInfo();
            presetConfigInfo.parseFromJSONObject(json, true);
            PresetConfig presetConfig = new PresetConfig(presetConfigInfo);

            mPresetConfig = presetConfig;
            mPresetConfigInfo = presetConfigInfo;

            // An empty author is filled from the stored user_email preference, which falls back to
            // an empty string if nothing was saved.
            if (mPresetConfigInfo.getCreatedBy().equals("")){
                String exportEmail = getMainActivity().getSharedPreferences(
                        "drum_pads_24_shared_preferences", Context.MODE_PRIVATE).getString("user_email", "");
                mPresetConfigInfo.setCreatedBy(exportEmail);
            }

            mPresetName = presetConfigInfo.getName();

            // Every referenced file must exist before anything is zipped or sent.
            if (!checkCustomPresetConsistency()) {
                riseError(
                        getResources().getString(R.string.uploading_custom_preset_error_failed_to_save_preset,
                                        getResources().getString(R.string.share_custom_preset_error_files_missing)));
            } else {

                mTitleText.setText(getResources().getString(R.string.share_custom_preset_preparing_title).toUpperCase());
                mDescriptionText.setText(getResources().getString(R.string.share_custom_preset_preparing_description));


                // If preset was already share - no need to archive files and upload them to server
                if (checkIfPresetAlreadyShared())
                    showShareScreen();
                else
                    archivePresetFiles();
            }

        } catch (JSONException e) {
            MiscUtils.log("Error parsing preset config for upload! " + file.getAbsolutePath() + ", " + e.toString(), true);

            riseError(
                    getResources().getString(R.string.uploading_custom_preset_error_failed_to_save_preset,
                            TextUtils.getErrorMessageFromException(e)));
        }
    }

    /**
     * Returns false if the insurance check fails, the cover image is missing or any non-empty pad
     * lacks its "<fileName>.wav" in the preset directory.
     */
    private boolean checkCustomPresetConsistency() {

        // Check if preset insurance and cover file exist
        if (!PresetsFileSystemHelper.checkInsuranceExists(new File(mPresetDirectory)) ||
                !(new File(mPresetDirectory, "presetCover.png")).exists()) {

            return false;
        }

        // Check if all preset sample files exist
        for (int i = 0; i < mPresetConfig.getPadsInfoArray().length; i++) {

            // Pads whose sample is empty reference no file and are skipped.
            PadInfo padInfo = mPresetConfig.getPadsInfoArray()[i];

            if (!padInfo.isSampleEmpty()) {

                String fileName = padInfo.getFileName() + ".wav";
                File file = new File(mPresetDirectory, fileName);

                if (!file.exists()) {
                    MiscUtils.log("Error while checking custom preset consistency: file " + file.getAbsolutePath() +
                            " does not exist!", true);
                    return false;
                }
            }
        }

        return true;
    }

    //////// Methods of different stage of upload //////////

    private void archivePresetFiles() {

        // Also shows the interstitial and switches from the spinner to a percentage bar starting
        // at 0%.
        GoogleAnalyticsUtil.trackCustomPresetStartedToArchive(getContext(), mPresetName);

        showInterstitial();

        mPercentProgressBarForeground.setVisibility(VISIBLE);
        mPercentProgressBarBackground.setVisibility(VISIBLE);
        mInfiniteProgressBar.setVisibility(GONE);
        mPercentProgressBarForeground.setProgress(0);
        mProgressBarPercent.setVisibility(VISIBLE);
        mProgressBarPercent.setText("0%");

        // Collects each distinct sample path once; two pads using the same sample, say both named
        // "kick", yield a single kick.wav entry in the archive.
        ArrayList<String> filePathsToArchive = new ArrayList<>();

        for (int i = 0; i < mPresetConfig.getPadsInfoArray().length; i++) {

            PadInfo padInfo = mPresetConfig.getPadsInfoArray()[i];

            if (!padInfo.isSampleEmpty()) {

                String fileName = padInfo.getFileName() + ".wav";
                File file = new File(mPresetDirectory, fileName);

                String absoluteFilePath = file.getAbsolutePath();

                boolean addToList = true;

                for (String alreadyInList : filePathsToArchive) {
                    if (alreadyInList.equals(absoluteFilePath)) {
                        addToList = false;
                        break;
                    }
                }

                if (addToList) {
                    filePathsToArchive.add(absoluteFilePath);
                }
            }
        }

        // The archive lives next to the samples until it is renamed or deleted.
        File customPresetTempZip = new File(mPresetDirectory, TEMP_ARCHIVE_NAME);
        mTempZipFilePath = customPresetTempZip.getAbsolutePath();

        // The runnable fires when zipping ends, and the worker's error flag tells success from
        // failure.
        mCustomPresetsServerWorker.zipPresetFiles(filePathsToArchive, mTempZipFilePath, new Runnable() {
            @Override
            public void run() {

                if (mCustomPresetsServerWorker.hasError()) {
                    // A failed archive is removed so no partial zip is left behind.
                    new File(mTempZipFilePath).delete();
                    riseError( getResources().getString(R.string.uploading_custom_preset_error_failed_to_save_preset,
                    mCustomPresetsServerWorker.getLastExceptionText()));

                    GoogleAnalyticsUtil.trackCustomPresetFailedToArchive(
                            getContext(), "Error while creating zip file: " + mCustomPresetsServerWorker.getLastExceptionText());
                } else {

                    File tempPresetZip = new File(mTempZipFilePath);

                    // The finished archive is capped at 104857600 bytes (100 MiB); a larger one
                    // stops the flow and stays on disk until recycle deletes it.
                    if (tempPresetZip.length() > 104857600L){
                        riseError(getResources().getString(R.string.uploading_custom_preset_error_failed_to_save_preset,
                                getResources().getString(R.string.uploading_custom_preset_error_file_is_too_large)));
                        GoogleAnalyticsUtil.trackCustomPresetFailedToArchive(getContext(), getResources().getString(R.string.uploading_custom_preset_error_file_is_too_large));
                    }
                    else {

                        GoogleAnalyticsUtil.trackCustomPresetFinishedToArchive(getContext(), mPresetName);

                        // The state is still PREPARING here, so an error in the config reply makes
                        // a retry start over from the file.
                        sendPresetConfigToServer();
                    }
                }
            }
        });
    }

    private void sendPresetConfigToServer() {

        // Resets the bar and label to 0% and switches the title and text to the uploading wording.
        mPercentProgressBarForeground.setProgress(0);
        mProgressBarPercent.setVisibility(VISIBLE);
        mProgressBarPercent.setText("0%");

        mTitleText.setText(getResources().getString(R.string.share_custom_preset_uploading_title).toUpperCase());
        mDescriptionText.setText(getResources().getString(R.string.share_custom_preset_uploading_description));

        // Clears any result left from zipping or an earlier attempt so checkPresetConfigResponse
        // reads only this reply.
        mCustomPresetsServerWorker.reset();
        mCustomPresetsServerWorker.sendPresetConfig(mPresetConfigInfo, mPresetConfig, new Runnable() {
            @Override
            public void run() {
                checkPresetConfigResponse();
            }
        });

        // The event is recorded right after the request is started, not when it completes.
        GoogleAnalyticsUtil.trackCustomPresetStartedToSaveInfo(getContext(), mPresetName);
    }

    private void uploadPresetFiles() {

        // Switches to UPLOADING first, so ad callbacks arriving during the transfer may show the
        // interstitial.
        showInterstitial();

        mCurrentState = SHARE_STATE_UPLOADING;

        GoogleAnalyticsUtil.trackCustomPresetStartedToUpload(getContext(), mPresetName);

        // Sends the renamed archive and the cover image under the id the server returned for the
        // config.
        mCustomPresetsServerWorker.uploadPresetFiles(mCustomPresetId, mTempZipFilePath,
                new File(mPresetDirectory, "presetCover.png").getAbsolutePath(), new Runnable() {

            @Override
            public void run() {
                checkPresetUploadResponse();
            }
        });
    }

    /**
     * Leaving the window stops all work and removes the temporary archive.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        recycle();
    }

    /**
     * Stops the worker, deletes the archive named by mTempZipFilePath if present and clears every
     * pending handler task, which ends the progress loop.
     */
    public void recycle(){
        mCustomPresetsServerWorker.recycle();
        if (mTempZipFilePath != null){
            File file = new File(mTempZipFilePath);
            if (file.exists())
                file.delete();
        }
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // No flow state is restored, so a recreated screen closes itself instead of resuming.
        getDefaultOnClickBackListener().onClick(this);
    }

    //////// Callbacks for server communication //////////

    private void checkPresetConfigResponse() {

        // Handles the config reply: it needs both an id and a url, an error object reports a
        // server failure, and success renames the archive and starts the upload.
        if (mCustomPresetsServerWorker.hasError()) {
            riseError(getResources().getString(R.string.uploading_custom_preset_error_failed_to_save_preset,
                    mCustomPresetsServerWorker.getLastExceptionText()));
            GoogleAnalyticsUtil.trackCustomPresetFailedToSaveInfo(getContext(),
                    "Error sending request for preset config: " + mCustomPresetsServerWorker.getLastExceptionText());
        } else {
            JSONObject jsonObject = mCustomPresetsServerWorker.getResultObject();

            // The id and url keys are checked before the error key, so a reply missing either one
            // is reported as missing data even if it also carries an error.
            if (!jsonObject.has(SERVER_RESPONSE_CUSTOM_PRESET_ID)) {
                riseError(getResources().getString(R.string.uploading_custom_preset_error_custom_preset_id));
                GoogleAnalyticsUtil.trackCustomPresetFailedToSaveInfo(getContext(),
                        "Custom preset id is not in response for " + mPresetName);
            }
            else if (!jsonObject.has(SERVER_RESPONSE_URL)) {
                riseError(getResources().getString(R.string.uploading_custom_preset_error_deep_link));
                GoogleAnalyticsUtil.trackCustomPresetFailedToSaveInfo(getContext(),
                        "Deep link is not in response for " + mPresetName);
            }
            else if (jsonObject.has(SERVER_RESPONSE_ERROR)) {
                int errorCode;
                String errorMessage;
                try {
                    JSONObject errorJson = jsonObject.getJSONObject(SERVER_RESPONSE_ERROR);
                    errorCode = errorJson.getInt(SERVER_RESPONSE_ERROR_CODE);
                    errorMessage = errorJson.getString(SERVER_RESPONSE_ERROR_MESSAGE);
                } catch (JSONException e) {
                    String errorText = "Error while parsing server JSON response: " + e.toString();
                    MiscUtils.log(errorText, true);
                    GoogleAnalyticsUtil.trackCustomPresetFailedToSaveInfo(getContext(),
                            "Error while parsing serverJSON response: " + e.toString());
                    riseError(TextUtils.getErrorMessageFromException(e));
                    return;
                }
                // Shows the server's numeric code and message in the error text.
                riseError(getResources().getString(R.string.uploading_custom_preset_error_failed_to_save_preset_files_on_server, "" + errorCode, errorMessage));
                GoogleAnalyticsUtil.trackCustomPresetFailedToSaveInfo(getContext(),
                        "Server returned error: " + errorCode + ", " + errorMessage);
            }
            else {
                try {
                    // getString throws only if the key is absent or its value cannot be turned
                    // into a string; both keys were checked above.
                    mCustomPresetId = jsonObject.getString(SERVER_RESPONSE_CUSTOM_PRESET_ID);
                    mCustomPresetDeepLink = jsonObject.getString(SERVER_RESPONSE_URL);
                } catch (JSONException e) {
                    MiscUtils.log("Error parsing server response json: " + e.toString(), true);
                    riseError(getResources().getString(R.string.uploading_custom_preset_error_failed_to_save_preset,
                            TextUtils.getErrorMessageFromException(e)));
                    GoogleAnalyticsUtil.trackCustomPresetFailedToSaveInfo(getContext(),
                            "CustomPresetId and DeepLink are present in response but not of type string: " + e.getMessage());
                    return;
                }
                GoogleAnalyticsUtil.trackCustomPresetFinishedToSaveInfo(getContext(), mPresetName);

                // The archive is renamed to "<id>.zip" before upload.
                File tempZipFile = new File(mTempZipFilePath);
                // On a retry that gets the same id, the archive is already at this path, so the
                // equality check skips deleting it and the rename targets its own path.
                File realZipFile = new File(mPresetDirectory, mCustomPresetId + ".zip");

                // An existing <id>.zip other than the archive itself is deleted first. If that
                // delete fails, the upload stops with an I/O error.
                if (!tempZipFile.equals(realZipFile) && realZipFile.exists() && !realZipFile.delete()) {
                    String errorString = "Error deleting old zip file " + realZipFile.getAbsolutePath();
                    MiscUtils.log(errorString, true);
                    riseError(getResources().getString(R.string.io_error_with_file, realZipFile.getAbsolutePath()));
                }
                else if (!tempZipFile.renameTo(realZipFile)) {
                    String errorString = "Error renaming file " + tempZipFile.getAbsolutePath() +
                            " to " + realZipFile.getAbsolutePath();
                    MiscUtils.log(errorString, true);
                    riseError(getResources().getString(R.string.io_error_with_file, realZipFile.getAbsolutePath()));
                }
                else {
                    // Repointing the path keeps recycle and a later retry working on the renamed
                    // file.
                    mTempZipFilePath = realZipFile.getAbsolutePath();
                    uploadPresetFiles();
                }
            }
        }
    }

    /**
     * Writes the returned id and link into presetConfig.json, so a later share of this preset
     * takes the already-shared path; returns the result of saveToJSON.
     */
    private boolean savePresetData() {

        File presetConfigFile = new File(mPresetDirectory, "presetConfig.json");

        mPresetConfigInfo.deepLink = mCustomPresetDeepLink;
        mPresetConfigInfo.customPresetId = mCustomPresetId;

        // Rewrites the whole config with the current name, info and author, including any author
        // filled in earlier.
        return mPresetConfig.saveToJSON(presetConfigFile, mPresetConfigInfo.getName(), mPresetConfigInfo,
                mPresetConfigInfo.getCreatedBy());
    }

    private void checkPresetUploadResponse() {

        // Handles the upload reply: a worker error or an error object in the JSON raises an error,
        // otherwise the transfer status is sent and the preset saved.
        if (mCustomPresetsServerWorker.hasError()) {
            riseError(getResources().getString(R.string.uploading_custom_preset_error_failed_to_save_preset,
                    mCustomPresetsServerWorker.getLastExceptionText()));
            GoogleAnalyticsUtil.trackCustomPresetFailedToUpload(getContext(), mCustomPresetsServerWorker.getLastExceptionText());
        } else {
            JSONObject jsonObject = mCustomPresetsServerWorker.getResultObject();

            // The keys are the same as in the config reply, parsed the same way.
            if (jsonObject.has(SERVER_RESPONSE_ERROR)) {
                int errorCode;
                String errorMessage;
                try {
                    JSONObject errorJson = jsonObject.getJSONObject(SERVER_RESPONSE_ERROR);
                    errorCode = errorJson.getInt(SERVER_RESPONSE_ERROR_CODE);
                    errorMessage = errorJson.getString(SERVER_RESPONSE_ERROR_MESSAGE);
                } catch (JSONException e) {
                    String errorText = "Error while parsing server JSON response: " + e.toString();
                    MiscUtils.log(errorText, true);
                    riseError(TextUtils.getErrorMessageFromException(e));
                    GoogleAnalyticsUtil.trackCustomPresetFailedToUpload(getContext(), "Error while parsing server JSON response: " + e.getMessage());
                    return;
                }
                riseError(getResources().getString(R.string.uploading_custom_preset_error_failed_to_save_preset_files_on_server, "" + errorCode, errorMessage));
                GoogleAnalyticsUtil.trackCustomPresetFailedToUpload(getContext(), "Server returned error: " + errorCode + ", " + errorMessage);

            } else {

                // Set transfer status to 10
                mCustomPresetsServerWorker.sendSetTransferStatus(mCustomPresetId, "10", new Runnable() {
                    @Override
                    public void run() {

                        // Runs after the status request completes; a failed save stops the flow
                        // before the share screen.
                        if (!savePresetData()) {
                            riseError(getResources().getString(R.string.uploading_custom_preset_error_failed_to_save_preset,
                                    getResources().getString(R.string.save_project_io_error)));
                            GoogleAnalyticsUtil.trackCustomPresetFailedToUpload(getContext(),
                                    getResources().getString(R.string.save_project_io_error));
                        } else {
                            GoogleAnalyticsUtil.trackCustomPresetFinishedToUpload(getContext(), mPresetName);
                            // The renamed archive is deleted once the preset has been saved as shared.
                            File tempZip = new File(mPresetDirectory, mCustomPresetId + ".zip");
                            tempZip.delete();
                            showShareScreen();
                        }
                    }
                });

            }
        }
    }

    /**
     * Reached after a full upload or directly for a preset already shared; hides all progress and
     * turns the title into a tappable link.
     */
    private void showShareScreen() {

        // A no-op if an interstitial was already shown or a native ad is still possible.
        showInterstitial();

        mProgressBarPercent.setVisibility(GONE);
        mPercentProgressBarBackground.setVisibility(GONE);
        mPercentProgressBarForeground.setVisibility(GONE);
        mInfiniteProgressBar.setVisibility(GONE);

        // The title now holds the link, in a headline size set in pixels from the dimension
        // resource.
        mTitleText.setText(mCustomPresetDeepLink);
        mTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.ldp_font_head_line));

         mTitleText.setOnClickListener(new OnClickListener() {

             @Override
             public void onClick(View v) {
                 // Tapping the link copies it to the clipboard as plain text and confirms with a
                 // toast.
                 ClipboardManager clipboard = (ClipboardManager)getMainActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Custom preset share link", mCustomPresetDeepLink);
                clipboard.setPrimaryClip(clip);

                ToastFactory.makeText(getContext(),
                        getResources().getString(R.string.text_copied_to_clipboard), Toast.LENGTH_LONG).show();
            }
         });

        mDescriptionText.setText(getResources().getString(R.string.share_custom_preset_share_menu_text));

        mShareEmoji.setVisibility(VISIBLE);
        // One of four emoji images is picked at random each time the share screen appears.
        int[] emojiResArray = new int[]{
                R.drawable.emoji_collision,
                R.drawable.emoji_fire,
                R.drawable.emoji_pepper,
                R.drawable.emoji_smiley_face_glasses
        };
        // nextInt(4) returns 0 to 3, so every index is in range.
        int randomEmojiRes = emojiResArray[new Random().nextInt(emojiResArray.length)];
        mShareEmoji.setImageResource(randomEmojiRes);

        mCancelButton.setVisibility(GONE);
        mShareButton.setVisibility(VISIBLE);

        mShareButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                shareLink();
            }
        });

        // Opens the share chooser immediately; the Share button reopens it later.
        shareLink();
    }

    /**
     * Builds a plain-text send intent with the link as body and the preset name in the subject,
     * wrapped in a chooser started from the main activity.
     */
    private void shareLink() {

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, mCustomPresetDeepLink);
        intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_custom_preset_share_intent_text, mPresetName));
        getMainActivity().startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_custom_preset_share)));
    }
}
