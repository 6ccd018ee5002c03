/*
 * Runs the screen that downloads a shared custom preset. It starts either from a known preset id
 * or from a branch link, which the server first turns into an id, a name and an author. The work
 * is a chain of callbacks on one CustomPresetsServerWorker: optional branch info, then fetching
 * and checking the preset config, then a download button (tapped by the user or clicked by the
 * code), cover download, config save, zip download and unzip, and finally a success dialog and a
 * feed-stats update. mCurrentState records which step is running, and riseError copies it to
 * mLastState so tryAgain can resume from that step; riseError also deletes a half-built preset
 * folder. A handler-driven runnable polls the worker for progress, and an interstitial ad is shown
 * at most once per instance.
 */
package com.calrozo.sellebex24base.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdRequest;
import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.feed.FeedWorker;
import com.calrozo.sellebex24base.feed.FeedWorkersPool;
import com.calrozo.sellebex24base.mainActivity.MainApplication;
import com.calrozo.sellebex24base.padsEditor.PadEditorUtils;
import com.calrozo.sellebex24base.util.AdmobUtils;
import com.calrozo.sellebex24base.views.adapters.NewOpenPresetListAdapter;
import com.calrozo.sellebex24configs.CustomPresetsServerWorker;
import com.calrozo.sellebex24constants.Constants;
import com.calrozo.sellebex24constants.Settings;
import com.calrozo.sellebex24presets.PresetConfig;
import com.calrozo.sellebex24presets.PresetConfigInfo;
import com.calrozo.googleanalyticslibrary.GoogleAnalyticsUtil;
import com.calrozo.myutillibrary.androidViews.DoubleArcProgressBar;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.TextUtils;
import com.calrozo.myutillibrary.otherUtils.ToastFactory;
import com.calrozo.myutillibrary.systemUtils.FileSystemUtils;
import com.calrozo.serverlogic.ServerErrorData;
import com.calrozo.serverlogic.ServerWorker;
import com.yelp.android.webimageview.WebImageView;

import java.io.File;
import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every server step uses the single mCustomPresetsServerWorker. Each callback reads the outcome
 * from that worker through hasError, getResultObject and getLastExceptionText, because the
 * callbacks are plain Runnables with no arguments.
 */
public class DownloadCustomPresetFragment extends AbstractMenuFragment {

    /**
     * Step markers for mCurrentState and mLastState. They are only compared for equality, so their
     * numeric order means nothing. ERROR is assigned only inside riseError.
     */
    private final static int DOWNLOAD_STATE_ERROR        = -1;
    private final static int DOWNLOAD_STATE_NOT_STARTED        = 0;
    private final static int DOWNLOAD_STATE_PREPARING          = 1;
    private final static int DOWNLOAD_STATE_DOWNLOAD_UI_SHOWN  = 2;
    private final static int DOWNLOAD_STATE_DOWNLOADING        = 3;
    /**
     * GET_BRANCH_INFO has the highest value, but in the branch-link flow it is the step that runs
     * first, before PREPARING.
     */
    private final static int DOWNLOAD_STATE_GET_BRANCH_INFO    = 4;

    /**
     * "data" is read from the branch-link response. "error", "code" and "message" are read from
     * the preset-config response. "customPresetId" is read from the feed-stats response.
     */
    private final static String BRANCH_SERVER_RESPONSE_DATA                   = "data";
    private final static String SERVER_RESPONSE_ERROR                         = "error";
    private final static String SERVER_RESPONSE_ERROR_MESSAGE                 = "message";
    private final static String SERVER_RESPONSE_ERROR_CODE                    = "code";
    private final static String SERVER_RESPONSE_CUSTOM_PRESET_ID       = "customPresetId";
    private final static String SERVER_RESPONSE_URL               = "url";

    private int mCurrentState = DOWNLOAD_STATE_NOT_STARTED;
    /**
     * Holds the step that was running when riseError last ran; tryAgain switches on this value to
     * decide where to resume.
     */
    private int mLastState = DOWNLOAD_STATE_NOT_STARTED;

    /**
     * The no-argument Handler binds to the looper of the thread that runs the constructor, so the
     * progress runnable and all its reposts run on that thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Starts as "" rather than null. onRestoreInstanceState treats an empty saved id as meaning
     * the screen came from a branch link.
     */
    private String mCustomPresetId = "";
    private String mCustomPresetName = "";
    private String mCustomPresetAuthor = "";

    /**
     * Set true only once the zip step begins and false again in riseError. Because of this gate,
     * the percentage display stays idle while the cover is downloading.
     */
    private boolean mIsZipDownloadInProgress = false;
    /**
     * Together with mArePresetDownloadDirsCreated, decides whether removeUnfinishedFiles deletes
     * the preset folder. The folder is deleted only when it was created and the unzip has not yet
     * succeeded.
     */
    private boolean mIsDownloadCompleted = false;
    private boolean mArePresetDownloadDirsCreated = false;

    /**
     * Absolute path of the folder created by startPresetDownload. The cover, config, zip and unzip
     * steps and the Open action all work inside it.
     */
    private String mCustomPresetDirPath;

    /**
     * mPresetConfigInfo is parsed from the server response, and mPresetConfig is built from it, in
     * startDownloadProcess. startPresetDownload uses both, so it needs a successful config parse
     * to have run first.
     */
    private PresetConfig mPresetConfig;
    private PresetConfigInfo mPresetConfigInfo;

