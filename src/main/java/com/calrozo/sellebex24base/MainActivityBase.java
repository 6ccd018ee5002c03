/*
 * Base activity for the main screen. It hosts the pads screen and one container for menu pages,
 * and it wires up the workers, dialogs, audio player and storage those need. onCreate builds the
 * app structure, login worker, Realm and message dialog, then starts a background LoadingThread.
 * That thread waits until onboarding is marked complete and runs initMainActivity, which prepares
 * storage, workers, dialogs and the audio player before posting page setup and the first preset
 * load to the UI thread. Pages are swapped by integer type through replaceFragment, and a list of
 * earlier types acts as a backstack. onDestroy raises a volatile destroyed flag that loading
 * checks between stages, then releases the components under a shared lock.
 */
package com.calrozo.sellebex24base;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import androidx.fragment.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.batch.android.Batch;
import com.batch.android.BatchUnlockListener;
import com.batch.android.Offer;
import com.calrozo.FileSystemHelper;
import com.calrozo.sellebex24base.audioPlayer.AudioPlayerInterface;
import com.calrozo.sellebex24base.eventListeners.OnAnyEventListener;
import com.calrozo.sellebex24base.eventListeners.OnBooleanClickListener;
import com.calrozo.sellebex24base.eventListeners.OnInputProvidedListener;
import com.calrozo.sellebex24base.fragments.AbstractMenuFragment;
import com.calrozo.sellebex24base.fragments.AccountContainerFragment;
import com.calrozo.sellebex24base.fragments.ArtistProfileFragment;
import com.calrozo.sellebex24base.fragments.ArtistSoundCloudListFragment;
import com.calrozo.sellebex24base.fragments.ArtistVideoFeedFragment;
import com.calrozo.sellebex24base.fragments.BuyCoinsFragment;
import com.calrozo.sellebex24base.fragments.CommunityFragment;
import com.calrozo.sellebex24base.fragments.EmptyFragment;
import com.calrozo.sellebex24base.fragments.LoginButtonWorkerInterface;
import com.calrozo.sellebex24base.fragments.NewMenuFragment;
import com.calrozo.sellebex24base.fragments.PreviewPresetFragment;
import com.calrozo.sellebex24base.fragments.PreviewPresetFragmentBase;
import com.calrozo.sellebex24base.fragments.RecordsFragment;
import com.calrozo.sellebex24base.fragments.SettingsFragment;
import com.calrozo.sellebex24base.fragments.VideoFeedFragment;
import com.calrozo.sellebex24base.fragments.WebViewFragment;
import com.calrozo.sellebex24base.padsEditor.EnterTextDialog;
import com.calrozo.sellebex24base.padsEditor.ProjectsFragment;
import com.calrozo.sellebex24base.padsScreen.PadsScreenInterface;
import com.calrozo.sellebex24base.util.AdmobUtils;
import com.calrozo.sellebex24base.util.InitialPresetDataProvider;
import com.calrozo.sellebex24base.videoFeed.VideoFeedWorker;
import com.calrozo.sellebex24base.views.dialogs.DownloadingDialog;
import com.calrozo.sellebex24base.views.dialogs.MessageDialog;
import com.calrozo.sellebex24base.views.dialogs.PromoCodeDialog;
import com.calrozo.sellebex24base.views.dialogs.SaveShareRecordDialog;
import com.calrozo.sellebex24base.views.widgets.FrameByFrameAnimationView;
import com.calrozo.sellebex24base.views.widgets.MainMenuImageFlipper.MainMenuImageFlipperWorker;
import com.calrozo.sellebex24base.views.widgets.SnowAnimationPanel;
import com.calrozo.sellebex24base.workers.AbstractLoginWorker;
import com.calrozo.sellebex24base.workers.BranchAndDeepLinkWorker;
import com.calrozo.sellebex24base.workers.CoinTasksWorker;
import com.calrozo.sellebex24base.workers.FeedbackWorker;
import com.calrozo.sellebex24base.workers.RewardedVideoWorker;
import com.calrozo.sellebex24configs.AppStructure;
import com.calrozo.sellebex24configs.ServerWorker;
import com.calrozo.sellebex24configs.artistsProfileEngine.ArtistProfileWorker;
import com.calrozo.sellebex24configs.presetsEngine.PresetsDataSet;
import com.calrozo.sellebex24configs.presetsEngine.PresetsDataSetProvider;
import com.calrozo.sellebex24configs.presetsEngine.PresetsDownloadQueue;
import com.calrozo.sellebex24configs.presetsEngine.PresetsListWorker;
import com.calrozo.sellebex24configs.util.BatchHelper;
import com.calrozo.sellebex24constants.Constants;
import com.calrozo.sellebex24presets.CustomPresetConfigInfo;
import com.calrozo.sellebex24presets.PresetConfigInfo;
import com.calrozo.sellebex24soundlibrary.BundleParameterRunnable;
import com.calrozo.sellebex24soundlibrary.MemoryMeasuringThread;
import com.calrozo.sellebex24soundlibrary.MemoryStorage;
import com.calrozo.sellebex24soundlibrary.SoundPoolPadsPlayer;
import com.calrozo.googleanalyticslibrary.GoogleAnalyticsUtil;
import com.calrozo.myutillibrary.ShakeListener;
import com.calrozo.myutillibrary.VersionConfig;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.ToastFactory;
import com.calrozo.myutillibrary.systemUtils.MyThreadPool;

import freshApps.FreshAppsFragment;

import io.branch.referral.Branch;
import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements BatchUnlockListener so Batch can call onRedeemAutomaticOffer. The listener is
 * registered in onStart under the same build-version and SDK check that guards the other Batch
 * calls in this class.
 */
public abstract class MainActivityBase extends FragmentActivity implements BatchUnlockListener {

    /**
     * Preset id used when storage access is missing or when a project is opened from an intent
     * path; loadPresetWithInitialization looks it up in the data set.
     */
    public static final String DEFAULT_PRESET_ID = "1";
    protected static final int MY_PERMISSIONS_READ_WRITE_EXTERNAL_STORAGE = 1;
    protected static final int MY_PERMISSIONS_GET_ACCOUNTS = 2;
    /**
     * Action codes stored in mExternalStoragePermissionActionCode to remember what to do once
     * storage access arrives; onExternalStoragePermissionsGranted switches on them.
     */
    public static final int EXTERNAL_STORAGE_PERMISSION_ACTION_CODE_SHOW_RECORDS = 1;
    public static final int EXTERNAL_STORAGE_PERMISSION_ACTION_CODE_START_RECORD = 2;
    public static final int EXTERNAL_STORAGE_PERMISSION_ACTION_CODE_DOWNLOAD_PRESET = 3;
    public static final int EXTERNAL_STORAGE_PERMISSION_ACTION_CODE_SHOW_PADS_EDITOR = 4;
    public static final int EXTERNAL_STORAGE_PERMISSION_ACTION_CODE_SHOW_AUTO_CUT = 5;

    public static final int MIX_API_REQUESTCODE_PICKER = 1;
    public static final int MIX_API_REQUESTCODE_AUTOCUT = 2;
    public static final int MIX_API_REQUESTCODE_PICKER_FOR_EDITOR = 3;

    /**
     * Elapsed-realtime timestamp taken at the start of onCreate. Every TIME log line subtracts it
     * to report milliseconds since launch; it is static, so a newly created activity overwrites
     * it.
     */
    public static long appStartTime;

    protected OnAnyEventListener mIdolFilePickerCallback = null;
    protected boolean mPermissionReadWriteExternalStorageGranted = false;
    protected boolean mPermissionGetAccountsGranted = false;

    public PadsScreenInterface mPadsScreen;

    protected AppStructure mApp;

    protected String mLastOpenedPresetId;
    protected String mVisitedPresetsString = null;

    protected String mProjectsDir = null;
    protected DownloadingDialog mDownloadingDialog;
    protected MessageDialog mMessageDialog;

    /**
     * Page currently shown in mMenuContainer; it stays null until setupFragments runs
     * replaceFragment(0) on the UI thread.
     */
    protected AbstractMenuFragment mCurrentFragment = null;
    /**
     * Integer type of the shown page; 0 is the pads screen, for which the menu container is
     * hidden.
     */
    protected int mCurrentFragmentType = 0;
    /**
     * Types of earlier pages, oldest first. replaceFragment appends the type being left on forward
     * navigation and clears the list when moving to type 0; popPreviousFragmentType removes
     * entries from the end.
     */
    protected ArrayList<Integer> mFragmentTypeBackstack = new ArrayList<>();

    /**
     * Index into the presets data set that replaceFragment hands to the preview page for type 7.
     */
    protected int mPresetIndex;

    protected PresetsDownloadQueue mPresetsDownloadQueue;

    protected AbstractLoginWorker mLoginWorker;
    protected ServerWorker mServerWorker;
    protected PresetsListWorker mPresetsListWorker;
    protected VideoFeedWorker mVideoFeedWorker;
    protected BranchAndDeepLinkWorker mBranchAndDeepLinkWorker;
    protected RewardedVideoWorker mRewardedVideoWorker;
    public RewardedVideoWorker getRewardedVideoWorker() { return mRewardedVideoWorker;}
    protected ArtistProfileWorker mArtistProfileWorker;
    public boolean haveUserBeenLoggedIn() {return mApp.haveUserBeenLoggedIn();}

    /**
     * Set by riseInitializationFailure. onPause then stops after the shake listener and rewarded
     * video worker and leaves the audio player, deep-link worker and page untouched.
     */
    protected boolean mIsFailingWithInitializationError = false;

    protected FrameLayout mMenuContainer;

    public AudioPlayerInterface mAudioPlayer;

    protected LinearLayout mWaitRecordPanel;

    protected FeedbackWorker mFeedbackWorker;

    public ColorFilter mOrangeFilter;
    public ColorFilter mPurpleFilter;
    public ColorFilter mGreenFilter;

    protected CoinTasksWorker mCoinTasksWorker;

    protected String mWorkingDirectory = null;
    /**
     * Makes syncAppDataWithServer do its work only the first time the presets menu opens during
     * this activity's life.
     */
    private boolean mAreListsUpdated = false;

    protected Bitmap mSparklesAtlas = null;

    public boolean isPaused = false;
    /**
     * Written by onDestroy on the UI thread and read by LoadingThread and initMainActivity between
     * steps; it is volatile so the background thread sees the change and stops early.
     */
    protected volatile boolean mIsDestroyed = false;
    /**
     * Lock held by onDestroy for the whole teardown, so any code that synchronizes on it cannot
     * run in the middle of that teardown.
     */
    protected final Object mDestroyMutex = new Object();

    /**
     * When non-null and the storage flag is set, initMainActivity loads the project config from
     * this path and switches to DEFAULT_PRESET_ID.
     */
    protected String mProjectPathByIntent = null;

    protected boolean mIsFirstLaunch;

    /**
     * Polled every 500 ms by LoadingThread; nothing is loaded until setOnboardingCompleted sets
     * it.
     */
    private boolean mIsOnboardingCompleted = false;

    /**
     * Follow-up action for the next storage permission grant, one of the
     * EXTERNAL_STORAGE_PERMISSION_ACTION_CODE values; -1 means none.
     */
    protected int mExternalStoragePermissionActionCode = -1;
    /**
     * Preset id used only by the DOWNLOAD_PRESET action and cleared after that action is handled.
     */
    protected String mExternalStoragePermissionActionPresetId;

    /**
     * Custom project config picked in initMainActivity and read by loadPresetWithInitialization
     * when the start-up preset is loaded.
     */
    protected CustomPresetConfigInfo mCurrentCustomPresetConfigInfo = null;
    /**
     * Favourite preset ids in insertion order, mirrored to the "favourite_presets" preference as a
     * semicolon-terminated list.
     */
    protected ArrayList<String> mFavouritePresetIds = new ArrayList<>();

    protected NewMenuFragment mNewMenuFragment;

    protected MainMenuImageFlipperWorker mMainMenuImageFlipperWorker;
    protected SnowAnimationPanel mSnowAnimationPanel;
    protected ShakeListener mShakeListener;

    protected PromoCodeDialog mPromoCodeDialog;
    protected SaveShareRecordDialog mSaveRecordDialog;

    protected Runnable mShowWaitPanel;
    protected Runnable mHideWaitPanel;
    protected BundleParameterRunnable mUpdateWaitPanel;
    protected Runnable mStopRecordRunnable;
    protected Runnable mStartRecordRunnable;
    protected Runnable mShowSaveRecordDialogRunnable;
    protected MemoryMeasuringThread mMemoryMeasuringThread;
    protected EnterTextDialog mSaveProjectDialog;
    protected EnterTextDialog mChangeFileNameDialog;

    /**
     * Page type read back in onRestoreInstanceState; -1 when there was no saved state.
     */
    protected int mRestoredMenuType = -1;
    protected Bundle mSavedInstanceState = null;
    protected String mRestoredSaveRecordDialogFilePath = null;
    public String mIdolAutoCutActivityResultPath = null;

    /**
     * While this is false, onRedeemAutomaticOffer only hands the offer on and does not call
     * completeBatchApiRedeem.
     */
    protected boolean mIsLoadingCompletedAfterOnCreate = false;
    /**
     * Set when a deep link was opened at start-up; the next replaceFragment(0) clears it and loads
     * the preset at that point.
     */
    protected boolean mLoadPresetAfterNavigationToPadsScreen = false;


    /**
     * Returns the sound pool player only when VersionConfig.BUILD_VERSION is 1; other builds get
     * null, so callers must check. It needs mAudioPlayer, which is only created in
     * initMainActivity.
     */
    public SoundPoolPadsPlayer getSoundPoolPadsPlayer() {
        return VersionConfig.BUILD_VERSION == 1 ? (SoundPoolPadsPlayer)mAudioPlayer.getAudioPlayerInstance() : null;
    }

    public AudioPlayerInterface getAudioPlayer() {
        return mAudioPlayer;
    }

    /**
     * Subclass hooks. The audio player and pads screen are requested once during loading, in
     * initMainActivity and setupFragments; the login worker is requested in onCreate.
     */
    protected abstract AudioPlayerInterface getAudioPlayerRealization();

    abstract protected PadsScreenInterface getPadsScreenRealization();

    abstract public LoginButtonWorkerInterface getLoginButtonWorkerRealization();

    abstract public AbstractLoginWorker getLoginWorkerRealization();

    abstract protected boolean moveAssetsToSdCard();

    abstract protected boolean hadLastAddCoinsOperationFailed();

    abstract protected void addCoinsOnServer(int price, int presetId, boolean showMessage, boolean showToast);

    abstract protected void loadSoundPoolPlayerPresetAsync(PresetConfigInfo configInfo, PresetsDataSet dataSet,
                                                                        CustomPresetConfigInfo customPresetConfigInfo,
                                                                        boolean showWaitPanel, boolean useErrorDialog);

    abstract protected void showMessageDialog(String title, String message);

    abstract protected void showSaveRecordDialog(String tempFilePath);

    abstract public void markPresetVisited(String presetId);

    /**
     * Must return this activity as its MainActivity subclass; constructors and callbacks below
     * receive it in place of this.
     */
    abstract protected MainActivity getSubclassInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Taken before super.onCreate so the timing logs include the framework's own set-up time.
        appStartTime = SystemClock.elapsedRealtime();

        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        // Paired with MyThreadPool.recycle at the start of onDestroy.
        MyThreadPool.init();

        // Decided here from preferences; initMainActivity may later override it to false when a
        // BPM value is stored.
        mIsFirstLaunch = checkFirstLaunch();

        MiscUtils.log("TIME: onCreate super: " + (SystemClock.elapsedRealtime() - appStartTime), false);

        AdmobUtils.init(this);

        setupDebugUser();

        MiscUtils.log("TIME: onCreate setupDebugUser: " + (SystemClock.elapsedRealtime() - appStartTime), false);

        setContentView(R.layout.activity_main);

        MiscUtils.log("TIME: onCreate setContentView: " + (SystemClock.elapsedRealtime() - appStartTime), false);

        MiscUtils.logMemoryInfo();

        // One ServerWorker is shared by mApp and mCoinTasksWorker.
        mServerWorker = new ServerWorker();

        MiscUtils.log("TIME: onCreate ServerWorker: " + (SystemClock.elapsedRealtime() - appStartTime), false);

        // AppStructure takes abstract callbacks; this anonymous subclass forwards them to this
        // activity or to the subclass instance.
        mApp = new AppStructure(this, mServerWorker){
            @Override
            protected void crashlyticsSetString(String key, String value) {
                getSubclassInstance().crashlyticsSetString(key, value);
            }

            @Override
            public void onIsAdsRemovedValueReceived() {
                MainActivityBase.this.onIsAdsRemovedValueReceived();
            }

            @Override
            public void addDownloadedPresetToFeedbackWorker() {
                // mFeedbackWorker is only assigned in initMainActivity, so this forwarding relies
                // on loading having reached that point.
                mFeedbackWorker.addDownloadedPreset();
            }

            @Override
            public void notifyPresetDownloadDialogOnError(String presetId) {
                getSubclassInstance().notifyPresetDownloadDialogOnError(presetId);
            }

            @Override
            public void showMenu(int fragmentType, Object... params) {
            }

            @Override
            public void loadPresetAndLesson(String presetId, String lessonId) {
            }
        };

        mCoinTasksWorker = new CoinTasksWorker(getSubclassInstance(), mServerWorker);