    /**
     * The constructor sets this to false. showInterstitial only proceeds while it is false.
     */
    private boolean mCanShowNativeAd = true;
    private com.google.android.gms.ads.InterstitialAd mInterstitialAd;
    private boolean mInterstitialWasShownDuringSession = false;

    /**
     * When true, the user has to tap Download. When false, showDownloadUi clicks the button
     * itself. setCustomPresetData sets it true; enableAutoDownload and startGetBranchInfoProcess
     * set it false.
     */
    private boolean mShowDownloadButtonExplicit = false;

    /**
     * Bundle keys. onSaveInstanceState writes the same strings as literals, and
     * onRestoreInstanceState reads them back through these constants.
     */
    public static final String PARAM_BRANCH_LINK = "PARAM_BRANCH_LINK";
    public static final String PARAM_BRANCH_API_KEY = "PARAM_BRANCH_API_KEY";
    private String mBranchLink;
    private String mBranchApiLiveKey;

    Toolbar mToolbar;
    private TextView mTitleText;
    private TextView mDescriptionText;
    private Button mCancelButton;
    private Button mDownloadButton;
    private Button mTryAgainButton;
    private Button mOpenButton;
    private View mPercentProgressBarContainer;
    private ProgressBar mInfiniteProgressBar;
    private DoubleArcProgressBar mDoubleArcProgressBar;
    private ImageView mPreparingDownloadImage;
    private View mPresetCardView;
    private TextView mProgressBarPercent;

    WebImageView mPresetCardCoverImage;
    TextView mPresetCardTextViewTitle;
    TextView mPresetCardTextViewCreatedBy;
    TextView mPresetCardNewLabel;
    LinearLayout mPresetCardButtonMore;
    View mPresetPremiumLabel;

    private CustomPresetsServerWorker mCustomPresetsServerWorker;

    /**
     * Builds the idle UI: spinner and icon visible, buttons hidden, preset card invisible. It also
     * starts the progress poll and, for users without an active subscription, starts loading the
     * interstitial. No preset request is made until setCustomPresetData or setBranchLink is
     * called.
     */
    public DownloadCustomPresetFragment(Context context) {
        super(context);
        View view = inflate(context, R.layout.fragment_download_custom_preset, this);

        mToolbar = (Toolbar) findViewById(R.id.download_custom_preset_toolbar);
        mToolbar.setNavigationOnClickListener(getDefaultOnClickBackListener());

        mPresetCardView = findViewById(R.id.download_custom_preset_item_view);
        // The preset card embedded here is not meant to respond to taps, so its underlay is made
        // both non-clickable and disabled.
        findViewById(R.id.preset_list_item_underlay)
                .setClickable(false);
        findViewById(R.id.preset_list_item_underlay)
                .setEnabled(false);
        mPresetCardView.setVisibility(INVISIBLE);

        mInfiniteProgressBar = (ProgressBar) view.findViewById(R.id.download_custom_preset_infinite_progress_bar);
        mPercentProgressBarContainer = view.findViewById(R.id.download_custom_preset_percent_progress_bar);
        mDoubleArcProgressBar = (DoubleArcProgressBar) view.findViewById(R.id.download_custom_preset_percent_double_arc_progress_bar);

        // The worker is tied to the user id that is logged in when the screen is constructed; that
        // id is not read again later.
        mCustomPresetsServerWorker = new CustomPresetsServerWorker(getMainActivity().getCurrentlyLoggedInUserId());

        mProgressBarPercent = (TextView) view.findViewById(R.id.download_custom_preset_progress_bar_percent);
        mTitleText = (TextView) view.findViewById(R.id.download_custom_preset_title);
        mDescriptionText = (TextView) view.findViewById(R.id.download_custom_preset_description);

        mCancelButton = (Button) findViewById(R.id.download_custom_preset_button_cancel);
        mCancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getDefaultOnClickBackListener().onClick(v);
            }
        });

        mTryAgainButton = (Button) findViewById(R.id.download_custom_preset_button_try_again);
        mTryAgainButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                tryAgain();
            }
        });

        mDownloadButton = (Button) findViewById(R.id.download_custom_preset_button_download);
        mOpenButton = (Button) findViewById(R.id.download_custom_preset_button_open);
        mPreparingDownloadImage = (ImageView) findViewById(R.id.download_custom_preset_icon);

        mInfiniteProgressBar.setVisibility(View.VISIBLE);
        mProgressBarPercent.setVisibility(View.GONE);
        mPreparingDownloadImage.setVisibility(View.VISIBLE);
        mCancelButton.setVisibility(View.GONE);
        mTryAgainButton.setVisibility(View.GONE);
        // INVISIBLE rather than GONE keeps the button's space in the layout, so the layout does
        // not jump when it appears.
        mDownloadButton.setVisibility(View.INVISIBLE);
        mDoubleArcProgressBar.setStyle(
                getResources().getColor(R.color.ldp_dp24_color_main_light),
                getResources().getColor(R.color.ldp_main_background_light),
                getResources().getDimensionPixelSize(R.dimen.space_x1by4),
                true,
                getResources().getColor(R.color.ldp_main_background_light)
        );
        mDoubleArcProgressBar.setProgress(false, 0.0f, 0);
        MiscUtils.setViewBackgroundTint(
                mDownloadButton,
                getResources().getColor(R.color.ldp_dp24_color_main));

        mPresetCardCoverImage = (WebImageView) findViewById(R.id.preset_list_cover_image);
        mPresetCardTextViewTitle = (TextView) findViewById(R.id.preset_list_item_title);
        mPresetCardTextViewCreatedBy = (TextView) findViewById(R.id.preset_list_item_created_by);
        mPresetCardNewLabel = (TextView) findViewById(R.id.preset_list_item_new_label);
        mPresetCardButtonMore = (LinearLayout) findViewById(R.id.preset_list_item_more);
        mPresetPremiumLabel = findViewById(R.id.preset_list_item_tag);

        // Math.random() is always below 1, so the index falls in 0 to length minus 1. For example,
        // with 5 colors a value of 0.99 gives index 4. The chosen color fills the cover until its
        // image loads.
        int color = Constants.LDP_MATERIAL_PALETTE_MAIN_COLORS
                [(int) (Math.random() * Constants.LDP_MATERIAL_PALETTE_MAIN_COLORS.length)];
        mPresetCardCoverImage.setLoadingDrawable(new ColorDrawable(color));

        // Starts the 50 ms progress poll. onAttachedToWindow removes this post before posting
        // again, so two polling chains never run at once.
        mHandler.post(mUpdateProgressRunnable);

        // Init interstitial ad
        mCanShowNativeAd = false;
        mInterstitialAd = new com.google.android.gms.ads.InterstitialAd(getContext());
        mInterstitialAd.setAdUnitId(Settings.LDP_DOWNLOAD_CUSTOM_PRESET_ADMOB_INTERSTITIAL_AD_UNIT_ID);

        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        AdmobUtils.configureTestDevices(adRequestBuilder);
        // onAdLoaded covers an ad that finishes loading after the download has started. In that
        // case the showInterstitial call in startPresetDownload found the ad not yet loaded and
        // did nothing.
        mInterstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdFailedToLoad(int syncCode) {
                super.onAdFailedToLoad(syncCode);
                MiscUtils.log("Interstitial ad failed to load on share screen: "+syncCode, true);
            }

            @Override
            public void onAdLoaded() {

                // Show the interstitial if the download is already running
                if (mCurrentState == DOWNLOAD_STATE_DOWNLOADING) {
                    showInterstitial();
                }
            }
        });

        // Subscribers never trigger a load, so isLoaded stays false and showInterstitial also
        // refuses for them.
        if (!getMainActivity().haveActiveSubscription())
            mInterstitialAd.loadAd(adRequestBuilder.build());
    }

    /**
     * Requires all of the following: not shown yet, mCanShowNativeAd false, no subscription, and
     * ad loaded. The shown flag is set even when Settings.NO_ADS blocks the show, so with NO_ADS
     * on every later call also returns early.
     */
    private void showInterstitial() {

        if (!mInterstitialWasShownDuringSession
                && !mCanShowNativeAd
                && !getMainActivity().haveActiveSubscription()
                && mInterstitialAd.isLoaded()
                ) {

            // The interstitial is shown at most once per screen instance
            mInterstitialWasShownDuringSession = true;
            if (!Settings.NO_ADS) {
                mInterstitialAd.show();
            }
        }
    }

    /**
     * Entry point for a known preset id. It forces the manual Download button, resets the UI, then
     * fetches the config. tryAgain from the PREPARING step and onRestoreInstanceState also come
     * through here, so those paths also require a tap.
     */
    public void setCustomPresetData(String customPresetId, String customPresetName, String customPresetAuthor) {
        MiscUtils.log("[DownloadCustomPresetFragment] Custom preset data is set: customPresetId: "+customPresetId
                +", customPresetName: "+customPresetName
                +", customPresetAuthor: "+customPresetAuthor
                , false);

        mShowDownloadButtonExplicit = true;

        mCustomPresetId = customPresetId;
        mCustomPresetName = customPresetName;
        mCustomPresetAuthor = customPresetAuthor;

        setInitialUiState();
        startDownloadProcess();
    }

    /**
     * This only has an effect when called after setCustomPresetData, which sets the flag back to
     * true, and before showDownloadUi reads it.
     */
    public void enableAutoDownload() {
        mShowDownloadButtonExplicit = false;
    }

    /**
     * Entry point for a branch link. It stores the link and key, then asks the server for the
     * preset id, name and author before the normal config fetch.
     */
    public void setBranchLink(String branchLink, String branchApiLiveKey) {

        mBranchLink = branchLink;
        mBranchApiLiveKey = branchApiLiveKey;
        setInitialUiState();
        startGetBranchInfoProcess();
    }

    /**
     * The title shows mCustomPresetName. In the branch flow that is still "" at this point;
     * startDownloadProcess sets the title again once the real name is known.
     */
    private void setInitialUiState() {

        mInfiniteProgressBar.setVisibility(View.VISIBLE);
        mProgressBarPercent.setVisibility(View.GONE);
        mPreparingDownloadImage.setVisibility(View.VISIBLE);
        mCancelButton.setVisibility(View.GONE);
        mDownloadButton.setVisibility(View.INVISIBLE);
        mTryAgainButton.setVisibility(View.GONE);

        mPresetCardNewLabel.setVisibility(View.GONE);
        mPresetCardButtonMore.setVisibility(View.GONE);
        mPresetCardTextViewTitle.setText(mCustomPresetName);
        mPresetCardTextViewCreatedBy.setText("");
        mPresetPremiumLabel.setVisibility(View.GONE);
    }

    /**
     * Shared failure path for every step. It saves the current step in mLastState, switches to
     * ERROR, resets progress and the worker, shows only Try again, and deletes a half-built preset
     * folder.
     */
    private void riseError(String errorText) {
        mLastState = mCurrentState;
        mCurrentState = DOWNLOAD_STATE_ERROR;

        MiscUtils.log("Raised error while uploading preset: "+errorText, true);

        mDoubleArcProgressBar.setProgress(false, 0.0f, 0);
        mProgressBarPercent.setText("");
        mInfiniteProgressBar.setVisibility(View.GONE);
        mProgressBarPercent.setVisibility(View.GONE);
        mPreparingDownloadImage.setVisibility(View.VISIBLE);

        ToastFactory.makeText(getContext(), errorText, Toast.LENGTH_LONG).show();
        mCustomPresetsServerWorker.reset();
        mTryAgainButton.setVisibility(View.VISIBLE);
        mCancelButton.setVisibility(View.GONE);
        mDownloadButton.setVisibility(View.INVISIBLE);
        // Clearing this stops the progress poll from writing percentages after a failure, even if
        // the state later returns to DOWNLOADING.
        mIsZipDownloadInProgress = false;

        removeUnfinishedFiles();
    }

    // If downloading was aborted (by user or by error) - remove folder with unfinished downloads
    private void removeUnfinishedFiles() {
        // For example, a zip download that fails after startPresetDownload created the folder
        // deletes the folder. After a successful unzip, mIsDownloadCompleted keeps it in place.
        // The created flag is cleared so a second call does nothing.
        if (mArePresetDownloadDirsCreated && !mIsDownloadCompleted) {
            FileSystemUtils.deleteDirectoryRecursive(new File(mCustomPresetDirPath));
            mArePresetDownloadDirsCreated = false;
        }
    }

    /**
     * Resumes at the step that failed. PREPARING refetches the config. UI_SHOWN and DOWNLOADING
     * rebuild the download UI and start the download. GET_BRANCH_INFO resolves the link again. Any
     * other value raises a new error.
     */
    private void tryAgain() {
        mTryAgainButton.setVisibility(View.GONE);

        switch (mLastState) {
            case DOWNLOAD_STATE_PREPARING:
                setCustomPresetData(mCustomPresetId, mCustomPresetName, mCustomPresetAuthor);
                break;
            case DOWNLOAD_STATE_DOWNLOAD_UI_SHOWN:
            case DOWNLOAD_STATE_DOWNLOADING:
                // riseError left the state at ERROR, so startPresetDownload passes its guard. When
                // auto-download is on, showDownloadUi's own click already moves the state to
                // DOWNLOADING, and the next line then returns at the guard, so only one download
                // runs.
                showDownloadUi();
                startPresetDownload();
                break;
            case DOWNLOAD_STATE_GET_BRANCH_INFO:
                startGetBranchInfoProcess();
                break;
            default:
                MiscUtils.log("Developer error: inconsistent state", true);
                riseError("Developer error: inconsistent application state.");
        }
    }

    /**
     * Sets auto-download so a link leads straight into the download. The callback fails on a
     * worker error or a missing "data" object. Otherwise it fills id, name and author and
     * continues with startDownloadProcess.
     */
    private void startGetBranchInfoProcess() {
        mShowDownloadButtonExplicit = false;

        mInfiniteProgressBar.setVisibility(View.VISIBLE);
        mCurrentState = DOWNLOAD_STATE_GET_BRANCH_INFO;
        mDescriptionText.setVisibility(View.VISIBLE);
        mDescriptionText.setText(
                getResources().getString(
                        R.string.download_custom_preset_branch_link_retrieving,
                        mBranchLink));

        mCustomPresetsServerWorker.getBranchLinkInfoConfig(mBranchLink, mBranchApiLiveKey, new Runnable() {
            @Override
            public void run() {

                // If something failed during download
                if (mCustomPresetsServerWorker.hasError()) {
                    // Worker errors, such as a failed connection, are wrapped in the branch-link
                    // error string along with the worker's last exception text.
                    riseError(
                            getResources().getString(
                                    R.string.download_custom_preset_branch_link_error,
                                    mCustomPresetsServerWorker.getLastExceptionText())
                    );

                    GoogleAnalyticsUtil.trackCustomPresetFailedToGetInfo(getContext(), "Unable to get branch link: "+mCustomPresetsServerWorker.getLastExceptionText());

                    return;
                }

                JSONObject responseJSON = mCustomPresetsServerWorker.getResultObject();
                MiscUtils.log("LINK DATA: "+responseJSON.toString(), false);

                // If server didn't return a data section
                if (!responseJSON.has(BRANCH_SERVER_RESPONSE_DATA)) {

                    // A reply without "data" is treated as a bad link. The user sees a fixed
                    // reason inside the branch-link error text.
                    String errorText = getResources().getString(
                            R.string.download_custom_preset_branch_link_error,
                            getResources().getString(R.string.download_custom_preset_branch_link_error_text,
                                    "No 'data' section is server response")
                    );

                    GoogleAnalyticsUtil.trackCustomPresetFailedToGetInfo(getContext(), "Failed to fetch info: "+mBranchLink+", branch server didn't return any preset data (maybe link has typo?)");
                    riseError(errorText);

                    return;
                }

                try {
                    JSONObject dataSectionJSON = responseJSON.getJSONObject(BRANCH_SERVER_RESPONSE_DATA);

                    // All three keys are required. Any missing key throws JSONException, which the
                    // catch below reports instead of continuing.
                    mCustomPresetId = dataSectionJSON.getString("custom_preset_id");
                    mCustomPresetName = dataSectionJSON.getString("custom_preset_name");
                    mCustomPresetAuthor = dataSectionJSON.getString("author_name");

                    startDownloadProcess();
                } catch (JSONException e) {
                    e.printStackTrace();

                    riseError(
                            getResources().getString(
                                    R.string.download_custom_preset_branch_link_error,
                                    TextUtils.getErrorMessageFromException(e)
                            )
                    );

                    GoogleAnalyticsUtil.trackCustomPresetFailedToGetInfo(getContext(), "Error parsing JSON: "+e.toString());
                }
            }
        });
    }

    /**
     * Shows the preset card and author line, then fetches the config. The reply is rejected if it
     * contains an "error" object, cannot be parsed, or produces a config whose isValid is false.
     * Only a valid config reaches showDownloadUi.
     */
    private void startDownloadProcess() {
        mCurrentState = DOWNLOAD_STATE_PREPARING;
        mDescriptionText.setVisibility(View.VISIBLE);

        mPresetCardView.setVisibility(View.VISIBLE);
        mPresetCardTextViewTitle.setText(mCustomPresetName);

        String descriptionText = getResources().getString(R.string.download_custom_preset_description, mCustomPresetAuthor);
        // The color span covers the last author-length characters of the formatted text. For
        // example, a 14-character string with the author "Ann" gives a start of 11, so characters
        // 11 to 13 are colored.
        int authorStartIndex = descriptionText.length() - mCustomPresetAuthor.length();

        Spannable description = new SpannableString(descriptionText);
        description.setSpan(
                new ForegroundColorSpan(getResources().getColor(R.color.ldp_font_color_primary)),
                authorStartIndex,
                descriptionText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mDescriptionText.setText(description);

        GoogleAnalyticsUtil.trackCustomPresetStartedToGetInfo(getContext(), mCustomPresetName);

        mCustomPresetsServerWorker.getPresetConfig(mCustomPresetId, new Runnable() {
            @Override
            public void run() {
                // If something failed
                if (mCustomPresetsServerWorker.hasError()) {
                    riseError(
                            getResources().getString(
                                    R.string.download_custom_preset_generic_error,
                                    mCustomPresetsServerWorker.getLastExceptionText())
                    );

                    GoogleAnalyticsUtil.trackCustomPresetFailedToGetInfo(getContext(), "Error handling link: "+mCustomPresetsServerWorker.getLastExceptionText());

                    return;
                }

                JSONObject responseJSON = mCustomPresetsServerWorker.getResultObject();

                // If server answered with some error info
                if (responseJSON.has(SERVER_RESPONSE_ERROR)) {
                    // The error object must hold an int "code" and a string "message". Both are
                    // placed in the shown text, with the code converted to a string.
                    int errorCode;
                    String errorMessage;
                    try {
                        JSONObject errorSectionJSON = responseJSON.getJSONObject(SERVER_RESPONSE_ERROR);
                        errorCode = errorSectionJSON.getInt(SERVER_RESPONSE_ERROR_CODE);
                        errorMessage = errorSectionJSON.getString(SERVER_RESPONSE_ERROR_MESSAGE);
                    } catch (JSONException innerException) {
                        MiscUtils.log("Error while parsing server JSON response: "+innerException.toString(), true);

                        GoogleAnalyticsUtil.trackCustomPresetFailedToGetInfo(getContext(), "Error parsing JSON: "+innerException.toString());
                        // If the error object itself is malformed, the parsing exception's message
                        // is shown instead of the server's message.
                        riseError(TextUtils.getErrorMessageFromException(innerException));

                        return;
                    }

                    riseError(
                            getResources().getString(
                                    R.string.download_custom_preset_download_config_error,
                                    ""+errorCode,
                                    errorMessage
                            )
                    );

                    GoogleAnalyticsUtil.trackCustomPresetFailedToGetInfo(getContext(), "Server returned error: "+errorCode+", "+errorMessage);

                    return;
                }

                GoogleAnalyticsUtil.trackCustomPresetFinishedToGetInfo(getContext(), mCustomPresetName);

                // Preset config info is OK, parse it
                GoogleAnalyticsUtil.trackCustomPresetStartedToParseConfig(getContext(), mCustomPresetName);
                // An invalid config is turned into a JSONException, so it takes the same catch
                // path, message and analytics event as a parse failure.
                mPresetConfigInfo = new PresetConfigInfo();
                try {
                    mPresetConfigInfo.parseFromJSONObject(responseJSON);
                    mPresetConfig = new PresetConfig(mPresetConfigInfo);
                    if (!mPresetConfig.isValid()) {
                        MiscUtils.log("[DOWNLOAD CUSTOM PRESET] error in downloaded config from server, going" +
                                "to throw exception. Config: "+responseJSON, true);

                        throw new JSONException(
                                getResources().getString(R.string.error_parsing_custom_preset_config)
                        );
                    }

                    GoogleAnalyticsUtil.trackCustomPresetFinishedToParseConfig(getContext(), mCustomPresetName);
                    showDownloadUi();
                } catch (JSONException e) {
                    riseError(
                            getResources().getString(
                                    R.string.download_custom_preset_parse_config_error,
                                    TextUtils.getErrorMessageFromException(e)
                            )
                    );

                    GoogleAnalyticsUtil.trackCustomPresetFailedToParseConfig( getContext(), e.toString());
                    MiscUtils.log("Error parsing preset config returned from server. id: "+mCustomPresetId+", error: "+e.toString()+", config: "+responseJSON, true);

                    return;
                }
            }
        });
    }


    /**
     * Marks the config as ready, shows the Download button and fills the card with the creation
     * date and cover. When auto-download is on, it triggers the button at once.
     */
    private void showDownloadUi() {
        mCurrentState = DOWNLOAD_STATE_DOWNLOAD_UI_SHOWN;
        mProgressBarPercent.setVisibility(View.GONE);
        mCancelButton.setVisibility(View.GONE);
        mTryAgainButton.setVisibility(View.GONE);
        mInfiniteProgressBar.setVisibility(View.GONE);
        mDownloadButton.setVisibility(View.VISIBLE);
        // The listener is replaced on each call. A tap starts the download only if the
        // storage-permission check returns true; otherwise the tap returns without starting
        // anything.
        mDownloadButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Stop here if storage permissions are not granted yet
                if (!getMainActivity().checkExternalStoragePermissions(
                        7,
                        null,
                        false
                )) {
                    return;
                }

                startPresetDownload();
            }
        });

        // Show preset card
        SimpleDateFormat createdDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        // The creation date string is read with the pattern yyyyMMdd_HHmmss and shown in the
        // device's default date format.
        // If the string does not match the pattern, it is shown as it is.
        java.util.Date parsedCreatedDate = createdDateFormat.parse(mPresetConfigInfo.getCreationDateString(), new ParsePosition(0));
        // parse with a ParsePosition returns null on failure instead of throwing ParseException,
        // which is what allows the raw-string fallback.
        String createdDate = parsedCreatedDate != null
                ? SimpleDateFormat.getDateInstance().format(parsedCreatedDate)
                : mPresetConfigInfo.getCreationDateString();
        mPresetCardTextViewCreatedBy.setText(getResources().getString(R.string.download_custom_preset_created_date, createdDate));
        mPresetCardCoverImage.setImageUrl(mPresetConfigInfo.getCoverImage());

        if (!mShowDownloadButtonExplicit) {
            // performClick runs the listener set above, so auto-download goes through the same
            // permission check as a manual tap.
            mDownloadButton.performClick();
        }
    }

    /**
     * This runnable reposts itself every 50 ms from the constructor or attach until recycle(), in every state. It only
     * updates the UI while the zip is downloading or unzipping.
     */
    private Runnable mUpdateProgressRunnable = new Runnable() {
        // The percentage is half download plus half unzip. For example, a completed download (100)
        // and an unzip at 40 give 50 + 20 = 70%, which is a coefficient of 0.7 on the arc.
        @Override public void run() {
            if (mCurrentState == DOWNLOAD_STATE_DOWNLOADING && mIsZipDownloadInProgress) {
                float progressCoef = ((mCustomPresetsServerWorker.getCurrentFileDownloadProgress() / 2.0f + mCustomPresetsServerWorker.getUnzipProgress() / 2.0f)) / 100.0f;
                mDoubleArcProgressBar.setProgress(false, progressCoef, 0);
                mProgressBarPercent.setText((mCustomPresetsServerWorker.getCurrentFileDownloadProgress() / 2 + mCustomPresetsServerWorker.getUnzipProgress() / 2) + "%");
            }

            mHandler.postDelayed(mUpdateProgressRunnable, 50);
        }
    };

    /**
     * Starts the on-disk work: choose and create the folder, download the cover, save the config,
     * then hand off to downloadPresetArchive. The guard ignores repeat calls while a download is
     * already running.
     */
    public void startPresetDownload() {
        if (mCurrentState == DOWNLOAD_STATE_DOWNLOADING) {
            return;
        }

        showInterstitial();

        mCurrentState = DOWNLOAD_STATE_DOWNLOADING;

        mDoubleArcProgressBar.setProgress(false, 0.0f, 0);
        mProgressBarPercent.setVisibility(View.GONE);
        mPreparingDownloadImage.setVisibility(View.VISIBLE);
        mCancelButton.setVisibility(View.VISIBLE);
        mTryAgainButton.setVisibility(View.GONE);
        mInfiniteProgressBar.setVisibility(View.GONE);
        mDownloadButton.setVisibility(View.INVISIBLE);

        boolean isPresetNameSuffixed = false;
        String customPresetsDirPath = getMainActivity().getCustomPresetsDir();
        File dir = new File(customPresetsDirPath, mPresetConfigInfo.getName());
        // If a preset folder with that name already exists, a new name from PadEditorUtils is used
        // instead. The flag makes sure the new name is also written into the config.
        if (dir.exists()) {
            // Don't overwrite - generate a unique name
            String presetName = PadEditorUtils.getSuggestedPresetName(mPresetConfigInfo.getName());

            dir = new File(customPresetsDirPath, presetName);
            isPresetNameSuffixed = true;
        }

        // The name comes from the server and is used as a path. A name that resolves outside the
        // presets folder, or resolves to the folder itself, is rejected before anything is
        // created.
        if (!isDirInsideBaseDir(new File(customPresetsDirPath), dir)) {
            riseError(
                    getResources().getString(
                            R.string.download_custom_preset_parse_config_error,
                            getResources().getString(R.string.error_parsing_custom_preset_config)
                    )
            );
            GoogleAnalyticsUtil.trackCustomPresetFailedToDownload(getContext(), "Invalid preset name: "+mPresetConfigInfo.getName());
            return;
        }

        // The flag is set right after creation. This is what lets removeUnfinishedFiles delete the
        // folder if any later step fails or the view detaches.
        dir.mkdirs();
        dir.mkdir();
        mArePresetDownloadDirsCreated = true;

        mCustomPresetDirPath = dir.getAbsolutePath();

        if (isPresetNameSuffixed)
            mPresetConfigInfo.setName(dir.getName());

        // Reset custom preset download info
        mPresetConfigInfo.deepLink = "";
        // Both fields are blanked on the info object before the cover callback saves it as
        // presetConfig.json.
        mPresetConfigInfo.customPresetId = "";

        GoogleAnalyticsUtil.trackCustomPresetStartedToDownload(getContext(), mCustomPresetName);
        // The cover goes into the preset folder first. Only after it succeeds is the config
        // written and the zip download started, so the config is never saved without the cover.
        mCustomPresetsServerWorker.downloadCustomPresetCover(mPresetConfigInfo.getCoverImage(), mCustomPresetDirPath, new Runnable() {
            @Override
            public void run() {

                // If something failed during download
                if (mCustomPresetsServerWorker.hasError()) {
                    riseError(
                            getResources().getString(
                                    R.string.download_custom_preset_generic_error,
                                    mCustomPresetsServerWorker.getLastExceptionText())
                    );

                    GoogleAnalyticsUtil.trackCustomPresetFailedToDownload(getContext(), "Failed to download cover (no connect?) "+mCustomPresetsServerWorker.getLastExceptionText());

                    return;
                }

                // Save preset config
                mPresetConfig.saveToJSON(new File(mCustomPresetDirPath, "presetConfig.json"),
                        mPresetConfigInfo.getName(),
                        mPresetConfigInfo,
                        mPresetConfigInfo.getCreatedBy());

                downloadPresetArchive();
            }
        });
    }

    /**
     * Compares canonical paths and appends a separator to the base. This way "/p/presets2" does
     * not pass as being inside "/p/presets", and "/p/presets" itself fails too. Any IOException
     * counts as outside.
     */
    private static boolean isDirInsideBaseDir(File baseDir, File dir) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String dirPath = dir.getCanonicalPath();
            return dirPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Turning on the flag and the percentage text here starts the visible progress display. The
     * zip from mPresetConfigInfo.getPath() is saved into the preset folder, and then the unzip
     * step runs.
     */
    private void downloadPresetArchive() {
        // Cover has finished downloading, now download preset .zip file and extract it
        mIsZipDownloadInProgress = true;
        mProgressBarPercent.setVisibility(View.VISIBLE);
        mPreparingDownloadImage.setVisibility(View.GONE);

        mCustomPresetsServerWorker.downloadCustomPresetZipFile(mPresetConfigInfo.getPath(), mCustomPresetDirPath, new Runnable() {
            @Override
            public void run() {

                // If something failed during download
                if (mCustomPresetsServerWorker.hasError()) {
                    riseError(
                            getResources().getString(
                                    R.string.download_custom_preset_generic_error,
                                    mCustomPresetsServerWorker.getLastExceptionText())
                    );

                    GoogleAnalyticsUtil.trackCustomPresetFailedToDownload(getContext(), "Failed to download zip (no connect?): "+mCustomPresetsServerWorker.getLastExceptionText());

                    return;
                }

                unzipDownloadedPresetArchive();
            }
        });
    }

    private void unzipDownloadedPresetArchive() {
        // File is downloaded, extract it
        File zipFile = new File(mCustomPresetDirPath, new File(mPresetConfigInfo.getPath()).getName());
        mCustomPresetsServerWorker.unzipPreset(zipFile, new File(mCustomPresetDirPath), new Runnable() {
            @Override
            public void run() {

                // If something failed during unzip
                if (mCustomPresetsServerWorker.hasError()) {
                    riseError(
                            getResources().getString(
                                    R.string.download_custom_preset_generic_error,
                                    mCustomPresetsServerWorker.getLastExceptionText())
                    );

                    GoogleAnalyticsUtil.trackCustomPresetFailedToDownload(getContext(), "Failed to unzip: "+mCustomPresetsServerWorker.getLastExceptionText());

                    return;
                }
                // Preset .zip was unzipped to the target directory, delete .zip
                zipFile.delete();

                // Download is completed successfully
                mIsDownloadCompleted = true;

                // Refresh custom preset list
                getMainActivity().onCustomPresetListChanged();

                // From here the preset counts as installed. Cancel is hidden and Open becomes
                // available, which leads to the same handler as the dialog button.
                mCancelButton.setVisibility(View.GONE);
                mOpenButton.setVisibility(View.VISIBLE);
                mOpenButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleOpenButtonClick();
                    }
                });

                // Make sure to register download in feed stats
                getMainActivity().mFeedStatsServerWorker.runTask(1,
                        new ServerWorker.OnTaskCompletedListener() {
                    @Override
                    public void onTaskSuccess(JSONObject responseJSON) {
                        String postId;
                        int newPostDownloads;
                        try {
                            // Reads the preset id and the new download count from the stats reply,
                            // then forwards both to every live feed worker. A malformed reply is
                            // only logged.
                            postId = responseJSON.getString(SERVER_RESPONSE_CUSTOM_PRESET_ID);
                            newPostDownloads = responseJSON.getInt("countOfDownloads");
                        } catch (JSONException e) {
                            MiscUtils.log("[FEED STATS] Malformed JSON returned for like request", true);
                            return;
                        }

                        // Let's forward new downloads number to all alive feed workers
                        ((MainApplication) getMainActivity().getApplication()).getFeedWorkersPool()
                                .runActionForAllFeedWorkers(
                                        new FeedWorkersPool.ActionForFeedWorker() {
                                            @Override
                                            public void runAction(FeedWorker feedWorker) {
                                                feedWorker.onPostDownloadsUpdated(postId, newPostDownloads);
                                            }
                                        }
                                );
                    }

                    @Override
                    public void onTaskFailed(String errorText, ServerErrorData errorData) {
                        // A failure here is only logged; the download already counts as completed
                        // and nothing is rolled back.
                        MiscUtils.log("Failed to register download of preset id "+mCustomPresetId+", error: "+errorText, true);
                    }
                }, getMainActivity().getCurrentlyLoggedInUserId(), mCustomPresetId);

                GoogleAnalyticsUtil.trackCustomPresetFinishedToDownload(getContext(), mCustomPresetName);
                // This is a second chance for the interstitial. It shows only if the ad was not
                // shown when the download started and has loaded since then.
                showInterstitial();

                // The dialog's only button opens the preset. Dismissing the dialog leaves the Open
                // button on screen.
                new AlertDialog
                        .Builder(getContext())
                        .setTitle(getResources().getString(R.string.download_custom_preset_success_dialog_title))
                        .setMessage(getResources().getString(R.string.download_custom_preset_success_dialog_text, mPresetConfigInfo.getName()))
                        .setPositiveButton(
                                getResources().getString(R.string.download_custom_preset_success_dialog_open_button),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        handleOpenButtonClick();
                                    }
                                })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();

                GoogleAnalyticsUtil.trackCustomPresetGoingToBeOpened(getContext(), mCustomPresetName);

            }
        });
    }

    /**
     * Clears the back stack before loading the preset, so navigating back does not return to this
     * download screen.
     */
    private void handleOpenButtonClick() {
        getMainActivity().clearFragmentTypeBackStackAndAddFragments();
        NewOpenPresetListAdapter.loadCustomPreset(getMainActivity(), mCustomPresetDirPath, false);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Detaching cancels everything through recycle. Leaving mid-download stops the poll and
        // the worker and deletes the unfinished folder.
        super.onDetachedFromWindow();
        MiscUtils.log("Exiting share screen, asyncTasks cancelled", true);
        recycle();
    }

    /**
     * Stops the progress poll, releases the worker and removes unfinished files. It keeps the
     * folder once mIsDownloadCompleted is set.
     */
    public void recycle() {
        mHandler.removeCallbacks(mUpdateProgressRunnable);
        mCustomPresetsServerWorker.recycle();
        removeUnfinishedFiles();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The removal first keeps the constructor's post and this one from becoming two 50 ms
        // chains after a detach and reattach.
        mHandler.removeCallbacks(mUpdateProgressRunnable);
        mHandler.post(mUpdateProgressRunnable);
    }


    // Handle activity recreation
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves only what is needed to restart a flow from its start, not progress or the current
        // step. A restored screen therefore begins the download over again.
        super.onSaveInstanceState(outState);
        MiscUtils.log("[DownloadCustomPresetFragment] onSaveInstanceState called", false);

        outState.putString("custom_preset_id", mCustomPresetId);
        outState.putString("custom_preset_name", mCustomPresetName);
        outState.putString("author_name", mCustomPresetAuthor);
        outState.putString("PARAM_BRANCH_LINK", mBranchLink);
        outState.putString("PARAM_BRANCH_API_KEY", mBranchApiLiveKey);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        MiscUtils.log("[DownloadCustomPresetFragment] onRestoreInstanceState called", false);

        // An empty saved id means no preset id was ever resolved, so the branch flow runs again.
        // Otherwise the known-id flow restarts and requires a manual Download tap.
        if (savedInstanceState.getString("custom_preset_id").equals("")) {
            mBranchLink = savedInstanceState.getString(PARAM_BRANCH_LINK);
            mBranchApiLiveKey = savedInstanceState.getString(PARAM_BRANCH_API_KEY);
            setBranchLink(mBranchLink, mBranchApiLiveKey);
        } else {
            setCustomPresetData(
                    savedInstanceState.getString("custom_preset_id"),
                    savedInstanceState.getString("custom_preset_name"),
                    savedInstanceState.getString("author_name")
            );
        }
    }

}