        MiscUtils.log("TIME: onCreate CoinTasksWorker: " + (SystemClock.elapsedRealtime() - appStartTime), false);

        // The subclass supplies the login worker, and it must be initialised with mApp before any
        // sign-in call such as the one in onAccountsPermissionsGranted.
        mLoginWorker = getLoginWorkerRealization();
        mLoginWorker.initLoginWorker(mApp);

        MiscUtils.log("TIME: onCreate GooglePlayServicesWorker: " + (SystemClock.elapsedRealtime() - appStartTime), false);

        // Realm is initialised and its default configuration set on the UI thread before the
        // loading thread starts, so later code that opens the default Realm uses this
        // configuration.
        Realm.init(this);
        RealmConfiguration realmConfig =  new RealmConfiguration.Builder().build();
        Realm.setDefaultConfiguration(realmConfig);

        ToastFactory.initToastFactory();

        // Built here from a view already in the layout, unlike the dialogs that setupDialogs
        // creates later on the loading thread.
        View messageDialogView = findViewById(R.id.dialog_container_message);
        mMessageDialog = new MessageDialog(messageDialogView, getSubclassInstance());
        mMenuContainer = (FrameLayout) findViewById(R.id.main_activity_menu_container);

        // Created in onCreate rather than during loading, so onPause, onResume and onDestroy can
        // reach it from the first lifecycle call.
        mRewardedVideoWorker = new RewardedVideoWorker(mApp);

        // Called with action -1, so a grant resulting from this check triggers no follow-up
        // action.
        checkExternalStoragePermissions(-1, null, true);

        // Started last, after the layout is set and the views above have been looked up.
        startLoadingThread();
    }

    /**
     * Starts a new LoadingThread on each call; onCreate calls it once.
     */
    protected void startLoadingThread() {
        LoadingThread loadingThread = new LoadingThread();
        loadingThread.start();
    }

    public boolean checkExternalStoragePermissions(int actionCode, String presetId, boolean isCalledFromOnCreate) {

        MiscUtils.log("Invoked a stub method! checkExternalStoragePermissions", true);
        return false;
    }

    public boolean checkAccountsPermission() {
        MiscUtils.log("Invoked a stub method! checkAccountsPermission", true);
        return false;
    }

    protected void onExternalStoragePermissionsDenied() {

    }

    /**
     * Runs after the user grants storage access. It sets up storage-dependent objects without the
     * path that would close the activity on failure, then performs the remembered follow-up
     * action.
     */
    protected void onExternalStoragePermissionsGranted() {
        setupExternalStoragePermissionRelatedObjects(false);

        switch (mExternalStoragePermissionActionCode) {
            case EXTERNAL_STORAGE_PERMISSION_ACTION_CODE_SHOW_RECORDS:
                // Type 2 opens the records page as forward navigation.
                replaceFragment(2, false);
                break;
            case EXTERNAL_STORAGE_PERMISSION_ACTION_CODE_START_RECORD:
                mPadsScreen.startRecord();
                break;
            case EXTERNAL_STORAGE_PERMISSION_ACTION_CODE_DOWNLOAD_PRESET:
                // The current page is asked to download only when the preset is not yet on
                // storage; the remembered id is cleared in both cases.
                if (!FileSystemHelper.isPresetDownloaded(this, mExternalStoragePermissionActionPresetId, true)) {
                    Bundle params = new Bundle();
                    params.putString("PREVIEW_PRESET_FRAGMENT_DOWNLOAD_PRESET_ID", mExternalStoragePermissionActionPresetId);
                    getCurrentFragment().onExternalStoragePermissionGranted(params);
                }
                mExternalStoragePermissionActionPresetId = null;
                break;
            case EXTERNAL_STORAGE_PERMISSION_ACTION_CODE_SHOW_PADS_EDITOR:
                mPadsScreen.showPadsEditor();
                break;
            default:
                //nothing to do here
                break;
        }
    }

    /**
     * Relies on mLoginWorker having been initialised in onCreate.
     */
    protected void onAccountsPermissionsGranted() {
        mLoginWorker.beginUserInitiatedSignIn();
    }

    public boolean isExternalStoragePermissionAlreadyGranted() {
        return mPermissionReadWriteExternalStorageGranted;
    }

    public void setOnboardingCompleted() {
        mIsOnboardingCompleted = true;
    }

    /**
     * A first launch means the "presets_config_record" preference is missing or empty.
     */
    public boolean checkFirstLaunch() {
        return getPreferences(MainActivity.MODE_PRIVATE).getString("presets_config_record", "").equals("");
    }

    @Override
    public void onRestart() {
        super.onRestart();
        MiscUtils.log("Activity is in onRestart", false);
    }

    /**
     * Runs from replaceFragment when the presets menu opens. It refreshes the preset and video
     * lists, then settles a stored branch bonus, and only does this once per activity.
     */
    private void syncAppDataWithServer() {

        if (!mAreListsUpdated) {
            updatePresetsList();
            updatePlaylist(true);
            // The coin step needs a logged-in user and a previous add-coins call that did not
            // fail.
            if (!hadLastAddCoinsOperationFailed() && haveUserBeenLoggedIn()) {

                //update coins if branch.io bonus was applied
                SharedPreferences sp = getPreferences(MODE_PRIVATE);
                // The bonus is stored under "branch_bonus_coins"; a value of 0 leads to neither
                // branch below.
                int currentCoins = sp.getInt("branch_bonus_coins", 0);
                if (currentCoins > 0) {
                    SharedPreferences.Editor editor = sp.edit();
                    // The pending amount is committed synchronously before the server call. For
                    // example, a stored bonus of 50 writes pending 50 and then calls
                    // addCoinsOnServer(50, 0, false, false).
                    editor.putInt("branch_bonus_coins_pending", currentCoins);
                    editor.commit();

                    addCoinsOnServer(currentCoins, 0, false, false);
                }
                // A negative bonus only resets the pending value to 0 and sends nothing to the
                // server.
                if (currentCoins < 0) {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putInt("branch_bonus_coins_pending", 0);
                    editor.commit();
                }


            }
            // Set even when the coin step is skipped, so the lists are not refreshed again until
            // the activity is recreated.
            mAreListsUpdated = true;
        }
    }


    /**
     * Can be called from any thread, including the loading thread; the toast, the flag and finish
     * all run on the UI thread. The message is formatted into the memory_fatal_error string.
     */
    public void riseInitializationFailure(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastFactory.makeText(MainActivityBase.this, getString(R.string.memory_fatal_error, message),
                        Toast.LENGTH_LONG).show();

                // Set before finish so the onPause that follows skips most of its work.
                mIsFailingWithInitializationError = true;

                finish();
            }
        });
    }

    /**
     * Only logs. Debug builds log the flag; release builds also log the version name and code, and
     * a missing package just logs the exception.
     */
    private void setupDebugUser() {

        if (BuildConfig.DEBUG) {
            MiscUtils.log("BuildConfig.DEBUG = true", false);
        } else {
            MiscUtils.log("BuildConfig.DEBUG = false", false);

            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                String version = pInfo.versionName;
                int versionCode = pInfo.versionCode;

                MiscUtils.log(getPackageName() + ", version: " + version + ", version code: " + versionCode, false);

            } catch (PackageManager.NameNotFoundException e) {
                MiscUtils.log("Exception: " + e.getMessage(), true);
                e.printStackTrace();
            }
        }
    }

    private void setupWaitRecordPanel() {
        //init wait record panel
        mWaitRecordPanel = ((LinearLayout) findViewById(R.id.waitRecordPanel));
        // Setting a click listener makes the panel clickable, so taps on it are consumed and do
        // not reach the views beneath while it is shown.
        mWaitRecordPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    /**
     * Builds runnables that can be run from any thread. Each one reposts its work to the UI thread
     * and skips that work once the activity is finishing.
     */
    private void setupSoundPlayerRunnables() {
        mShowWaitPanel = new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Also checks for null because onDestroy clears mWaitRecordPanel.
                        if (mWaitRecordPanel != null && !isFinishing()) {
                            mWaitRecordPanel.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        };

        mHideWaitPanel = new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mWaitRecordPanel != null && !isFinishing()) {
                            mWaitRecordPanel.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }
        };

        mShowSaveRecordDialogRunnable = new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            // Passes null as the temp file path.
                            showSaveRecordDialog(null);
                        }
                    }
                });
            }
        };

        // Looked up once here and captured by the progress runnable below.
        final TextView tvProgress = (TextView) findViewById(R.id.waitRecordProgress);

        mUpdateWaitPanel = new BundleParameterRunnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (!isFinishing()) {
                            // Reads the percent from the runnable's bundle; a progress value of 42
                            // shows the progress label followed by " 42%".
                            tvProgress.setText(getString(R.string.progress) + " "
                                    + getBundle().getInt(Constants.LDP_BUNDLE_NAME_PROGRESS) + "%");
                        }
                    }
                });
            }
        };
    }

    //returns true on successful finish, false otherwise
    private boolean setupWorkingDirectory(boolean allowRiseFailure) {

        // Cleared first, so a failed lookup leaves the working directory null rather than a stale
        // path.
        mWorkingDirectory = null;

        // Success requires getSpecialDirectory to return non-null; with allowRiseFailure a null
        // result also closes the activity through riseInitializationFailure.
        File externalDir = FileSystemHelper.getSpecialDirectory("/Download/");

        if (externalDir == null) {
            if (allowRiseFailure) {
                riseInitializationFailure("Downloads dir is null");
            }

            MiscUtils.log("External dir is null", true);
            return false;

        } else {
            mWorkingDirectory = externalDir.getAbsolutePath();
        }
        return true;
    }

    /**
     * Runs on the loading thread. The download queue must exist before setupDialogs, because the
     * downloading dialog is given that queue.
     */
    protected void setupWorkers(final MainActivity mainActivity) {

        MiscUtils.log("Creating workers... ", false);

        mPresetsDownloadQueue = new PresetsDownloadQueue(mApp);
        MiscUtils.log("TIME: onCreate PresetsDownloadQueue: " + (SystemClock.elapsedRealtime() - appStartTime), false);

        mVideoFeedWorker = new VideoFeedWorker(getSubclassInstance());
        MiscUtils.log("TIME: onCreate VideoFeedWorker: " + (SystemClock.elapsedRealtime() - appStartTime), false);

        // The artist profile worker is created and started only when
        // VersionConfig.NO_ARTIST_PROFILE is false; otherwise getArtistProfileWorker returns null.
        if (!VersionConfig.NO_ARTIST_PROFILE) {
            mArtistProfileWorker = new ArtistProfileWorker(mApp);
            mArtistProfileWorker.startArtistsProfileUpdate();
        }
        MiscUtils.log("TIME: onCreate ArtistProfileWorker: " + (SystemClock.elapsedRealtime() - appStartTime), false);
    }

    /**
     * Runs on the loading thread after setupWorkers and binds each dialog to a container view
     * already in the layout.
     */
    private void setupDialogs(MainActivity mainActivity) {
        MiscUtils.log("Loading dialogs... ", false);

        View promoCodeDialogView = findViewById(R.id.dialog_container_enter_promo_code);
        View downloadingDialogView = findViewById(R.id.dialog_container_downloading);
        View saveRecordDialogView = findViewById(R.id.dialog_container_save_record);
        View saveProjectDialogView = findViewById(R.id.dialog_container_enter_text_generic);

        mPromoCodeDialog = new PromoCodeDialog(promoCodeDialogView, mainActivity);
        mSaveRecordDialog = new SaveShareRecordDialog(saveRecordDialogView, mainActivity);
        mDownloadingDialog = new DownloadingDialog(downloadingDialogView, mainActivity, mPresetsDownloadQueue);
        // The save-project and change-file-name dialogs share one container view and differ only
        // in the titles passed in.
        mSaveProjectDialog = new EnterTextDialog(saveProjectDialogView, mainActivity,
                getString(R.string.dialog_save_project_title), getString(R.string.dialog_name));
        mChangeFileNameDialog = new EnterTextDialog(saveProjectDialogView, mainActivity,
                getString(R.string.dialog_change_filename_title), getString(R.string.dialog_change_filename_small_title));
    }

    /**
     * Runs on the UI thread from the runnable posted by initMainActivity, after mAudioPlayer has
     * been created.
     */
    private void setupFragments(final MainActivity mainActivity) {
        MiscUtils.log("Initializing pads fragment... ", false);
        mPadsScreen = getPadsScreenRealization();

        // Handed to the memory measuring thread so it can stop recording with the flag set to
        // true; the regular stop runnable below passes false.
        final Runnable stopRecordImmediateRunnable = new Runnable() {
            @Override
            public void run() {
                mAudioPlayer.stopRecording(true);
            }
        };

        mStopRecordRunnable = new Runnable() {
            @Override
            public void run() {
                mAudioPlayer.stopRecording(false);
            }
        };

        // Each run starts a fresh MemoryMeasuringThread on the SD card path and replaces the
        // reference to any earlier one.
        mStartRecordRunnable = new Runnable() {
            @Override
            public void run() {
                mMemoryMeasuringThread = new MemoryMeasuringThread(MemoryStorage.getSdCardPath(), mainActivity, stopRecordImmediateRunnable);
                mMemoryMeasuringThread.start();
            }
        };

        MiscUtils.log("Initialization of fragments completed.", false);

        // Shows the pads screen with the menu container hidden and an empty backstack. The
        // deep-link flag is not yet set when this runs, so this call loads no preset.
        replaceFragment(0, false);
    }

    /**
     * Returns null when artist profiles are disabled.
     */
    public ArtistProfileWorker getArtistProfileWorker(){
        return mArtistProfileWorker;
    }

    /**
     * @param allowRiseFailure
     * @return true if everything went well; false if something went wrong
     */
    private boolean setupExternalStoragePermissionRelatedObjects(boolean allowRiseFailure) {

        //if file system helper library is not initialized, initialize it right here; return true if successful
        if (FileSystemHelper.initFileSystemUtils(this, getString(R.string.memory_error))) {

            // Steps run in order: projects dir, working dir, temp downloads cleanup, asset move,
            // then notifying the audio player. A failed lookup returns false, and with
            // allowRiseFailure true, as from initMainActivity, it also closes the activity; the
            // grant callback passes false, so a failure there only logs.
            File currentProjectDir = FileSystemHelper.getSpecialDirectory("/projects/");

            if (currentProjectDir == null) {
                if (allowRiseFailure) {
                    riseInitializationFailure("currentProjectDir is null");
                }

                MiscUtils.log("currentProjectDir dir is null (may be SD card error?)", true);
                return false;
            } else {
                mProjectsDir = currentProjectDir.getAbsolutePath();
            }

            // Stops if the activity was destroyed meanwhile, since this method also runs on the
            // loading thread.
            if (mIsDestroyed || !setupWorkingDirectory(allowRiseFailure)) {
                return false;
            }
            MiscUtils.log("TIME: onCreate work with directories: " + (SystemClock.elapsedRealtime() - appStartTime), false);

            if (mIsDestroyed) {
                return false;
            }

            //############################# Clear temp directory here ###########################################
            MiscUtils.log("Clearing temp directory... ", false);
            FileSystemHelper.clearTempDownloadsDirectory();
            MiscUtils.log("TIME: onCreate clear temp dir: " + (SystemClock.elapsedRealtime() - appStartTime), false);

            //############################# Move assets here ####################################################
            moveAssetsToSdCard();

            //############################ letting audio player to decide what to do with the new SD card permission ########
            if (mAudioPlayer != null) {
                // Skipped when the player does not exist yet, as during initMainActivity, which
                // creates the player only after this method; otherwise the player receives the
                // working directory.
                mAudioPlayer.onPermissionToReadExternalStorageGranted(mWorkingDirectory);
            }
        } else {

            if (allowRiseFailure) {
                riseInitializationFailure("External files dir is null");
            }

            MiscUtils.log("External app dir is null (may be SD card error?)", true);

            return false;
        }

        return true;
    }


    @Override
    public void onPause() {
        super.onPause();

        MiscUtils.log("MainActivity is onPause " + getTaskId(), false);

        isPaused = true;

        // Shake detection and rewarded video are paused even after an initialization failure; the
        // components after the early return may not exist in that case.
        if (mShakeListener != null) {
            mShakeListener.stop();
        }

        if (mRewardedVideoWorker != null) {
            mRewardedVideoWorker.onPause(this);
        }

        //if there are errors from the beginning
        if (mIsFailingWithInitializationError) {
            return;
        }

        if (mAudioPlayer != null) {
            mAudioPlayer.onPause();
        }

        if (mBranchAndDeepLinkWorker != null) {
            mBranchAndDeepLinkWorker.onPause();
        }

        if (mCurrentFragment != null) {
            mCurrentFragment.onPause();
        }
    }

    @Override
    public void onResume() {
        // There is no failure check here; each component is null-checked instead, so only what
        // loading has created is resumed.
        super.onResume();

        MiscUtils.log("MainActivity is onResume " + getTaskId(), false);

        isPaused = false;

        if (mShakeListener != null) {
            mShakeListener.start();
        }

        if (mBranchAndDeepLinkWorker != null) {
            mBranchAndDeepLinkWorker.onResume();
        }

        if (mAudioPlayer != null) {
            mAudioPlayer.onResume();
        }

        if (mCurrentFragment != null) {
            mCurrentFragment.onResume();
        }

        if (mRewardedVideoWorker != null) {
            mRewardedVideoWorker.onResume(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        MiscUtils.log("MainActivity is onStart", false);

        //start batch sdk here
        if (VersionConfig.BUILD_VERSION != 1 && Build.VERSION.SDK_INT >= 15) {
            // Batch runs only when BUILD_VERSION is not 1 and the SDK level is at least 15. The
            // listener is set before Batch.onStart, so a redeem can arrive before loading
            // finishes.
            Batch.Unlock.setUnlockListener(this);
            Batch.onStart(this);
        }

        // A Branch session opens on every start and is closed in onStop.
        Branch branch = Branch.getInstance(getApplicationContext());
        branch.initSession();
    }

    @Override
    protected void onStop() {
        // Batch is stopped before super.onStop, mirroring onStart, where it starts after super.
        if (VersionConfig.BUILD_VERSION != 1 && Build.VERSION.SDK_INT >= 15) {
            Batch.onStop(this);
        }
        super.onStop();
        MiscUtils.log("MainActivity is onStop", false);

        Branch.getInstance(getApplicationContext()).closeSession();
    }

    @Override
    public void onDestroy() {
        MiscUtils.log("MainActivity is onDestroy", false);
        MyThreadPool.recycle();

        // Raised before the lock is taken, so the loading thread sees it at its next check even
        // while teardown is running.
        mIsDestroyed = true;

        // Teardown order is workers and dialogs, then runnables and the wait panel, then the pads
        // screen, audio player, deep-link worker, image flipper, the menu pages and finally mApp.
        // super.onDestroy runs last, still inside the lock.
        synchronized (mDestroyMutex) {
            if (mRewardedVideoWorker != null) {
                mRewardedVideoWorker.onDestroy(this);
            }

            if (mFeedbackWorker != null) {
                mFeedbackWorker.onDestroy();
            }

            if (mCoinTasksWorker != null) {
                mCoinTasksWorker.onDestroy();
            }

            if (mPromoCodeDialog != null) {
                mPromoCodeDialog.onDestroy();
            }

            if (mDownloadingDialog != null) {
                mDownloadingDialog.onDestroy();
            }

            if (mSaveRecordDialog != null) {
                mSaveRecordDialog.onDestroy();
            }

            if (mPresetsListWorker != null) {
                mPresetsListWorker.onDestroy();
            }

            if (mPresetsDownloadQueue != null) {
                mPresetsDownloadQueue.onDestroy();
            }

            if (mVideoFeedWorker != null) {
                mVideoFeedWorker.onDestroy();
            }

            if (mSaveProjectDialog != null) {
                mSaveProjectDialog.onDestroy();
            }

            if (mChangeFileNameDialog != null) {
                mChangeFileNameDialog.onDestroy();
            }

            mShowWaitPanel = null;
            mHideWaitPanel = null;
            mUpdateWaitPanel = null;
            mStopRecordRunnable = null;
            mStartRecordRunnable = null;
            mShowSaveRecordDialogRunnable = null;
            mVideoFeedWorker = null;
            mWaitRecordPanel = null;

            if (mPadsScreen != null) {
                mPadsScreen.onDestroy();
                mPadsScreen = null;
            }

            if (mAudioPlayer != null) {
                mAudioPlayer.onDestroy();
                mAudioPlayer = null;
            }

            if (mBranchAndDeepLinkWorker != null) {
                mBranchAndDeepLinkWorker.onDestroy();
                mBranchAndDeepLinkWorker = null;
            }

            if (mMainMenuImageFlipperWorker != null) {
                mMainMenuImageFlipperWorker.onDestroy();
            }

            mSparklesAtlas = null;

            if (mNewMenuFragment != null) {
                mNewMenuFragment.onDestroy();
                mNewMenuFragment = null;
            }

            if (mCurrentFragment != null) {
                mCurrentFragment.onDestroy();
                mCurrentFragment = null;
            }

            mApp.onDestroy();
            mApp = null;

            PreviewPresetFragmentBase.clenup();

            //stop batch sdk here
            if (VersionConfig.BUILD_VERSION != 1 && Build.VERSION.SDK_INT >= 15) {
                Batch.onDestroy(this);
            }

            GoogleAnalyticsUtil.onDestroy();

            super.onDestroy();
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {

            // Batch also receives new intents, under the same build and SDK check.
            if (VersionConfig.BUILD_VERSION != 1 && Build.VERSION.SDK_INT >= 15) {
                Batch.onNewIntent(this, intent);
            }
            super.onNewIntent(intent);

    }

    /**
     * Stores the index for the preview page (type 7) and opens it as forward navigation.
     */
    public void moveToPresetPreviewFragment(int presetIndex) {

        mPresetIndex = presetIndex;
        replaceFragment(7, false);

    }

    /**
     * Finds the preset's index in the stored data set and opens its preview, tracking the deep
     * link by preset name. An unknown id is tracked as a failed deep link, and a null data set
     * does nothing.
     */
    public void moveToPresetPreviewFragment(String presetId) {

        int foundPresetIndex = -1;

        PresetsDataSet mDataSet = PresetsDataSetProvider.getDataSetFromStoredPresetsConfig(this);

        if (mDataSet != null) {
            // The loop does not stop at a match, so with duplicate ids the last index wins; for
            // example, ids [1, 5, 5] and "5" give index 2.
            for (int i = 0; i < mDataSet.getSize(); i++) {
                if (mDataSet.getPresetConfigInfo(i).getId().equals(presetId)) {
                    foundPresetIndex = i;
                }
            }

            if (foundPresetIndex != -1) {
                GoogleAnalyticsUtil.trackPreviewPresetDeepLink(this, mDataSet.getPresetConfigInfo(foundPresetIndex).getName());
                moveToPresetPreviewFragment(foundPresetIndex);
            } else {
                GoogleAnalyticsUtil.trackPreviewPresetDeepLinkFailed(this, presetId);
            }
        }
    }


    /**
     * Overload without params; types 14, 15 and 16 read params, so they need the three-argument
     * form.
     */
    public void replaceFragment(int fragmentType, boolean isOnBackClick) {
        replaceFragment(fragmentType, isOnBackClick, null);
    }

    /**
     * Builds or reuses the page for fragmentType, records the backstack and puts the page into the
     * menu container, hiding the container for type 0.
     */
    public void replaceFragment(int fragmentType, boolean isOnBackClick, Bundle params) {

        MiscUtils.log("Replacing fragment with: " + fragmentType + ", " + isOnBackClick, false);

        // Any pending file picker callback is dropped on every switch, even for an unknown type.
        mIdolFilePickerCallback = null;

        // For any non-zero type the pads screen and audio player are told a menu opened, which
        // requires both to exist, that is, loading has finished.
        if (fragmentType != 0) {
            mPadsScreen.onMenuOpened();
            mAudioPlayer.onMenuOpened();
        }

        if(mDownloadingDialog != null){
            mDownloadingDialog.dismiss();
        }

        AbstractMenuFragment fragment;
        switch (fragmentType) {

            // Type 0 is the pads screen: an empty page and a hidden container. A deferred
            // deep-link preset is loaded on the first arrival here after the flag was set, using
            // the stored data set.
            case 0:
                fragment = new EmptyFragment(this);
                if(mLoadPresetAfterNavigationToPadsScreen){ //Deep Link
                    mLoadPresetAfterNavigationToPadsScreen = false;
                    PresetsDataSet dataSet = PresetsDataSetProvider.getDataSetFromStoredPresetsConfig(this);
                    loadPresetWithInitialization(dataSet);
                    Log.e("TAG", "LOADING PRESET FROM REPLACE FRAGMENT");
                }
                GoogleAnalyticsUtil.trackOpenPage(this, "Main");
                break;
            // The presets menu reuses the single NewMenuFragment created during loading, triggers
            // the one-time server sync and starts the snow animation. Analytics records the side
            // menu or the presets list depending on the menu's state.
            case 1:
                syncAppDataWithServer();

                fragment = mNewMenuFragment;
                mNewMenuFragment.showMenu();
                if(!mNewMenuFragment.isSideMenuExpanded()){
                    GoogleAnalyticsUtil.trackOpenPage(this, "Presets");
                } else {
                    GoogleAnalyticsUtil.trackOpenPage(this, "Side Menu");
                }
                mSnowAnimationPanel.startAnimation();
                break;
            case 2:
                fragment = new RecordsFragment(this);
                // The records page is tracked only when opened without params.
                if (params == null) {
                    GoogleAnalyticsUtil.trackOpenPage(this, "Records");
                }
                break;
            case 3:
                fragment = new AccountContainerFragment(this);
                GoogleAnalyticsUtil.trackOpenPage(this, "Account");
                break;
            case 4:
                fragment = new BuyCoinsFragment(this);
                GoogleAnalyticsUtil.trackOpenPage(this, "Get coins");
                break;
            case 5:
                fragment = new SettingsFragment(this);
                GoogleAnalyticsUtil.trackOpenPage(this, "Settings");
                break;
            // The preview page reads mPresetIndex, which moveToPresetPreviewFragment sets before
            // calling here.
            case 7:
                fragment = new PreviewPresetFragment(this);
                ((PreviewPresetFragment) fragment).setPresetIndex(mPresetIndex);
                GoogleAnalyticsUtil.trackOpenPage(this, "Preset preview");
                break;
            case 8:
                fragment = new VideoFeedFragment(this);
                GoogleAnalyticsUtil.trackOpenPage(this, "Videofeed");
                break;
            case 9:
                fragment = new CommunityFragment(this);
                GoogleAnalyticsUtil.trackOpenPage(this, "Community");
                break;
            case 10:
                fragment = new FreshAppsFragment(this);
                GoogleAnalyticsUtil.trackOpenPage(this, "Fresh Apps");
                break;
            case 11:
                fragment = new ProjectsFragment(this);
                GoogleAnalyticsUtil.trackOpenPage(this, "Pads Editor");
                break;
            // Requires params with "MENU_TITLE" and "WEB_VIEW_URL"; the title is upper-cased. No
            // analytics page is tracked for this type.
            case 16:
                fragment = new WebViewFragment(this);
                ((WebViewFragment) fragment).setLink(params.getString("MENU_TITLE").toUpperCase(), params.getString("WEB_VIEW_URL"));
                break;
            // With no params, as on back navigation, the page reopens the last artist and is
            // marked as a back press; otherwise the artist name comes from the params key "name".
            case 13:
                fragment = new ArtistProfileFragment(this);
                if(params == null){
                    ((ArtistProfileFragment) fragment).setArtistName(ArtistProfileFragment.lastArtistName);
                    ArtistProfileFragment.mIsBackPress = true;
                } else {
                    ((ArtistProfileFragment) fragment).setArtistName(params.getString("name"));
                    ArtistProfileFragment.mIsBackPress = false;
                }
                GoogleAnalyticsUtil.trackOpenPage(this, "Artist profile");
                break;
            // Requires params with an int "artistId"; type 15 below has the same requirement.
            case 14:
                fragment = new ArtistVideoFeedFragment(this);
                ((ArtistVideoFeedFragment)fragment).init(params.getInt("artistId"));
                GoogleAnalyticsUtil.trackOpenPage(this, "Artist videofeed");
                break;
            case 15:
                fragment = new ArtistSoundCloudListFragment(this);
                ((ArtistSoundCloudListFragment)fragment).init(params.getInt("artistId"));
                GoogleAnalyticsUtil.trackOpenPage(this, "Artist Soundcloud");
                break;
            // Unknown types, for example 6 or 12, are logged and return here before the backstack,
            // current page or container change. The callback reset, menu-opened calls and dialog
            // dismissal above have already happened by then.
            default:
                MiscUtils.log("Wrong fragment type in MainActivity.replaceFragment() " + fragmentType, true);
                return;
        }

        // For example, on page 1, opening 7 appends 1; opening 0 appends and then clears, so the
        // backstack is empty on the pads screen. Back navigation passes isOnBackClick true and
        // appends nothing.
        if (!isOnBackClick) {
            mFragmentTypeBackstack.add(mCurrentFragmentType);
            //moving to the main fragment clears the backstack
            if (fragmentType == 0) {
                mFragmentTypeBackstack.clear();
                MiscUtils.log("Moved to main fragment, backstack was cleared", false);
            } else {
                String log = "Fragment " + mCurrentFragmentType + " added to backstack: ";
                for (int i = 0; i < mFragmentTypeBackstack.size(); i++) {
                    log += String.valueOf(mFragmentTypeBackstack.get(i)) + ", ";
                }
                MiscUtils.log(log, false);
            }
        }

        mCurrentFragmentType = fragmentType;
        mCurrentFragment = fragment;
        // mApp is told the same page and type, keeping it in step with this activity.
        mApp.setCurrentFragment(mCurrentFragment, fragmentType);

        // The container holds only the current page's view.
        mMenuContainer.removeAllViews();
        mMenuContainer.addView(mCurrentFragment);

        if (mCurrentFragmentType == 0) {
            mMenuContainer.setVisibility(View.GONE);
        } else {
            mMenuContainer.setVisibility(View.VISIBLE);
        }

    }

    public View getLoginButtonView(View fragmentRoot) {
        return null;
    }

    /**
     * Returns true if type 13, the artist profile, appears anywhere in the backstack.
     */
    public boolean backStackHasArtistProfileFragment(){
        boolean result = false;
        for (int i = 0; i < mFragmentTypeBackstack.size(); i++) {
            if(mFragmentTypeBackstack.get(i) == 13){
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Returns and removes the last backstack entry; an empty backstack yields 0, the pads screen.
     * For example, [0, 1, 7] returns 7 and leaves [0, 1].
     */
    public int popPreviousFragmentType() {

        int previousFragmentType;

        if (mFragmentTypeBackstack.size() == 0) {
            previousFragmentType = 0;
        } else {
            previousFragmentType = mFragmentTypeBackstack.get(mFragmentTypeBackstack.size() - 1);
            mFragmentTypeBackstack.remove(mFragmentTypeBackstack.size() - 1);
            String log = "inside popPreviousFragmentType. Backstack is: ";
            for (int i = 0; i < mFragmentTypeBackstack.size(); i++) {
                log += String.valueOf(mFragmentTypeBackstack.get(i)) + ", ";
            }
            MiscUtils.log(log, false);
        }

        return previousFragmentType;
    }

    public AbstractMenuFragment getCurrentFragment() {
        return mCurrentFragment;
    }

    /**
     * Requires mPresetsListWorker, which initMainActivity creates.
     */
    public void updatePresetsList() {
        mPresetsListWorker.updatePresetsAndLessonsList();
    }

    public void updatePlaylist(boolean loadOnlyFeatured) {
        mVideoFeedWorker.updatePlaylist(loadOnlyFeatured);
    }

    public FeedbackWorker getFeedbackWorker() {
        return mFeedbackWorker;
    }

    public MainMenuImageFlipperWorker getMainMenuImageFlipperWorker() {
        return mMainMenuImageFlipperWorker;
    }

    public String getLastOpenedPresetId() {
        return mLastOpenedPresetId;
    }

    public CustomPresetConfigInfo getProjectConfig() {
        return mCurrentCustomPresetConfigInfo;
    }

    public PresetsDownloadQueue getPresetsDownloadQueue() {
        return mPresetsDownloadQueue;
    }

    /**
     * Also reached from AppStructure's callback and from completeBatchApiRedeem; it delegates to
     * the pads screen's banner set-up.
     */
    public void onIsAdsRemovedValueReceived() {
        mPadsScreen.setupAdsBanner();
    }

    @Override
    public void onRedeemAutomaticOffer(Offer offer) {
        // The offer is passed to the splash screen's handler together with the same preferences
        // file that completeBatchApiRedeem reads.
        SplashScreenActivity.batchRedeemAutomaticOffer(offer, getSharedPreferences("batch_shared_preferences", MODE_PRIVATE));

        if (!mIsLoadingCompletedAfterOnCreate) {
            //the unlock listener is set in onStart, so this can be called before loading has completed
        } else {
            completeBatchApiRedeem();
        }
    }

    /**
     * Acts only when "batch_has_unlock" is true. The flag is cleared and committed before the UI
     * update, so the congratulations message is shown once per unlock; the message comes from
     * "batch_message" and is empty if that key is missing.
     */
    protected void completeBatchApiRedeem() {

        MiscUtils.log("completeBatchApiRedeem was called", false);

        SharedPreferences sp = getSharedPreferences("batch_shared_preferences", MODE_PRIVATE);
        if (sp.getBoolean("batch_has_unlock", false)) {

            MiscUtils.log("batch has unlock", false);

            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("batch_has_unlock", false);
            editor.commit();

            onIsAdsRemovedValueReceived();

            showMessageDialog(getString(R.string.congratulations), sp.getString("batch_message", ""));
        }
    }

    public FrameByFrameAnimationView getSparklesAnimationContainer() {
        return null;
    }

    public View getMainContainer() {
        return findViewById(R.id.main_container);
    }

    /**
     * For example, working directory W and id 42 give "W/42/". Needs setupWorkingDirectory to have
     * succeeded.
     */
    public String getPresetDirPathById(int presetId) {
        //returns the path with "/" at the end
        return mWorkingDirectory + "/" + presetId + "/";
    }

    public String getProjectsDir() {
        return mProjectsDir;
    }

    /**
     * Reuses one dialog instance; its text, listeners and title are reset on each call before it
     * is shown.
     */
    public void showChangeFileNameDialog(OnBooleanClickListener onSaveClickListener,
                                         OnBooleanClickListener onDontSaveClickListener,
                                         OnInputProvidedListener onInputProvidedListener,
                                         String defaultName, String dialogTitle){
        mChangeFileNameDialog.setEditorText(defaultName);
        mChangeFileNameDialog.setDialogParams(onSaveClickListener, onDontSaveClickListener,
                onInputProvidedListener, dialogTitle);
        mChangeFileNameDialog.show();
    }

    /**
     * Same as above with the default change-file-name title.
     */
    public void showChangeFileNameDialog(OnBooleanClickListener onSaveClickListener,
                                         OnBooleanClickListener onDontSaveClickListener,
                                         OnInputProvidedListener onInputProvidedListener,
                                         String defaultName){
        showChangeFileNameDialog(onSaveClickListener, onDontSaveClickListener, onInputProvidedListener, defaultName,
                getString(R.string.dialog_change_filename_title));
    }


    /**
     * Appends to the current list without clearing it. The stored string is split on ";" and empty
     * parts are skipped, so "12;7;" adds 12 and 7, and an empty preference adds nothing.
     */
    public void initFavouritePresetsList(){
        SharedPreferences sp = getPreferences(MODE_PRIVATE);

        String favPresetsString = sp.getString("favourite_presets", "");
        String[] favouritePresets = favPresetsString.split(";");
        for (int i = 0; i < favouritePresets.length; i++) {
            if (!favouritePresets[i].equals("")) {
                mFavouritePresetIds.add(favouritePresets[i]);
            }
        }
    }

    /**
     * Writes each id followed by ";", so [12, 7] becomes "12;7;", the format
     * initFavouritePresetsList reads back; the write is committed synchronously.
     */
    public void saveFavouritePresetsList(){
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        StringBuilder favPresetsString = new StringBuilder("");
        for (int i = 0; i < mFavouritePresetIds.size(); i++) {
            favPresetsString.append(mFavouritePresetIds.get(i) + ";");
        }

        editor.putString("favourite_presets", favPresetsString.toString());
        editor.commit();
    }

    /**
     * Linear search by string equality.
     */
    public boolean isPresetFavourite(String id){
        boolean result = false;
        for (int i = 0; i < mFavouritePresetIds.size(); i++) {
            if(mFavouritePresetIds.get(i).equals(id)){
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Returns the live list; changes made through it are not saved until saveFavouritePresetsList
     * runs.
     */
    public ArrayList<String> getFavouritePresets(){
        return mFavouritePresetIds;
    }

    /**
     * Appends without checking whether the id is already present, then saves.
     */
    public void addPresetToFavourites(String presetId){
        mFavouritePresetIds.add(presetId);
        saveFavouritePresetsList();
    }

    /**
     * ArrayList.remove(Object) drops only the first equal entry; the list is saved afterwards.
     */
    public void removePresetFromFavourites(String presetId){
        mFavouritePresetIds.remove(presetId);
        saveFavouritePresetsList();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        mSavedInstanceState = savedInstanceState;

        mRestoredMenuType = -1;

        if (savedInstanceState != null) {
            // getInt returns 0 when "currentFragment" is missing; the save-record path is null
            // when the dialog was not visible at save time.
            mRestoredMenuType = savedInstanceState.getInt("currentFragment");
            mRestoredSaveRecordDialogFilePath = savedInstanceState.getString("saveRecordFileName");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved keys are the current page type, the backstack text and the temp file of a visible
        // save-record dialog, plus whatever the current page adds.
        outState.putInt("currentFragment", mCurrentFragmentType);

        // Entries are joined with ", ", so [0, 1, 7] becomes "0, 1, 7" and an empty backstack
        // saves "".
        String backstack = "";
        for (int i = 0; i < mFragmentTypeBackstack.size(); i++) {
            if (i < mFragmentTypeBackstack.size() - 1) {
                backstack += String.valueOf(mFragmentTypeBackstack.get(i)) + ", ";
            } else {
                backstack += String.valueOf(mFragmentTypeBackstack.get(i));
            }
        }
        outState.putString("backstack", backstack);

        if (mSaveRecordDialog != null && mSaveRecordDialog.isVisible()) {
            outState.putString("saveRecordFileName", mSaveRecordDialog.getTempFilePath());
        }

        if (getCurrentFragment() != null) {
            getCurrentFragment().onSaveInstanceState(outState);
        }
    }

    /**
     * The given list becomes the backstack object itself, not a copy.
     */
    public void restoreBackStack(ArrayList<Integer> backstack) {
        mFragmentTypeBackstack = backstack;
    }


    /**
     * Background thread started from onCreate. It waits for onboarding, then runs initMainActivity
     * off the UI thread.
     */
    class LoadingThread extends Thread {
        @Override
        public void run() {

            final MainActivity mainActivity = getSubclassInstance();

            //do not load anything until user goes through onboarding
            while (!mIsDestroyed && !mainActivity.isFinishing()
                    && !mIsOnboardingCompleted) {
                // Checks every 500 ms; an interrupt ends the thread without loading anything.
                try {
                    sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();

                    return;
                }
            }

            // The loop also ends on destroy or finish, so those are checked again before loading.
            if (mIsDestroyed || mainActivity.isFinishing()) {
                return;
            }

            initMainActivity(mainActivity);
        }
    }

    /**
     * Runs on the loading thread. Heavy set-up happens here, and only the page and first-preset
     * work is posted to the UI thread; mIsDestroyed is checked between stages so a destroyed
     * activity stops early.
     */
    private void initMainActivity(final MainActivity mainActivity) {

        initFavouritePresetsList();

        // When the storage flag is set, this uses the failing variant, so a missing directory
        // closes the activity.
        if (mPermissionReadWriteExternalStorageGranted) {
            setupExternalStoragePermissionRelatedObjects(true);
        }

        // A stored BPM value in the "prefs" file marks the install as used before and overrides
        // mIsFirstLaunch.
        if (getSharedPreferences("prefs", MODE_PRIVATE).getInt("BPM", -1) != -1) {
            mIsFirstLaunch = false;
        }

        MiscUtils.log("TIME: onCreate init file system: " + (SystemClock.elapsedRealtime() - appStartTime), false);


        //add info to crashlytics that the build is fresh
        mainActivity.crashlyticsSetBool("IS_BUILD_FRESH", mIsFirstLaunch);
        MiscUtils.log("Build install is fresh? " + mIsFirstLaunch, false);

        //add device-specific info to crashlytics
        String deviceInfo = Build.DEVICE + " " + Build.MODEL + " " + Build.PRODUCT + " " + Build.VERSION.SDK_INT;
        // Device, model, product and SDK level are joined by spaces into one crash-report key.
        mainActivity.crashlyticsSetString("Device info", deviceInfo);
        MiscUtils.log("TIME: onCreate setup crashlytics: " + (SystemClock.elapsedRealtime() - appStartTime), false);


        if (mIsDestroyed) {
            return;
        }


        //############################# Load data ############################################

        MiscUtils.log("Creating presets list worker... ", false);
        // Created before removeNewLabelsForOldPresets and before any presets menu can call
        // updatePresetsList.
        mPresetsListWorker = new PresetsListWorker(mApp);
        removeNewLabelsForOldPresets();
        //############################# Initializing various stuff  ##########################################
        if (mIsDestroyed) {
            return;
        }

        setupWaitRecordPanel();
        MiscUtils.log("TIME: onCreate setupWaitRecordPanel: " + (SystemClock.elapsedRealtime() - appStartTime), false);
        setupSoundPlayerRunnables();
        MiscUtils.log("TIME: onCreate setupSoundPlayerRunnables: " + (SystemClock.elapsedRealtime() - appStartTime), false);

        if (mIsDestroyed) {
            return;
        }

        MiscUtils.log("Loading PresetsDataSet... ", false);

        // The stored data set is loaded once here, indexed, and reused by the posted runnable for
        // the first preset load.
        final PresetsDataSet dataSet = PresetsDataSetProvider.getDataSetFromStoredPresetsConfig(this);
        assert dataSet != null;
        indexAllPresetsToFirebase(dataSet);

        MiscUtils.log("TIME: onCreate PresetsDataSetProvider.getDataSetFromStoredPresetsConfig: " + (SystemClock.elapsedRealtime() - appStartTime), false);

        if (mIsDestroyed) {
            return;
        }

        // Order matters: setupWorkers creates the download queue that setupDialogs passes to the
        // downloading dialog.
        setupWorkers(mainActivity);
        MiscUtils.log("TIME: onCreate setupWorkers: " + (SystemClock.elapsedRealtime() - appStartTime), false);

        if (mIsDestroyed) {
            return;
        }

        setupDialogs(mainActivity);
        MiscUtils.log("TIME: onCreate setupDialogs: " + (SystemClock.elapsedRealtime() - appStartTime), false);

        if (mIsDestroyed) {
            return;
        }

        // Created after storage set-up, so the storage step above found no player to notify.
        mAudioPlayer = getAudioPlayerRealization();

        mFeedbackWorker = new FeedbackWorker(this);
        // Records one app launch each time loading reaches this step.
        mFeedbackWorker.addAppLaunch();
        MiscUtils.log("TIME: onCreate mFeedbackWorker.addAppLaunch(): " + (SystemClock.elapsedRealtime() - appStartTime), false);

        if (mIsDestroyed) {
            return;
        }

        mSnowAnimationPanel = (SnowAnimationPanel) findViewById(R.id.main_activity_snow_flakes);
        mSnowAnimationPanel.init(R.drawable.snowflake);

        mShakeListener = new ShakeListener(this);
        // A shake starts the snow animation, reposted to the UI thread.
        mShakeListener.setOnShakeListener(new ShakeListener.OnShakeListener() {
            @Override
            public void onShake() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSnowAnimationPanel.startAnimation();
                    }
                });
            }
        });


        mMainMenuImageFlipperWorker = new MainMenuImageFlipperWorker(mainActivity);
        MiscUtils.log("TIME: onCreate mMainMenuImageFlipperWorker: " + (SystemClock.elapsedRealtime() - appStartTime), false);
        if (mIsDestroyed) {
            return;
        }

        MiscUtils.log("TIME: onCreate GoogleAnalyticsUtil.trackOpenPage: " + (SystemClock.elapsedRealtime() - appStartTime), false);
        if (mIsDestroyed) {
            return;
        }

        // Starts from the last opened preset id; a one-time sponsored request can override it.
        String presetId = InitialPresetDataProvider.getLastOpenedPresetId(this);

        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        String sponsoredId = sp.getString("requested_sponsored_preset","");
        // A non-empty "requested_sponsored_preset" replaces the id and is cleared at once, so the
        // override applies to a single launch.
        if(!sponsoredId.equals("")){
            presetId = sponsoredId;
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("requested_sponsored_preset", "");
            editor.commit();
        }

        MiscUtils.log("Last opened preset id is: " + presetId, false);
        CustomPresetConfigInfo customPresetConfigInfo;
        mLastOpenedPresetId = presetId;

        // With the storage flag set, a project path from an intent wins over the last opened
        // project and forces DEFAULT_PRESET_ID; without it, the default preset is used with no
        // project.
        if (mPermissionReadWriteExternalStorageGranted) {

            if (mProjectPathByIntent != null) {
                mLastOpenedPresetId = DEFAULT_PRESET_ID;
                customPresetConfigInfo = InitialPresetDataProvider.getMixProjectConfig(this, mProjectPathByIntent);

                MiscUtils.log("Loading projects config by mProjectPathByIntent: " + mProjectPathByIntent, false);
            } else {
                customPresetConfigInfo = InitialPresetDataProvider.getLastOpenedProjectConfig(this);

                MiscUtils.log("Loading last opened project: " + (customPresetConfigInfo != null), false);
            }
        } else {
            presetId = DEFAULT_PRESET_ID;
            mLastOpenedPresetId = presetId;
            customPresetConfigInfo = null;
        }

        mCurrentCustomPresetConfigInfo = customPresetConfigInfo; //used in #loadPresetWithInitialization

        MiscUtils.log("Loading preset by onCreate.", false);
        if (mIsDestroyed) {
            return;
        }

        if (mIsFirstLaunch) {
            GoogleAnalyticsUtil.trackFirstAppLaunch(this);
        }

        // Posted to the UI thread because it creates pages and touches views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (!mIsDestroyed) {

                    mNewMenuFragment = new NewMenuFragment(getSubclassInstance());

                    // setupFragments calls replaceFragment(0) before the deep-link check below, so
                    // that first call never loads a preset.
                    setupFragments(mainActivity);

                    MiscUtils.log("TIME: onCreate setupFragments: " + (SystemClock.elapsedRealtime() - appStartTime), false);


                    // Builds other than version 1 check for a deep link. When one was opened, the
                    // open-preset panel is hidden and loading waits until replaceFragment(0) shows
                    // the pads screen again.
                    if (VersionConfig.BUILD_VERSION != 1) {
                        mBranchAndDeepLinkWorker = new BranchAndDeepLinkWorker(getSubclassInstance());
                        //a deep link defers loading the preset until the pads screen is shown
                        if (mBranchAndDeepLinkWorker.isDeepLinkOpened()) {
                            findViewById(R.id.open_preset_panel).setVisibility(View.INVISIBLE);
                            mLoadPresetAfterNavigationToPadsScreen = true;
                            return;
                        }
                    }

                    loadPresetWithInitialization(dataSet);
                    MiscUtils.log("TIME: onCreate start loading thread: " + (SystemClock.elapsedRealtime() - appStartTime), false);
                }
            }
        });
    }

    /**
     * Always makes the open-preset panel visible first. It then loads the preset with id
     * mLastOpenedPresetId when the storage flag is set and that preset is usable and downloaded;
     * otherwise it falls back to the last preset in the data set.
     */
    public void loadPresetWithInitialization(PresetsDataSet dataSet) {
        findViewById(R.id.open_preset_panel).setVisibility(View.VISIBLE);

        PresetConfigInfo configToLoad = dataSet.getPresetConfigInfoById(mLastOpenedPresetId);
        CustomPresetConfigInfo customPresetConfigInfo = mCurrentCustomPresetConfigInfo;

        // Usable means purchased, unlocked by a Batch bonus, opened with a custom project, or
        // having a price equal to the empty string; the preset files must also be on storage.
        if (mPermissionReadWriteExternalStorageGranted) {

            //load project if it is present
            if( configToLoad != null &&
                    (dataSet.isPresetPurchased(this, configToLoad)
                            || BatchHelper.isPresetUnlockedByBatchBonus(this, configToLoad.getPaidPresetId())
                            || customPresetConfigInfo != null || configToLoad.getPrice().equals(""))
                    && FileSystemHelper.isPresetDownloaded(this, configToLoad.getId(), false)) {
                // The custom project config is passed only on this path, with the wait panel off
                // and the error dialog on.
                loadSoundPoolPlayerPresetAsync(configToLoad, dataSet, customPresetConfigInfo, false, true);
            // loading last preset in the list on failure
            } else {
                MiscUtils.log("Last opened preset couldn't be loaded! " +
                        "Info=null? " + (configToLoad == null) +
                        ", customPresetConfigInfo=null? " + (customPresetConfigInfo == null) +
                        ", isPresetPurchased? " + (configToLoad != null && dataSet.isPresetPurchased(this, configToLoad)) +
                        ", isPresetDownloaded? " + (configToLoad != null && FileSystemHelper.isPresetDownloaded(this, configToLoad.getId(), false)) +
                        ", price: " + (configToLoad != null ? configToLoad.getPrice() : null)
                        , true);

                // The fallback picks index size-1, for example index 4 for five presets, and drops
                // the custom project.
                configToLoad = dataSet.getPresetConfigInfo(dataSet.getSize()-1);

                loadSoundPoolPlayerPresetAsync(configToLoad, dataSet, null, false, true);
            }
        } else {
            // Without the storage flag, the last preset is loaded directly and mLastOpenedPresetId
            // is ignored.
            configToLoad = dataSet.getPresetConfigInfo(dataSet.getSize()-1);
            loadSoundPoolPlayerPresetAsync(configToLoad, dataSet, null, false, true);
        }
    }

    /**
     * For each preset, passes the name, desktop URL, cover image and a localized description to
     * Firebase indexing. The rich description is preferred, and the plain one is used when the
     * rich one yields null for the current locale.
     */
    private void indexAllPresetsToFirebase(PresetsDataSet dataSet){
        for(int p = 0; p < dataSet.getPresetCount(); p++){
            PresetConfigInfo info = dataSet.getPresetConfigInfo(p);
            String description = MiscUtils.getHashMapStringForCurrentLocale(info.getRichDescription(), this);
            if(description == null){
                description = MiscUtils.getHashMapStringForCurrentLocale(info.getDescription(), this);
            }
            GoogleAnalyticsUtil.firebaseIndexPreset(info.getName(),
                    PreviewPresetFragmentBase.getPresetDesktopUrl(info),
                    info.getCoverImage(),
                    description);
        }
    }

    /**
     * One-time step guarded by a preference flag. On the first run each stored preset is marked
     * visited through the subclass, and the flag is committed only after the loop, so an
     * interrupted run repeats the step at the next launch.
     */
    protected void removeNewLabelsForOldPresets(){
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        boolean areNewLabelsRemoved = sp.getBoolean( "presets_config_old_presets_marked_not_new", false);

        if(!areNewLabelsRemoved){
            //marking all presets visited the first time this runs
            PresetsDataSet dataSet = PresetsDataSetProvider.getDataSetFromStoredPresetsConfig(this);
            for(int c = 0; c < dataSet.getPresetCount(); c++){
                markPresetVisited(dataSet.getPresetConfigInfo(c).getId());
            }
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("presets_config_old_presets_marked_not_new", true);
            editor.commit();
        }
    }


}
