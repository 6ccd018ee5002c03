/*
 * Base activity that starts the app and then routes every screen change. onCreate does the
 * synchronous setup (preference migration, thread pools, layout, server and app structure, Realm,
 * login restore, feed worker hookup), then starts a background thread that waits for onboarding
 * and runs the slower setup, handing view work back to the UI thread. Once running,
 * replaceFragment swaps the one menu view inside the menu container by integer type and keeps a
 * stack of previous types for back navigation. The same class picks and loads the starting preset,
 * keeps favourites in shared preferences, fills the search indexes and releases workers in
 * onDestroy under a mutex. Subclasses supply the audio player, pads screen, permission checks and
 * preset loading, and both threads share mIsDestroyed and mIsOnboardingCompleted.
 */
package com.calrozo.sellebex24base.mainActivity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.batch.android.Batch;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.material.navigation.NavigationView;
import com.calrozo.CustomSearchEngine.CustomSearchWorker;
import com.calrozo.FileSystemHelper;
import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.audioPlayer.AudioPlayerInterface;
import com.calrozo.sellebex24base.eventListeners.OnAnyEventListener;
import com.calrozo.sellebex24base.eventListeners.OnBooleanClickListener;
import com.calrozo.sellebex24base.eventListeners.OnInputProvidedListener;
import com.calrozo.sellebex24base.feed.FeedWorker;
import com.calrozo.sellebex24base.feed.FeedWorkersPool;
import com.calrozo.sellebex24base.fragments.AbstractMenuFragment;
import com.calrozo.sellebex24base.fragments.ArtistProfileFragment;
import com.calrozo.sellebex24base.fragments.ArtistSoundCloudListFragment;
import com.calrozo.sellebex24base.fragments.ArtistVideoFeedFragment;
import com.calrozo.sellebex24base.fragments.CommunityFragment;
import com.calrozo.sellebex24base.fragments.DownloadCustomPresetFragment;
import com.calrozo.sellebex24base.fragments.EmptyFragment;
import com.calrozo.sellebex24base.fragments.FeedFragment;
import com.calrozo.sellebex24base.fragments.FeedSinglePostFragment;
import com.calrozo.sellebex24base.fragments.NewMenuFragment;
import com.calrozo.sellebex24base.fragments.PreviewPresetFragment;
import com.calrozo.sellebex24base.fragments.PreviewPresetFragmentBase;
import com.calrozo.sellebex24base.fragments.RecordsFragment;
import com.calrozo.sellebex24base.fragments.SettingsFragment;
import com.calrozo.sellebex24base.fragments.VideoFeedFragment;
import com.calrozo.sellebex24base.fragments.WebViewFragment;
import com.calrozo.sellebex24base.fragments.shareCustomPreset.CreateFeedPostFragment;
import com.calrozo.sellebex24base.fragments.shareCustomPreset.ShareCustomPresetFragment;
import com.calrozo.sellebex24base.fragments.store.StoreFragment;
import com.calrozo.sellebex24base.fragments.store.StoreSpecialOfferFragment;
import com.calrozo.sellebex24base.fragments.userProfile.AccountMenuBase;
import com.calrozo.sellebex24base.fragments.userProfile.ForeignUserProfileFragment;
import com.calrozo.sellebex24base.fragments.userProfile.UserFollowersFragment;
import com.calrozo.sellebex24base.padsEditor.PadEditor;
import com.calrozo.sellebex24base.padsScreen.PadsScreenInterface;
import com.calrozo.sellebex24base.util.AdmobUtils;
import com.calrozo.sellebex24base.util.InitialPresetDataProvider;
import com.calrozo.sellebex24base.util.PresetCoverUtils;
import com.calrozo.sellebex24base.videoFeed.VideoFeedWorker;
import com.calrozo.sellebex24base.views.animations.AnimationHelper;
import com.calrozo.sellebex24base.views.dialogs.AbstractCustomDialog;
import com.calrozo.sellebex24base.views.dialogs.DownloadingDialog;
import com.calrozo.sellebex24base.views.dialogs.EnterTextDialog;
import com.calrozo.sellebex24base.views.dialogs.SaveShareRecordDialog;
import com.calrozo.sellebex24base.views.widgets.FrameByFrameAnimationView;
import com.calrozo.sellebex24base.views.widgets.MainMenuImageFlipper.MainMenuImageFlipperWorkerMaterial;
import com.calrozo.sellebex24base.workers.BranchAndDeepLinkWorker;
import com.calrozo.sellebex24base.workers.CoinTasksWorker;
import com.calrozo.sellebex24base.workers.DelayedActionWorker;
import com.calrozo.sellebex24base.workers.FeedbackWorker;
import com.calrozo.sellebex24base.workers.FirebaseLoginWorker;
import com.calrozo.sellebex24base.workers.GoogleApiWorker;
import com.calrozo.sellebex24base.workers.RewardedVideoWorker;
import com.calrozo.sellebex24configs.AppStructure;
import com.calrozo.sellebex24configs.ServerWorker;
import com.calrozo.sellebex24configs.artistsProfileEngine.ArtistProfileRealmLibraryModule;
import com.calrozo.sellebex24configs.artistsProfileEngine.ArtistProfileWorker;
import com.calrozo.sellebex24configs.presetsEngine.PresetsDataSet;
import com.calrozo.sellebex24configs.presetsEngine.PresetsDataSetProvider;
import com.calrozo.sellebex24configs.presetsEngine.PresetsDownloadQueue;
import com.calrozo.sellebex24configs.presetsEngine.PresetsListWorker;
import com.calrozo.sellebex24configs.util.BatchHelper;
import com.calrozo.sellebex24constants.Constants;
import com.calrozo.sellebex24presets.PresetConfigInfo;
import com.calrozo.sellebex24soundlibrary.BundleParameterRunnable;
import com.calrozo.sellebex24soundlibrary.MemoryMeasuringThread;
import com.calrozo.sellebex24soundlibrary.MemoryStorage;
import com.calrozo.sellebex24soundlibrary.SoundPoolPadsPlayer;
import com.calrozo.googleanalyticslibrary.GoogleAnalyticsUtil;
import com.calrozo.myutillibrary.VersionConfig;
import com.calrozo.myutillibrary.androidViews.AsyncUpdateTaskPool;
import com.calrozo.myutillibrary.androidViews.CustomTypefaceSpan;
import com.calrozo.myutillibrary.animations.SimpleAnimationListener;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.ToastFactory;
import com.calrozo.myutillibrary.systemUtils.CachedTypeface;
import com.calrozo.myutillibrary.systemUtils.MyThreadPool;
import com.calrozo.serverlogic.SelleBex24.FeedServerLogic.FeedStatsServerWorker;
import com.theartofdev.edmodo.cropper.CropImage;

import sellebex24.calrozo.com.localuserdata.LocalUserData;

import freshApps.FreshAppsFragment;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Abstract base; getSubclassInstance must return the concrete MainActivity, and several calls
 * below cast this activity or the application (to MainApplication) on that basis.
 */
public abstract class MainActivityBase extends AppCompatActivity {

    /**
     * Set from SystemClock.elapsedRealtime at the very start of onCreate; every "TIME:" log
     * subtracts it to print milliseconds since launch. Static, so it belongs to the process rather
     * than one activity instance.
     */
    public static long appStartTime = 0;

    /**
     * Guards syncAppDataWithServer so the presets list, the video playlist and the bonus coins are
     * synced at most once per activity instance; it turns true only after the sync steps have run.
     */
    private boolean mAreListsUpdated = false;
    protected ArtistProfileWorker mArtistProfileWorker;
    protected AppStructure mApp;

    public PadsScreenInterface mPadsScreen;
    public AudioPlayerInterface mAudioPlayer;
    public FrameLayout mMainContainer;

    /**
     * Preset id kept for action code 3 while the storage permission is requested;
     * onExternalStoragePermissionsGranted reads it and then sets it back to null.
     */
    protected String mExternalStoragePermissionActionPresetId;
    protected VideoFeedWorker mVideoFeedWorker;
    protected ServerWorker mServerWorker;
    protected GoogleApiWorker mGoogleApiWorker;
    protected FirebaseLoginWorker mFirebaseLoginWorker;
    protected PresetsListWorker mPresetsListWorker;
    public FeedStatsServerWorker mFeedStatsServerWorker;
    /**
     * Read by LoadingThread every 500 ms; until setOnboardingCompleted sets it, initMainActivity
     * does not run.
     */
    private boolean mIsOnboardingCompleted = false;

    /**
     * Preset id used when no storage permission is granted and when a project path came in through
     * the intent.
     */
    public static final String DEFAULT_PRESET_ID = "1";

    /**
     * Values of mExternalStoragePermissionActionCode; each selects the action
     * onExternalStoragePermissionsGranted resumes once access is granted.
     */
    public static final int EXTERNAL_STORAGE_PERMISSION_ACTION_CODE_SHOW_RECORDS = 1;
    public static final int EXTERNAL_STORAGE_PERMISSION_ACTION_CODE_START_RECORD = 2;
    public static final int EXTERNAL_STORAGE_PERMISSION_ACTION_CODE_DOWNLOAD_PRESET = 3;
    public static final int EXTERNAL_STORAGE_PERMISSION_ACTION_CODE_SHOW_PADS_EDITOR = 4;
    public static final int EXTERNAL_STORAGE_PERMISSION_ACTION_CODE_SHOW_AUTO_CUT = 5;
    public static final int EXTERNAL_STORAGE_PERMISSION_ACTION_CODE_SHOW_PADS_EDITOR_FROM_SCRATCH = 6;
    public static final int EXTERNAL_STORAGE_PERMISSION_ACTION_CODE_DOWNLOAD_CUSTOM_PRESET = 7;

    /**
     * Continues the numbering after the seven storage action codes, so it never equals one of
     * them.
     */
    public static final int AUDIO_RECORD_PERMISSION_START_RECORD = 8;

    /**
     * These request codes reuse the values 1 to 3, as do the MIX_API codes below, so each set must
     * only be compared against codes of its own kind.
     */
    protected static final int MY_PERMISSIONS_READ_WRITE_EXTERNAL_STORAGE = 1;
    protected static final int MY_PERMISSIONS_GET_ACCOUNTS = 2;
    protected static final int MY_PERMISSIONS_MICROPHONE = 3;

    public static final int MIX_API_REQUESTCODE_PICKER = 1;
    public static final int MIX_API_REQUESTCODE_AUTOCUT = 2;
    public static final int MIX_API_REQUESTCODE_PICKER_FOR_EDITOR = 3;

    /**
     * Cleared at the start of every replaceFragment, so a pending picker callback never survives a
     * screen change.
     */
    protected OnAnyEventListener mIdolFilePickerCallback = null;

    /**
     * Starts as checkFirstLaunch in onCreate; initMainActivity forces it false when the "prefs"
     * file already holds a BPM value. It is sent to crashlytics and decides whether a first launch
     * is tracked.
     */
    protected boolean mIsFirstLaunch;
    protected boolean mPermissionAudioGranted = false;
    protected boolean mPermissionReadWriteExternalStorageGranted = false;
    protected boolean mPermissionGetAccountsGranted = false;

    /**
     * -1 means no preset chosen; moveToPresetPreviewFragment sets it and fragment type 7 consumes
     * it and resets it to -1.
     */
    protected int mPresetIndex = -1;
    protected String mVisitedPresetsString = null;

    protected String mProjectsDir = null;

    /**
     * The view currently placed in the menu container; replaceMenuInContainer adds exactly this
     * one view.
     */
    protected AbstractMenuFragment mCurrentFragment = null;
    /**
     * Integer type of mCurrentFragment; 0 is the type that builds EmptyFragment, and the starting
     * value matches that type.
     */
    protected int mCurrentFragmentType = 0;
    /**
     * Stack of earlier fragment types; the last element is what popPreviousFragmentType returns.
     */
    protected ArrayList<Integer> mFragmentTypeBackstack = new ArrayList<>();

    /**
     * Set by riseInitializationFailure just before finish(); onPause then skips pausing the
     * player, the deep link worker and the fragment.
     */
    protected boolean mIsFailingWithInitializationError = false;

    /**
     * Absolute path of the special "/Download/" directory, set by setupWorkingDirectory;
     * getPresetDirPathById builds preset folders under it.
     */
    protected String mWorkingDirectory = null;

    protected Bitmap mSparklesAtlas = null;
    public boolean isPaused = false;
    /**
     * Volatile because LoadingThread reads it while onDestroy writes it on the UI thread; the
     * write becomes visible to the loading thread at its next check.
     */
    protected volatile boolean mIsDestroyed = false;
    /**
     * Held for the whole teardown in onDestroy, so any code that synchronizes on it cannot
     * interleave with the release of workers.
     */
    protected final Object mDestroyMutex = new Object();

    // Config of the last opened custom preset, if any
    protected PresetConfigInfo mCurrentCustomPresetConfigInfo = null;

    /**
     * When non-null and storage access is granted, initMainActivity loads the project at this path
     * instead of the last opened project.
     */
    protected String mProjectPathByIntent = null;

    public ColorFilter mGreenFilter;
    public ColorFilter mOrangeFilter;
    public ColorFilter mPurpleFilter;

    /**
     * Adds and removes overlays on mMainContainer: the generic wait panel, custom dialogs, the
     * touch-blocking view and the menu container itself.
     */
    public PanelsWorker mPanelsWorker = new PanelsWorker();
    protected boolean mIsWelcomeAnimationShown;

    /**
     * -1 matches no case in onExternalStoragePermissionsGranted, so a grant after a request with
     * -1 only sets up storage and resumes nothing.
     */
    protected int mExternalStoragePermissionActionCode = -1;

    /**
     * Favourite preset ids in insertion order; loaded from a ";"-joined preference string and
     * written back after every add or remove.
     */
    protected ArrayList<String> mFavouritePresetIds = new ArrayList<>();
    /**
     * Lets LoadingThread leave its wait loop at its next 500 ms poll.
     */
    public void setOnboardingCompleted() {
        this.mIsOnboardingCompleted = true;
    }

    /**
     * Bundle from onRestoreInstanceState together with the menu type and save-record file path
     * read from it; the type stays -1 when no bundle was given.
     */
    protected Bundle mSavedInstanceState = null;
    protected int mRestoredMenuType = -1;
    protected String mRestoredSaveRecordDialogFilePath = null;

    public String mIdolAutoCutActivityResultPath = null;

    /**
     * When set, the next replaceFragment to type 0 loads the preset; it is set when a deep link
     * opened during startup and the load had to be skipped.
     */
    protected boolean mIsLoadingCompletedAfterOnCreate = false;
    protected boolean mLoadPresetAfterNavigationToPadsScreen = false;


    /**
     * Its onDestroy runs before the mutex block in onDestroy.
     */
    protected DelayedActionWorker mDelayedActionWorker = new DelayedActionWorker();

    public abstract void markPresetVisited(String presetId);

    /**
     * Created during construction on the UI thread, so posted work runs there; onDestroy removes
     * every pending callback and message from it.
     */
    protected Handler mUiHandler = new Handler();

    public PresetsDownloadQueue getPresetsDownloadQueue() {
        return mPresetsDownloadQueue;
    }
    protected PresetsDownloadQueue mPresetsDownloadQueue;

    protected CoinTasksWorker mCoinTasksWorker;
    protected FeedbackWorker mFeedbackWorker;
    protected BranchAndDeepLinkWorker mBranchAndDeepLinkWorker;
    protected MemoryMeasuringThread mMemoryMeasuringThread;
    protected MainMenuImageFlipperWorkerMaterial mMainMenuImageFlipperWorker;
    protected MenuContainer mMenuContainer;

    /**
     * Built in setupSoundPlayerRunnables and setupFragments and set to null in onDestroy; each
     * wait panel and dialog runnable hops to the UI thread itself, so any thread may run it.
     */
    protected Runnable mShowWaitPanel;
    protected Runnable mHideWaitPanel;
    protected BundleParameterRunnable mUpdateWaitPanel;
    protected Runnable mStopRecordRunnable;
    protected Runnable mStartRecordRunnable;
    protected Runnable mShowSaveRecordDialogRunnable;

    protected abstract MainActivity getSubclassInstance();

    /**
     * Reached through the AppStructure callback; it requires mPadsScreen, which setupFragments
     * assigns on the UI thread.
     */
    public void onIsAdsRemovedValueReceived() {
        mPadsScreen.setupAdsBanner();
    }


    protected RewardedVideoWorker mRewardedVideoWorker;

    protected abstract AudioPlayerInterface getAudioPlayerRealization();
    protected abstract PadsScreenInterface getPadsScreenRealization();

    protected abstract void addCoinsOnServer(int numberOfCoinsToAdd, int coinsEarnSource, boolean isSilent, boolean shouldShowCoinUpdateNotifications);

    /**
     * Casts whatever the player realization returns, so it only works while that instance is a
     * SoundPoolPadsPlayer.
     */
    public SoundPoolPadsPlayer getSoundPoolPadsPlayer() {
        return (SoundPoolPadsPlayer)mAudioPlayer.getAudioPlayerInstance();
    }

    public AudioPlayerInterface getAudioPlayer() {
        return mAudioPlayer;
    }

    /**
     * The feed worker pool lives in the application, so it outlives this activity; onCreate and
     * onDestroy tell every worker in it about the activity.
     */
    public FeedWorkersPool getFeedWorkerPool() {
        return ((MainApplication) getApplication()).getFeedWorkersPool();
    }

    public FeedWorker getFeedWorker(int workerType) {
        return ((MainApplication) getApplication()).getFeedWorkersPool().getFeedWorker(workerType);
    }

    public FeedWorker getForeignUserFeedWorker(String userId) {
        return ((MainApplication) getApplication()).getFeedWorkersPool().getWorkerForUserId(userId);
    }

    public void removeForeignUserFeedWorker(String userId) {
        ((MainApplication) getApplication()).getFeedWorkersPool().removeWorkerForUserId(userId);
    }

    public RewardedVideoWorker getRewardedVideoWorker() {
        return mRewardedVideoWorker;
    }

    /**
     * Delegates to AppStructure; it needs mApp, which onCreate creates and onDestroy sets to null.
     */
    public boolean haveUserBeenLoggedIn() {

        return mApp.haveUserBeenLoggedIn();
    }

    /**
     * Logs and returns false here; subclasses can override it. Callers treat false as "not granted
     * yet", for example the records item in the navigation view returns without switching screens.
     */
    public boolean checkExternalStoragePermissions(int permissionActionCode, String presetId, boolean isMandatory) {
        MiscUtils.log("Invoked a stub method! checkExternalStoragePermissions", true);
        return false;
    }

    public boolean checkSoundRecordPermissions(int permissionActionCode, String presetId, boolean isMandatory) {
        MiscUtils.log("Invoked a stub method! checkExternalStoragePermissions", true);
        return false;
    }

    public boolean checkAccountsPermission() {
        MiscUtils.log("Invoked a stub method! checkAccountsPermission", true);
        return false;
    }

    protected void onAccountsPermissionsGranted() {
    }

    protected abstract void showSaveRecordDialog(String path);

    protected abstract void showMessageDialog(String title, String message);

    /**
     * The tutorial, if one is showing, is closed through the application's tutorial worker.
     */
    protected void onExternalStoragePermissionsDenied() {
        ((MainApplication) getApplication()).getTutorialWorker().tryCloseTutorial();
    }

    protected void onMicRecordPermissionsGranted() {
        // Type 11 is the type that builds PadEditor, which is what makes the cast valid.
        if(mCurrentFragmentType == 11)
            ((PadEditor)mCurrentFragment).onMicRecordPermissionGranted();
    }

    /**
     * Storage objects are set up first with error dialogs off, so a failure here is only logged;
     * the action that asked for permission is resumed afterwards either way.
     */
    protected void onExternalStoragePermissionsGranted() {
        setupExternalStoragePermissionRelatedObjects(false);

        // Continue the action that requested the permission
        switch (mExternalStoragePermissionActionCode) {
            case EXTERNAL_STORAGE_PERMISSION_ACTION_CODE_SHOW_RECORDS:
                replaceFragment(2, false);
                break;
            case EXTERNAL_STORAGE_PERMISSION_ACTION_CODE_START_RECORD:
                mPadsScreen.startRecord();
                break;
            case EXTERNAL_STORAGE_PERMISSION_ACTION_CODE_DOWNLOAD_PRESET:
                // A preset already on disk is not downloaded again; otherwise its id goes to the
                // current fragment in a bundle under "PREVIEW_PRESET_FRAGMENT_DOWNLOAD_PRESET_ID".
                if (!FileSystemHelper.isPresetDownloaded(this, mExternalStoragePermissionActionPresetId, true)) {
                    Bundle bundle = new Bundle();
                    bundle.putString("PREVIEW_PRESET_FRAGMENT_DOWNLOAD_PRESET_ID", mExternalStoragePermissionActionPresetId);
                    getCurrentFragment().onExternalStoragePermissionGranted(bundle);
                }
                // Cleared whether or not a download was started, so the id is used for one grant
                // only.
                mExternalStoragePermissionActionPresetId = null;
                break;
            case EXTERNAL_STORAGE_PERMISSION_ACTION_CODE_SHOW_PADS_EDITOR:
                mPadsScreen.showPadsEditor();
                break;
            case EXTERNAL_STORAGE_PERMISSION_ACTION_CODE_SHOW_PADS_EDITOR_FROM_SCRATCH:
                // Switches to the menu (type 1) unless it is already showing, then opens its
                // create-or-import view on mNewMenuFragment.
                if (mCurrentFragmentType != 1) {
                    replaceFragment(1, false);
                }
                mNewMenuFragment.showCreateOrImportMenu();
                break;
            case EXTERNAL_STORAGE_PERMISSION_ACTION_CODE_DOWNLOAD_CUSTOM_PRESET:
                // Type 18 builds DownloadCustomPresetFragment; the download only resumes if that
                // screen is still the current one.
                if (mCurrentFragmentType == 18) {
                    ((DownloadCustomPresetFragment) mCurrentFragment).startPresetDownload();
                }
                break;
        }
    }

    /**
     * Each call starts a new thread; onCreate calls it once at its end.
     */
    protected void startLoadingThread() {
        LoadingThread loadingThread = new LoadingThread();
        loadingThread.start();
    }

    // Waits until onboarding is completed, then initializes the activity
    class LoadingThread extends Thread {
        @Override
        public void run() {

            final MainActivity mActivity = getSubclassInstance();

            // Polls every 500 ms; an interrupt leaves the loop early, and the check below then
            // decides whether setup still runs.
            while (!mIsDestroyed && !mActivity.isFinishing() && !mIsOnboardingCompleted) {
                try {
                    sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }

            // The loop ends for any of three reasons, so this repeats the test; only a live,
            // non-finishing activity with onboarding completed goes on to setup.
            if(mIsDestroyed || mActivity.isFinishing() || !mIsOnboardingCompleted) {
                return;
            }


            initMainActivity(mActivity);
        }
    }

    /**
     * Runs on LoadingThread. The repeated mIsDestroyed checks end the setup between steps once
     * onDestroy has begun. The navigation view setup and the final block are posted to the UI
     * thread.
     */
    private void initMainActivity(final MainActivity mActivity) {
        // Reads the ";"-joined favourites preference into mFavouritePresetIds, adding to whatever
        // the list already holds.
        initFavouritePresetsList();

        // With true, each failed directory step calls riseInitializationFailure, which shows a
        // toast and finishes the activity.
        if (mPermissionReadWriteExternalStorageGranted) {
            setupExternalStoragePermissionRelatedObjects(true);
        }

        // A stored "BPM" value in the "prefs" file only ever switches the flag off; it never sets
        // it to true.
        if(getSharedPreferences("prefs", Context.MODE_PRIVATE).getInt("BPM", -1) != -1) {
            //Build is not fresh
            mIsFirstLaunch = false;
        }

        MiscUtils.log ("TIME: onCreate init file system: " + (SystemClock.elapsedRealtime() - appStartTime), false);

        mActivity.crashlyticsSetBool("IS_BUILD_FRESH", mIsFirstLaunch);

        MiscUtils.log ("Build install is fresh? " + mIsFirstLaunch, false);

        mActivity.crashlyticsSetString("Device info", Build.DEVICE + " " + Build.MODEL + " " + Build.PRODUCT + " " + Build.VERSION.SDK_INT);

        MiscUtils.log ("TIME: onCreate setup crashlytics: " + (SystemClock.elapsedRealtime() - appStartTime), false);

        if(mIsDestroyed) return;

        MiscUtils.log ("Creating presets list worker... ", false);

        // Each time the preset list changes, the search index is rebuilt from the stored config on
        // the search worker's queue, not on this thread.
        mPresetsListWorker = new PresetsListWorker(mApp, new PresetsListWorker.OnShouldUpdateSearchIndexListener() {
            @Override
            public void onPresetsUpdated(final List<PresetConfigInfo> newPresetConfigInfos) {
                indexPresetsInCustomSearchWorker(((MainApplication)MainActivityBase.this.getApplication()).getCustomSearchWorker());
            }
        });

        // Runs its marking loop only on the first run after install, guarded by a preference flag.
        removeNewLabelsForOldPresets();

        if(mIsDestroyed) return;

        MiscUtils.log ("TIME: onCreate setupWaitRecordPanel: " + (SystemClock.elapsedRealtime() - appStartTime), false);

        // Creates the wait panel, update and save-dialog runnables; they post to the UI thread
        // themselves and check isFinishing before touching views.
        setupSoundPlayerRunnables();

        MiscUtils.log ("TIME: onCreate setupSoundPlayerRunnables: " + (SystemClock.elapsedRealtime() - appStartTime), false);

        if(mIsDestroyed) return;

        MiscUtils.log ("Loading PresetsDataSet... ", false);
        // Final so the UI runnable at the end can pass the same data set to
        // loadPresetWithInitialization.
        final PresetsDataSet presetsDataSet = PresetsDataSetProvider.getDataSetFromStoredPresetsConfig(this);

        // Queues a full rebuild of the preset search index on the search worker.
        indexPresetsInCustomSearchWorker(((MainApplication)getApplication()).getCustomSearchWorker());

        indexAllPresetsToFirebase(presetsDataSet);

        MiscUtils.log ("TIME: onCreate PresetsDataSetProvider.getDataSetFromStoredPresetsConfig: " + (SystemClock.elapsedRealtime() - appStartTime), false);

        if(mIsDestroyed) return;

        // Creates the download queue, the video feed worker and, unless disabled, the artist
        // profile worker; syncAppDataWithServer later relies on the video feed worker and the
        // presets list worker being set.
        setupWorkers(mActivity);

        MiscUtils.log ("TIME: onCreate setupWorkers: " + (SystemClock.elapsedRealtime() - appStartTime), false);

        if(mIsDestroyed) return;

        // Assigned after the storage setup above, so that setup's null check skips the player
        // here; later permission grants forward the working directory to it.
        mAudioPlayer = getAudioPlayerRealization();

        mFeedbackWorker = new FeedbackWorker(this);
        // Counts this launch in the feedback worker.
        mFeedbackWorker.addAppLaunch();

        MiscUtils.log ("TIME: onCreate mFeedbackWorker.addAppLaunch(): " + (SystemClock.elapsedRealtime() - appStartTime), false);

        if(mIsDestroyed) return;

        mMainMenuImageFlipperWorker = new MainMenuImageFlipperWorkerMaterial(mActivity);

        MiscUtils.log ("TIME: onCreate mMainMenuImageFlipperWorker: " + (SystemClock.elapsedRealtime() - appStartTime), false);

        if(mIsDestroyed) return;

        // Navigation view work must run on the UI thread; the destroy check is repeated inside
        // because the posted runnable may run after onDestroy.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
        if (mIsDestroyed) {
            return;
        }
        mMenuContainer.getNavigationView().setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // Leaving the feed or account screen resets the related feeds
                if (mCurrentFragmentType == 19) {
                    getFeedWorker(1).reset();
                    getFeedWorker(3).reset();
                    getFeedWorker(5).reset();
                }
                // Type 3 is the type that builds AccountMenuBase.
                if(mCurrentFragmentType == 3) {
                    getFeedWorker(2).reset();
                }
                int id = item.getItemId();
                if(id == R.id.navigation_view_soundpacks) {
                    replaceFragment(1, false);
                } else if(id == R.id.navigation_view_records) {
                    // Without permission the handler returns early; a later grant with action code
                    // 1 opens the records screen from onExternalStoragePermissionsGranted.
                    if (!checkExternalStoragePermissions(MainActivityBase.EXTERNAL_STORAGE_PERMISSION_ACTION_CODE_SHOW_RECORDS, null, false)) {
                        return false;
                    }
                    replaceFragment(2, false);
                } else if(id == R.id.navigation_view_get_coins) {
                    replaceFragment(4, false);
                } else if(id == R.id.navigation_view_feed) {
                    replaceFragment(19, false);
                } else if(id == R.id.navigation_view_video) {
                    replaceFragment(8, false);
                } else if(id == R.id.navigation_view_community) {
                    replaceFragment(9, false);
                } else if(id == R.id.navigation_view_settings) {
                    replaceFragment(5, false);
                } else if(id == R.id.navigation_view_fresh_apps) {
                    replaceFragment(10, false);
                }
                // False tells NavigationView not to mark the item selected; replaceFragment sets
                // the checked item itself for the screens it opens.
                return false;
            }
        });

        // Re-applies the medium typeface to every item title after the listener is in place.
        setNavigationViewFont();
            }
        });

        MiscUtils.log ("TIME: onCreate GoogleAnalyticsUtil.trackOpenPage: " + (SystemClock.elapsedRealtime() - appStartTime), false);

        if(mIsDestroyed) return;

        // Starts from the last opened preset id; a sponsored preset request in preferences
        // overrides it once. Example: "requested_sponsored_preset" holds "42", so "42" is used and
        // the preference is reset to "" so the next launch falls back to the last opened preset.
        String lastLoadedPreset = InitialPresetDataProvider.getLastOpenedPresetId(this);

        SharedPreferences spSharedPreferences = getSharedPreferences("drum_pads_24_shared_preferences", Context.MODE_PRIVATE);
        String requestedPresetId = spSharedPreferences.getString("requested_sponsored_preset", "");
        if (!requestedPresetId.equals("")) {
            SharedPreferences.Editor editor = spSharedPreferences.edit();
            editor.putString("requested_sponsored_preset", "");
            editor.apply();
            lastLoadedPreset = requestedPresetId;
        }

        MiscUtils.log("Last opened preset id is: "+ lastLoadedPreset, false);

        PresetConfigInfo customPresetConfigInfo = null;

        // Without external storage permission nothing is loaded from the SD card
        if (mPermissionReadWriteExternalStorageGranted) {

            // A project path from the intent takes priority; the preset id becomes "1" and the
            // custom config comes from that path.
            if (mProjectPathByIntent != null) {
                lastLoadedPreset = DEFAULT_PRESET_ID;

                customPresetConfigInfo = InitialPresetDataProvider.getMixProjectConfig(this, mProjectPathByIntent);

                MiscUtils.log("Loading projects config by mProjectPathByIntent: " +mProjectPathByIntent, false);

            } else {

                // Otherwise the last opened project's config is tried; null means there was none.
                customPresetConfigInfo = InitialPresetDataProvider.getLastOpenedProjectConfig(this);

                MiscUtils.log("Loading last opened project: " +(customPresetConfigInfo== null? false : true), false);
            }
        } else {
            lastLoadedPreset = DEFAULT_PRESET_ID;
            customPresetConfigInfo = null;

            MiscUtils.log("No external storage permission,  customPresetConfigInfo = null", false);
        }

        // Both values are read by loadPresetWithInitialization, which may run now or later when a
        // deep link defers loading.
        mLastOpenedPresetId = lastLoadedPreset;
        mCurrentCustomPresetConfigInfo = customPresetConfigInfo;

        MiscUtils.log("Loading preset by onCreate.", false);

        if(mIsDestroyed) return;

        if (mIsFirstLaunch) {
            // Only on the first launch, as decided by mIsFirstLaunch.
            GoogleAnalyticsUtil.trackFirstAppLaunch(this);
        }

        // Last UI step of setup: builds the menu fragment and the pads screen, then either loads
        // the preset or defers it for a deep link.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mIsDestroyed) {
                    return;
                }

                // Several methods dereference mNewMenuFragment (updateUserDataInSideMenu,
                // showCreateNewPresetInMainMenu, permission action code 6), so they depend on this
                // assignment having run.
                mNewMenuFragment = new NewMenuFragment(getSubclassInstance());

                setupFragments(mActivity);

                MiscUtils.log("TIME: onCreate setupFragments: " + (SystemClock.elapsedRealtime() - appStartTime), false);

                // BUILD_VERSION 1 turns off the deep link worker here and the Batch lifecycle
                // calls in onStart, onStop, onNewIntent and onDestroy.
                if (VersionConfig.BUILD_VERSION != 1) {
                    mBranchAndDeepLinkWorker = new BranchAndDeepLinkWorker(getSubclassInstance());
                    if (mBranchAndDeepLinkWorker.isDeepLinkOpened()) {

                        // The opening and wait panels are removed at once so the deep link target
                        // is visible instead of a loading screen.
                        mPanelsWorker.removeOpenPresetPanel(mMainContainer);
                        mPanelsWorker.removeGenericWaitPanel(mMainContainer);

                        // the preset is loaded once the pads screen is opened
                        mLoadPresetAfterNavigationToPadsScreen = true;
                        return;
                    }
                }

                // Normal path: the starting preset is loaded right away.
                loadPresetWithInitialization(presetsDataSet);

                MiscUtils.log("TIME: onCreate start loading thread: "+(SystemClock.elapsedRealtime() - appStartTime), false);
            }
        });
    }

    /**
     * The task re-reads the stored presets config on the worker's queue, fills a fresh entity map
     * from initUpdateEntities with id, name, creator and tags for each preset, and commits the map
     * in one step.
     */
    private void indexPresetsInCustomSearchWorker(final CustomSearchWorker worker) {
        worker.queueCustomTask(new Runnable() {
            @Override
            public void run() {
                MiscUtils.log("[SEARCH ENGINE] Search worker index init started...", false);
                final long start = SystemClock.elapsedRealtime();

                final PresetsDataSet presetsDataSet = PresetsDataSetProvider.getDataSetFromStoredPresetsConfig(MainActivityBase.this);

                MiscUtils.log("[SEARCH ENGINE] Search worker data set obtained in " + (SystemClock.elapsedRealtime() - start) + " ms", false);

                final LinkedHashMap<String, CustomSearchWorker.SearchEntity> entities = worker.initUpdateEntities();

                for(int i=0; i<presetsDataSet.getPresetCount(); i++) {
                    PresetConfigInfo presetConfigInfo = presetsDataSet.getPresetConfigInfo(i);
                    worker.addOrReplaceEntity(presetConfigInfo.getId(), presetConfigInfo.getName(), presetConfigInfo.getCreatedBy(), presetConfigInfo.getTags(), entities);
                }
                worker.commitEntityChanges(entities);

                MiscUtils.log("[SEARCH ENGINE] Search worker index init completed in: " + (SystemClock.elapsedRealtime() - start) + " ms", false);
            }
        });
    }

    /**
     * Each file name is lowercased and used as both key and name, with empty creator and tags; a
     * file named "MyBeat" is indexed as "mybeat". The list is read later on the worker's queue, so
     * callers should not change it afterwards.
     */
    public void indexCustomPresetsInCustomSearchWorker(final ArrayList<File> customPresetFilesList) {
        final CustomSearchWorker worker = ((MainApplication)getApplication()).getCustomSearchWorkerCustomPresets();
        worker.queueCustomTask(new Runnable() {
            @Override
            public void run() {
                MiscUtils.log("[SEARCH ENGINE] Search custom presets worker index init started...", false);
                final long start = SystemClock.elapsedRealtime();

                final LinkedHashMap<String, CustomSearchWorker.SearchEntity> entities = worker.initUpdateEntities();

                for(int i=0; i<customPresetFilesList.size(); i++) {
                    final String projectName = customPresetFilesList.get(i).getName().toLowerCase();
                    worker.addOrReplaceEntity(projectName, projectName, "", "", entities);
                }
                worker.commitEntityChanges(entities);

                MiscUtils.log("[SEARCH ENGINE] Search worker index init completed in: " + (SystemClock.elapsedRealtime() - start) + " ms", false);
            }
        });
    }

    /**
     * Walks top-level items and one level of submenus; deeper submenus are not visited.
     */
    private void setNavigationViewFont() {
        Menu m = mMenuContainer.getNavigationView().getMenu();
        for (int i = 0; i < m.size(); i++) {
            MenuItem mi = m.getItem(i);

            //for applying a font to subMenu ...
            SubMenu subMenu = mi.getSubMenu();

            if (subMenu != null && subMenu.size() > 0) {
                for (int j = 0; j < subMenu.size(); j++) {
                    MenuItem subMenuItem = subMenu.getItem(j);
                    applyFontToMenuItem(subMenuItem);
                }
            }
            applyFontToMenuItem(mi);
        }
    }

    public NavigationView getNavigationView() {
        return mMenuContainer.getNavigationView();
    }

    private void applyFontToMenuItem(final MenuItem mi) {
        // The span covers the whole title with inclusive ends, using the cached medium typeface at
        // the ldp_font_button size in pixels.
        final int fontSize = getResources().getDimensionPixelSize(R.dimen.ldp_font_button);
        Typeface font = CachedTypeface.GetCachedTypefaceMedium(this);
        SpannableString mNewTitle = new SpannableString(mi.getTitle());
        mNewTitle.setSpan(new CustomTypefaceSpan("", font, fontSize), 0 , mNewTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        mi.setTitle(mNewTitle);
    }

    /**
     * Picks the config to load. With storage access, a custom config that loaded wins; otherwise
     * the built-in preset must be purchased, unlocked by a Batch bonus or free (empty price) and
     * also downloaded; failing that, the last preset in the data set is used. Example: last id "5"
     * is paid, not purchased and not unlocked, so the data set's last entry is loaded instead.
     */
    public void loadPresetWithInitialization(PresetsDataSet presetsDataSet) {
        PresetConfigInfo configInfo = presetsDataSet.getPresetConfigInfoById(mLastOpenedPresetId);

        // A custom config that failed to load is dropped, so getCustomPresetConfigInfo returns
        // null afterwards.
        if(mCurrentCustomPresetConfigInfo != null && mCurrentCustomPresetConfigInfo.isLoadedSuccessfully()) {
            configInfo = mCurrentCustomPresetConfigInfo;
        } else {
            mCurrentCustomPresetConfigInfo = null;
        }

        if(mPermissionReadWriteExternalStorageGranted) {

            // Custom presets only need to have loaded; the purchase and download checks apply to
            // built-in presets.
            if(configInfo != null && configInfo.isPresetCustom() && configInfo.isLoadedSuccessfully()) {
                loadSoundPoolPlayerPresetAsync(configInfo, presetsDataSet, false, true);
            } else{
                if (configInfo != null
                        && (PresetsDataSet.isPresetPurchased(this, configInfo)
                            || BatchHelper.isPresetUnlockedByBatchBonus (this, configInfo.getPaidPresetId())
                            || configInfo.getPrice().equals(""))
                        && FileSystemHelper.isPresetDownloaded(this, configInfo.getId(), false)) {
                    loadSoundPoolPlayerPresetAsync(configInfo, presetsDataSet, false, true);
                } else {
                    if (configInfo != null) {
                        MiscUtils.log("Last opened preset couldn't be loaded!"
                                + " isPresetPurchased? "
                                + PresetsDataSet.isPresetPurchased(this, configInfo)
                                + ", "
                                + "isPresetDownloaded? "
                                + FileSystemHelper.isPresetDownloaded(this, configInfo.getId(), false)
                                + ", "
                                + "price: " + configInfo.getPrice(), true);
                    } else {
                        MiscUtils.log("Last opened preset config ino == null!" , true);
                    }
                    // fall back to the last preset of the data set
                    configInfo = presetsDataSet.getPresetConfigInfo(presetsDataSet.getSize() - 1);
                    loadSoundPoolPlayerPresetAsync(configInfo, presetsDataSet, false, true);
                }
            }

        } else {
            // Without storage access the last preset of the data set is always loaded, whatever
            // mLastOpenedPresetId says.
            configInfo = presetsDataSet.getPresetConfigInfo(presetsDataSet.getSize() - 1);
            loadSoundPoolPlayerPresetAsync(configInfo, presetsDataSet, false, true);
        }
    }

    /**
     * For each preset, the rich description for the current locale is preferred and the plain
     * description is the fallback when that lookup returns null.
     */
    private void indexAllPresetsToFirebase(PresetsDataSet mPresetsDataSet) {
        for(int i=0; i< mPresetsDataSet.getPresetCount(); i++) {
            PresetConfigInfo item = mPresetsDataSet.getPresetConfigInfo(i);

            String description = MiscUtils.getHashMapStringForCurrentLocale(item.getRichDescription(), this);
            if(description == null) {
                description = MiscUtils.getHashMapStringForCurrentLocale(item.getDescription(), this);
            }

            GoogleAnalyticsUtil.firebaseIndexPreset(
                    item.getName(),
                    PreviewPresetFragmentBase.getPresetDesktopUrl(item),
                    item.getCoverImage(),
                    description);
        }
    }

    protected abstract boolean moveAssetsToSdCard();

    abstract protected boolean hadLastAddCoinsOperationFailed();

    protected abstract void loadSoundPoolPlayerPresetAsync(PresetConfigInfo configInfo, PresetsDataSet mPresetsDataSet, boolean forceCloseMenu, boolean shouldStartInitHelper);

    /**
     * Marks every preset known at this point as visited, then stores a flag so this runs once;
     * presets added later keep their new label.
     */
    protected void removeNewLabelsForOldPresets() {
        SharedPreferences spSharedPreferences = getSharedPreferences("drum_pads_24_shared_preferences", Context.MODE_PRIVATE);
        boolean areOldPresetsAlreadyVisited = spSharedPreferences.getBoolean("presets_config_old_presets_marked_not_new", false);

        if(areOldPresetsAlreadyVisited) {
            return;
        }

        PresetsDataSet dataSetFromStoredPresetsConfig = PresetsDataSetProvider.getDataSetFromStoredPresetsConfig(this);

        for (int i=0; i<dataSetFromStoredPresetsConfig.getPresetCount(); i++) {
            markPresetVisited(dataSetFromStoredPresetsConfig.getPresetConfigInfo(i).getId());
        }

        SharedPreferences.Editor editor = spSharedPreferences.edit();
        editor.putBoolean("presets_config_old_presets_marked_not_new", true);
        editor.apply();
    }

    /**
     * An empty stored "presets_config_record" string is taken as the first launch.
     */
    public boolean checkFirstLaunch() {
        SharedPreferences spSharedPreferences = getSharedPreferences("drum_pads_24_shared_preferences", Context.MODE_PRIVATE);
        String presetsString = spSharedPreferences.getString("presets_config_record", "");
        if(presetsString.equals("")){
            return true;
        }else{
            return false;
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();

        MiscUtils.log("Activity is in onRestart", false);
    }

    /**
     * Runs once per activity. With a logged-in user and no failed add-coins operation: a positive
     * "branch_bonus_coins" is stored as pending and sent to the server with source 0, a negative
     * one resets pending to 0, and 0 does nothing. Example: 50 stores pending 50 and calls
     * addCoinsOnServer(50, 0, false, false).
     */
    private void syncAppDataWithServer() {
        if (mAreListsUpdated) {
            return;
        }

        updatePresetsList();
        updatePlaylist(true);

        if (!hadLastAddCoinsOperationFailed() && haveUserBeenLoggedIn()) {
            SharedPreferences spSharedPreferences = getSharedPreferences("drum_pads_24_shared_preferences", Context.MODE_PRIVATE);
            int branchBonusCoins = spSharedPreferences.getInt("branch_bonus_coins", 0);
            if (branchBonusCoins > 0) {
                SharedPreferences.Editor editor = spSharedPreferences.edit();
                editor.putInt("branch_bonus_coins_pending", branchBonusCoins);
                editor.apply();
                addCoinsOnServer(branchBonusCoins, 0, false, false);
            }
            if (branchBonusCoins < 0) {
                SharedPreferences.Editor editor = spSharedPreferences.edit();
                editor.putInt("branch_bonus_coins_pending", 0);
                editor.apply();
            }
        }

        // Set even when the coin step was skipped, so a later menu visit does not retry it.
        mAreListsUpdated = true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        MiscUtils.log("MainActivity is onStart", false);

        // The same BUILD_VERSION and SDK condition guards onStop, onDestroy and onNewIntent, so
        // Batch gets matching lifecycle calls.
        if (VersionConfig.BUILD_VERSION != 1 && android.os.Build.VERSION.SDK_INT >= 15) {
            Batch.onStart(this);
        }
    }

    @Override
    protected void onStop() {
        if (VersionConfig.BUILD_VERSION != 1 && android.os.Build.VERSION.SDK_INT >= 15) {
            Batch.onStop(this);
        }

        super.onStop();

        MiscUtils.log("MainActivity is onStop", false);
    }

    public void updateUserDataInSideMenu() {
        // Requires mNewMenuFragment, which exists only after the final UI step of setup.
        mNewMenuFragment.updateUserInfo();
    }

    @Override
    public void onDestroy() {
        MiscUtils.log("MainActivity is recycle", false);

        // Pending posts, such as the one that replaces the menu after an animation, are dropped
        // before views and workers go away.
        mUiHandler.removeCallbacksAndMessages(null);

        mFirebaseLoginWorker.onActivityDestroy();

        mDelayedActionWorker.onDestroy();

        MyThreadPool.recycle();
        // From here LoadingThread stops at its next check and the posted UI blocks return early.
        mIsDestroyed = true;

        synchronized (mDestroyMutex) {

            if (mRewardedVideoWorker != null) {
                mRewardedVideoWorker.onDestroy(this);
            }

            if(mFeedbackWorker != null) {
                mFeedbackWorker.onDestroy();
            }

            if(mCoinTasksWorker != null) {
                mCoinTasksWorker.onDestroy();
            }

            if (mPresetsListWorker != null) {
                mPresetsListWorker.onDestroy();
            }

            if(mPresetsDownloadQueue != null) {
                mPresetsDownloadQueue.onDestroy();
            }

            if(mVideoFeedWorker != null) {
                mVideoFeedWorker.onDestroy();
            }

            mPanelsWorker.onDestroy();
            mShowWaitPanel = null;
            mHideWaitPanel = null;
            mUpdateWaitPanel = null;
            mStopRecordRunnable = null;
            mStartRecordRunnable = null;
            mShowSaveRecordDialogRunnable = null;

            mVideoFeedWorker = null;

            if(mPadsScreen != null) {
                mPadsScreen.onDestroy();
                mPadsScreen = null;
            }

            if(mAudioPlayer != null) {
                // A preset still loading is cancelled before the player itself is destroyed.
                if(getSubclassInstance().mIsPresetLoading) {
                    mAudioPlayer.cancelPresetLoading();
                }
                mAudioPlayer.onDestroy();
            }

            if(mBranchAndDeepLinkWorker != null) {
                mBranchAndDeepLinkWorker.onDestroy();
                mBranchAndDeepLinkWorker = null;
            }

            if(mMainMenuImageFlipperWorker != null) {
                mMainMenuImageFlipperWorker.onDestroy();
            }

            mSparklesAtlas = null;
            ((MainApplication)getApplication()).getCustomSearchWorker().onActivityDestroyed();

            if(mNewMenuFragment != null) {
                mNewMenuFragment.onDestroy();
                mNewMenuFragment = null;
            }

            if(mCurrentFragment != null) {
                mCurrentFragment.onDestroy();
                mCurrentFragment = null;
            }


            mFeedStatsServerWorker.recycle();
            // Feed workers live in the application pool, so each one is told this activity was
            // destroyed.
            getFeedWorkerPool().runActionForAllFeedWorkers(new FeedWorkersPool.ActionForFeedWorker() {
                @Override
                public void runAction(FeedWorker worker) {
                    worker.onActivityDestroyed();
                }
            });

            // mApp is null after this, so haveUserBeenLoggedIn and anything else using mApp can
            // only be called before teardown.
            mApp.onDestroy();
            mApp = null;
            PreviewPresetFragmentBase.clenup();

            if (VersionConfig.BUILD_VERSION != 1 && android.os.Build.VERSION.SDK_INT >= 15) {
                Batch.onDestroy(this);
            }
            GoogleAnalyticsUtil.onDestroy();
            // Called last, still inside the mutex.
            super.onDestroy();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (VersionConfig.BUILD_VERSION != 1 && android.os.Build.VERSION.SDK_INT >= 15) {
            Batch.onNewIntent(this, intent);
        }
        super.onNewIntent(intent);
    }

    public CustomSearchWorker getSearchWorker() {
        return ((MainApplication)getApplication()).getCustomSearchWorker();
    }

    public CustomSearchWorker getSearchWorkerForCustomPresets() {
        return ((MainApplication)getApplication()).getCustomSearchWorkerCustomPresets();
    }

    public void moveToPresetPreviewFragment(int presetIndex) {
        // The stored index is read and reset when type 7 is built.
        mPresetIndex = presetIndex;
        replaceFragment(7, false);
    }

    /**
     * Linear scan of the stored data set; if several presets share the id, the last one wins. A
     * found preset is tracked as a deep link preview and opened; an unknown id is tracked as a
     * failure and nothing opens.
     */
    public void moveToPresetPreviewFragment(String presetId) {
        PresetsDataSet presetsDataSet = PresetsDataSetProvider.getDataSetFromStoredPresetsConfig(this);
        if(presetsDataSet == null) {
            return;
        }
        int presetIndex = -1;
        for(int i=0; i<presetsDataSet.getSize(); i++) {
            if(presetsDataSet.getPresetConfigInfo(i).getId().equals(presetId)){
                presetIndex = i;
            }
        }
        if(presetIndex != -1) {
            GoogleAnalyticsUtil.trackPreviewPresetDeepLink(this, presetsDataSet.getPresetConfigInfo(presetIndex).getName());
            moveToPresetPreviewFragment(presetIndex);
        } else {
            GoogleAnalyticsUtil.trackPreviewPresetDeepLinkFailed(this, "id: " + presetId);
        }
    }

    /**
     * Safe to call from the loading thread: the toast, the failure flag and finish() all run on
     * the UI thread.
     */
    public void riseInitializationFailure(final String errorMsg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastFactory.makeText(MainActivityBase.this, getString(R.string.memory_fatal_error, errorMsg), Toast.LENGTH_LONG).show();
                mIsFailingWithInitializationError = true;
                finish();
            }
        });
    }

    /**
     * Only logs the package name, version name and version code; a missing package is logged as an
     * error.
     */
    private void setupDebugUser() {
        MiscUtils.log("BuildConfig.DEBUG = false", false);
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = packageInfo.versionName;
            int versionCode = packageInfo.versionCode;
            MiscUtils.log(getPackageName() + ", version: " + versionName + ", version code: " + versionCode, false);
        } catch (PackageManager.NameNotFoundException e) {
            MiscUtils.log("Exception: " + e.getMessage(), true);
            e.printStackTrace();
        }
    }

    protected void setupWorkers(MainActivity mainActivity) {
        MiscUtils.log ("Creating workers... ", false);

        mPresetsDownloadQueue = new PresetsDownloadQueue(mApp);

        MiscUtils.log ("TIME: onCreate PresetsDownloadQueue: " + (SystemClock.elapsedRealtime() - appStartTime), false);

        mVideoFeedWorker = new VideoFeedWorker(getSubclassInstance());

        MiscUtils.log ("TIME: onCreate VideoFeedWorker: " + (SystemClock.elapsedRealtime() - appStartTime), false);

        // With NO_ARTIST_PROFILE set, the worker stays null, so getArtistProfileWorker returns
        // null.
        if (!VersionConfig.NO_ARTIST_PROFILE) {
            mArtistProfileWorker = new ArtistProfileWorker(mApp);
            mArtistProfileWorker.startArtistsProfileUpdate();
        }
        MiscUtils.log ("TIME: onCreate ArtistProfileWorker: " + (SystemClock.elapsedRealtime() - appStartTime), false);

    }

    private void setupFragments(final MainActivity mainActivity) {
        MiscUtils.log ("Initializing pads fragment... ", false);

        // Must be set before replaceFragment, which uses the pads screen for every non-zero type.
        mPadsScreen = getPadsScreenRealization();

        // Passed to MemoryMeasuringThread, which can run it to stop recording with the immediate
        // flag.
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

        // Recording is watched by a thread that measures the free memory
        mStartRecordRunnable = new Runnable() {
            @Override
            public void run() {
                // A new measuring thread is started for each recording, watching the SD card path
                // from MemoryStorage.
                mMemoryMeasuringThread = new MemoryMeasuringThread(MemoryStorage.getSdCardPath(), mainActivity, stopRecordImmediateRunnable);
                mMemoryMeasuringThread.start();
            }
        };

        MiscUtils.log("Initialization of fragments completed.", false);

        // Opens type 0 with the backstack cleared; mLoadPresetAfterNavigationToPadsScreen is still
        // false at this point, so no preset is loaded here.
        replaceFragment(0, false);
    }

    /**
     * Steps in order: file system utilities, the "/user_presets/" projects dir, the working dir,
     * clearing temp downloads, moving assets, then telling the player. Any failing step returns
     * false; error dialogs appear only when showErrorDialogIfFail is true.
     */
    private boolean setupExternalStoragePermissionRelatedObjects(boolean showErrorDialogIfFail) {
        if(!FileSystemHelper.initFileSystemUtils(this, getString(R.string.memory_error))) {
            if(showErrorDialogIfFail) {
                riseInitializationFailure("External files dir is null");
            }
            MiscUtils.log("External app dir is null (may be SD card error?)", true);
            return false;
        }

        File externalFilesDir = FileSystemHelper.getSpecialDirectory("/user_presets/");
        if(externalFilesDir != null) {
            mProjectsDir = externalFilesDir.getAbsolutePath();
        } else {
            if(showErrorDialogIfFail) {
                riseInitializationFailure("currentProjectDir is null");
            }
            MiscUtils.log("currentProjectDir dir is null (may be SD card error?)", true);
            return false;
        }

        // Stops between steps once onDestroy has begun.
        if(mIsDestroyed) return false;

        if (!setupWorkingDirectory(showErrorDialogIfFail)) {
            return false;
        }

        MiscUtils.log("TIME: onCreate work with directories: " + (SystemClock.elapsedRealtime() - appStartTime), false);

        if(mIsDestroyed) return false;

        MiscUtils.log("Clearing temp directory... ", false);

        // Runs on every successful setup, so leftover temporary downloads are removed at each
        // start and grant.
        FileSystemHelper.clearTempDownloadsDirectory();

        MiscUtils.log("TIME: onCreate clear temp dir: " + (SystemClock.elapsedRealtime() - appStartTime), false);

        moveAssetsToSdCard();

        if(mAudioPlayer != null) {
            mAudioPlayer.onPermissionToReadExternalStorageGranted(mWorkingDirectory);
        }

        return true;
    }

    private boolean setupWorkingDirectory(boolean showErrorDialogIfFail)
    {
        // Reset first so a failed lookup leaves null rather than an older path.
        mWorkingDirectory = null;

        File tempDownloadsDir = FileSystemHelper.getSpecialDirectory("/Download/");

        if(tempDownloadsDir != null) {
            mWorkingDirectory = tempDownloadsDir.getAbsolutePath();
        } else {
            if(showErrorDialogIfFail) {
                riseInitializationFailure("Downloads dir is null");
            }
            MiscUtils.log("External dir is null", true);
            return false;
        }

        return true;
    }

    public boolean isExternalStoragePermissionAlreadyGranted() {
        return mPermissionReadWriteExternalStorageGranted;
    }

    /**
     * Plain string join; with working dir "/x/Download" and id 12 the result is "/x/Download/12/".
     */
    public String getPresetDirPathById(int presetId) {
        return mWorkingDirectory + "/"
                + presetId + "/";
    }

    public String getCustomPresetsDir() {
        return mProjectsDir;
    }

    private void setupSoundPlayerRunnables() {
        // Shows the wait panel while a record is being finished
        mShowWaitPanel = new Runnable(){
            @Override
            public void run() {

                runOnUiThread(new Runnable() {
                    public void run() {
                        if(!isFinishing()) {
                            View waitPanel = mPanelsWorker.showGenericWaitPanel(mMainContainer);
                            TextView panelText = (TextView) waitPanel.findViewById(R.id.wait_panel_text);
                            // Shows the finishing text with an empty progress argument;
                            // mUpdateWaitPanel fills in the number later.
                            String finishingRecordText = getResources().getString(R.string.finishing_record, "");
                            panelText.setText(finishingRecordText);
                        }
                    }
                });
            }
        };

        mHideWaitPanel = new Runnable(){
            @Override
            public void run() {

                runOnUiThread(new Runnable() {
                    public void run() {
                        if(!isFinishing()) {
                            mPanelsWorker.removeGenericWaitPanel(mMainContainer);
                        }
                    }
                });
            }
        };

        mShowSaveRecordDialogRunnable = new Runnable(){
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if(!isFinishing()) {
                            showSaveRecordDialog(null);
                        }
                    }
                });
            }
        };

        // Reads the progress int from its bundle (0 when the key is missing) and does nothing if
        // no wait panel is showing. Example: progress 40 formats finishing_record with " 40".
        mUpdateWaitPanel = new BundleParameterRunnable(){
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (mPanelsWorker.getGenericWaitPanel() == null) {
                            return;
                        }
                        TextView panelText = mPanelsWorker.getGenericWaitPanel().findViewById(R.id.wait_panel_text);
                        int progress = getBundle().getInt(Constants.LDP_BUNDLE_NAME_PROGRESS);
                        String finishingRecordText = getString(R.string.finishing_record, " " + progress);
                        panelText.setText(finishingRecordText);
                    }
                });
            }
        };
    }

    @Override
    public void onPause() {
        super.onPause();
        MiscUtils.log("MainActivity is onPause " + getTaskId(), false);

        // Public flag other code can read; set before any early return below.
        isPaused = true;

        if(mRewardedVideoWorker != null) {
            mRewardedVideoWorker.onPause(this);
        }

        // After an initialization failure the activity is finishing, so only the rewarded video
        // worker is paused.
        if(mIsFailingWithInitializationError) {
            return;
        }

        if(mAudioPlayer != null) {
            mAudioPlayer.onPause();
        }

        if (mBranchAndDeepLinkWorker != null) {
            mBranchAndDeepLinkWorker.onPause();
        }

        if(mCurrentFragment != null) {
            mCurrentFragment.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        MiscUtils.log("MainActivity is onResume " + getTaskId(), false);

        isPaused = false;

        if (mBranchAndDeepLinkWorker != null) {

            // deep links are not followed inside the pads editor
            if (mCurrentFragmentType == 11
                    || SoundPoolPadsPlayer.getExistingInstanceNoReload() != null
                    && SoundPoolPadsPlayer.getExistingInstanceNoReload().isSoftRecreateDisabled()) {
                mBranchAndDeepLinkWorker.setAllowDeepLinkNavigation(false);
            } else {
                mBranchAndDeepLinkWorker.setAllowDeepLinkNavigation(true);
            }
            mBranchAndDeepLinkWorker.onResume();
        }

        if(mAudioPlayer != null) {
            mAudioPlayer.onResume();
        }

        // Runs on every resume, whether or not the deep link worker exists.
        BranchAndDeepLinkWorker.initBranchSession(getApplicationContext(), this);

        if(mCurrentFragment != null) {
            mCurrentFragment.onResume();
        }

        if(mRewardedVideoWorker != null) {
            mRewardedVideoWorker.onResume(this);
        }
    }

    public FeedbackWorker getFeedbackWorker() {
        return mFeedbackWorker;
    }

    public MainMenuImageFlipperWorkerMaterial getMainMenuImageFlipperWorker() {
        return mMainMenuImageFlipperWorker;
    }

    public String getLastOpenedPresetId() {
        return mLastOpenedPresetId;
    }

    public PresetConfigInfo getCustomPresetConfigInfo(){
        return mCurrentCustomPresetConfigInfo;
    }

    public String getLastLoggedInUserIdForOldLogin() {
        // Reads the activity-private preferences, the same file transferOldSharedPreferences
        // copies from; "" when no id is stored.
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        return sharedPref.getString("user_id", "");
    }

    public String getCurrentlyLoggedInUserId() {
        // A soft logout reports "" even though LocalUserData still holds an id.
        if(getSubclassInstance().isSoftLogout()) {
            return "";
        }

        return LocalUserData.getId();
    }

    public FrameLayout getMainContainer() {
        return mMainContainer;
    }

    public void onCustomPresetListChanged() {
        if(mNewMenuFragment != null) {
            mNewMenuFragment.updateCustomPresetsAdapter();
        }
    }

    public void showWaitPanel(String text) {
        View panel = mPanelsWorker.showGenericWaitPanel(mMainContainer);
        TextView panelText = (TextView) panel.findViewById(R.id.wait_panel_text);
        panelText.setText(text);

        // Also tints the activity progress bar on older platform versions.
        MiscUtils.tintProgressBarPreLollipop((ProgressBar)findViewById(R.id.main_activity_progress_bar),
                getResources().getColor(R.color.ldp_dp24_color_main));
    }

    public void hideWaitPanel(boolean isAnimated) {
        View waitPanel = mPanelsWorker.getGenericWaitPanel();
        // Skipped when finishing, when no panel exists, or when the panel is already animating,
        // which keeps a second fade from starting.
        if (!isFinishing() && (waitPanel != null) && (waitPanel.getAnimation() == null)) {
            if (!isAnimated) {
                mPanelsWorker.removeGenericWaitPanel(mMainContainer);
                return;
            }

            // In the animated case the panel is removed only when the fade ends.
            AnimationHelper.fadeOutView(waitPanel, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                        mPanelsWorker.removeGenericWaitPanel(mMainContainer);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            }, false);
        }
    }

    public void replaceFragment(final int fragmentType, boolean restoringFromBackstack) {
        replaceFragment(fragmentType, restoringFromBackstack, null);
    }

    /**
     * Common path for every screen change: resets the picker callback, tells pads and player a
     * menu opened, closes a downloading dialog, sets the drawer lock, builds the new fragment by
     * type, updates the backstack, then installs the fragment in the container unless an animation
     * does it later.
     */
    public void replaceFragment(final int fragmentType, boolean restoringFromBackstack, Bundle args){
        MiscUtils.log("Replacing fragment with: " + fragmentType + ", " + restoringFromBackstack, false);

        mIdolFilePickerCallback = null;

        if(fragmentType != 0) {
            // Type 0 is the only type that skips this, which is why setupFragments can open it
            // before a player exists.
            mPadsScreen.onMenuOpened();
            mAudioPlayer.onMenuOpened();
        }

        // A downloading dialog never stays on top of the next screen.
        if (mPanelsWorker.getCustomDialog() != null
                && mPanelsWorker.getCustomDialog() instanceof DownloadingDialog) {
            mPanelsWorker.dismissCurrentDialog(mMainContainer);
        }

        setDrawerLayoutMode(fragmentType);

        if(mCurrentFragment != null) {
            // The outgoing fragment is told before the new one is built; true means the change
            // comes from the backstack.
            mCurrentFragment.onGoingToBeReplaced(restoringFromBackstack);
        }

        AbstractMenuFragment fragment = null;
        boolean saveOldFragmentToBackstack = false;
        boolean isUpdateFragmentNeeded = true;

        switch (fragmentType) {
            case 0: {
                fragment = new EmptyFragment(this);

                // Loads the preset deferred by a deep link the first time type 0 opens.
                if(mLoadPresetAfterNavigationToPadsScreen) {
                    mLoadPresetAfterNavigationToPadsScreen = false;
                    loadPresetWithInitialization(PresetsDataSetProvider.getDataSetFromStoredPresetsConfig(this));
                }

                // Slides the drawer layout up with touches blocked; the container swap is posted
                // to the UI handler when the animation ends, and touch is then unblocked.
                if (args != null && args.getBoolean("use_animation_from_main_menu")) {
                    Animation fadeOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.main_menu_slide_up);
                    fadeOutAnimation.setAnimationListener(new SimpleAnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            mUiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    replaceMenuInContainer();
                                    mPanelsWorker.removeTouchDisableView(mMainContainer);
                                }
                            });
                        }
                    });

                    mMenuContainer.getDrawerLayout().startAnimation(fadeOutAnimation);
                    mPanelsWorker.showTouchDisableView(mMainContainer);

                    // the container is replaced when the animation ends
                    isUpdateFragmentNeeded = false;
                }

                GoogleAnalyticsUtil.trackOpenPage(this, "Main");

                ((MainApplication)getApplication()).getTutorialWorker().registerPadsScreenOpened();

                saveOldFragmentToBackstack = true;
            } break;

            case 1: {
                // The first visit to type 1 in this activity also syncs presets, playlist and
                // bonus coins.
                syncAppDataWithServer();

                // Type 1 reuses the single mNewMenuFragment rather than building a new one, and
                // leaves the backstack empty.
                fragment = mNewMenuFragment;

                mNewMenuFragment.showMenu();

                if (!mNewMenuFragment.isSideMenuExpanded()) {
                    GoogleAnalyticsUtil.trackOpenPage(this, "Presets");
                } else {
                    GoogleAnalyticsUtil.trackOpenPage(this, "Side Menu");
                }
                mMenuContainer.getNavigationView().setCheckedItem(R.id.navigation_view_soundpacks);
                clearFragmentTypeBackStackAndAddFragments();

                saveOldFragmentToBackstack = false;
            } break;

            case 9: {
                fragment = new CommunityFragment(this);

                GoogleAnalyticsUtil.trackOpenPage(this, "Community");
                mMenuContainer.getNavigationView().setCheckedItem(R.id.navigation_view_community);
                // Types 9, 5, 2, 10, 8, 19, and type 4 without args, reset the backstack to [1] so
                // back returns to the menu.
                clearFragmentTypeBackStackAndAddFragments(1);

                saveOldFragmentToBackstack = false;
            } break;

            case 5: {
                fragment = new SettingsFragment(this);

                GoogleAnalyticsUtil.trackOpenPage(this, "Settings");
                mMenuContainer.getNavigationView().setCheckedItem(R.id.navigation_view_settings);
                clearFragmentTypeBackStackAndAddFragments(1);

                saveOldFragmentToBackstack = false;
            } break;

            case 2: {
                fragment = new RecordsFragment(this);

                // Any args suppress the "Records" page tracking.
                if (args == null) {
                    GoogleAnalyticsUtil.trackOpenPage(this, "Records");
                }
                mMenuContainer.getNavigationView().setCheckedItem(R.id.navigation_view_records);
                clearFragmentTypeBackStackAndAddFragments(1);

                saveOldFragmentToBackstack = false;
            } break;

            case 7: {

                fragment = new PreviewPresetFragment(this);
                if (mPresetIndex != -1) {
                    ((PreviewPresetFragment) fragment).setPresetIndex(mPresetIndex);
                }
                mPresetIndex = -1;
                GoogleAnalyticsUtil.trackOpenPage(this, "Preset preview");

                saveOldFragmentToBackstack = true;
            } break;

            case 11: {
                boolean startPresetFromScratch = false;
                boolean saveTempPresetAfterReload = true;
                String startPresetFromScratchNewName = null;

                // Missing args give startPresetFromScratch false, saveTempPresetAfterReload true
                // and a null name; with args, a missing save key still defaults to true.
                if (args != null) {
                    startPresetFromScratch = args.getBoolean("startPresetFromScratch");
                    saveTempPresetAfterReload = args.getBoolean("saveTempPresetAfterReload",
                            true);
                    startPresetFromScratchNewName = args.getString("startPresetFromScratchNewName");
                }

                fragment = new PadEditor(this, startPresetFromScratch, saveTempPresetAfterReload, startPresetFromScratchNewName);

                GoogleAnalyticsUtil.trackOpenPage(this, "Pads Editor");

                saveOldFragmentToBackstack = true;
            } break;

            case 3: {
                fragment = new AccountMenuBase(this);

                GoogleAnalyticsUtil.trackOpenPage(this, "Account");

                saveOldFragmentToBackstack = true;
            } break;

            case 10: {
                fragment = new FreshAppsFragment(this);

                GoogleAnalyticsUtil.trackOpenPage(this, "Fresh Apps");
                mMenuContainer.getNavigationView().setCheckedItem(R.id.navigation_view_fresh_apps);
                clearFragmentTypeBackStackAndAddFragments(1);

                saveOldFragmentToBackstack = false;
            } break;

            case 8: {
                fragment = new VideoFeedFragment(this);

                GoogleAnalyticsUtil.trackOpenPage(this, "Videofeed");
                mMenuContainer.getNavigationView().setCheckedItem(R.id.navigation_view_video);
                clearFragmentTypeBackStackAndAddFragments(1);

                saveOldFragmentToBackstack = false;
            } break;

            case 13: {
                fragment = new ArtistProfileFragment(this);
                // No args is taken as a return visit: the static lastArtistName is reused and
                // mIsBackPress is set; args supply a new name and clear mIsBackPress.
                if (args == null) {
                    String name = ArtistProfileFragment.lastArtistName;
                    ((ArtistProfileFragment) fragment).setArtistName(name);
                    ArtistProfileFragment.mIsBackPress = true;
                } else {
                    String name = args.getString("name");
                    ((ArtistProfileFragment) fragment).setArtistName(name);
                    ArtistProfileFragment.mIsBackPress = false;
                }
                GoogleAnalyticsUtil.trackOpenPage(this, "Artist profile");
                saveOldFragmentToBackstack = true;
            } break;

            case 14: {
                fragment = new ArtistVideoFeedFragment(this);
                ((ArtistVideoFeedFragment) fragment).init(args.getInt("artistId"));
                GoogleAnalyticsUtil.trackOpenPage(this, "Artist videofeed");
                saveOldFragmentToBackstack = true;
            } break;

            case 15: {
                fragment = new ArtistSoundCloudListFragment(this);
                ((ArtistSoundCloudListFragment) fragment).init(args.getInt("artistId"));
                GoogleAnalyticsUtil.trackOpenPage(this, "Artist Soundcloud");
                saveOldFragmentToBackstack = true;
            } break;

            case 16: {
                fragment = new WebViewFragment(this);
                // Needs args with "MENU_TITLE"; the title is uppercased for display.
                String menuTitle = args.getString("MENU_TITLE").toUpperCase();
                String linkUrl = args.getString("WEB_VIEW_URL");
                ((WebViewFragment) fragment).setLink(menuTitle, linkUrl);
                saveOldFragmentToBackstack = true;
            } break;

            case 17: {

                boolean isStartedFromCreatePostFlow = args != null && args.getBoolean("PARAM_CREATE_POST_MENU_USED", false);

                fragment = new ShareCustomPresetFragment(this, isStartedFromCreatePostFlow);

                // A share screen opened from the create-post flow leaves the current type off the
                // backstack.
                saveOldFragmentToBackstack = !isStartedFromCreatePostFlow;

                GoogleAnalyticsUtil.trackOpenPage(this, "Uploading Custom Preset");
            } break;

            case 20: {

                boolean isStartedFromAccountMenu = args != null && args.getBoolean("CreateFeedPostFragment_SP_IS_STARTED_FROM_ACCOUNT_MENU", false);
                CreateFeedPostFragment createFeedPostFragment = new CreateFeedPostFragment(this, isStartedFromAccountMenu, null);
                fragment = createFeedPostFragment;

                GoogleAnalyticsUtil.trackOpenPage(this, "Create Feed Post");

                saveOldFragmentToBackstack = true;
            } break;

            case 21:{
                FeedSinglePostFragment feedSinglePostFragment = new FeedSinglePostFragment(this);
                feedSinglePostFragment.setCustomPresetData(
                        args.getString("custom_preset_id"),
                        args.getString("custom_preset_name"),
                        args.getString("author_name"),
                        args.getString("feed_post_id"));
                fragment = feedSinglePostFragment;

                saveOldFragmentToBackstack = true;
            } break;

            case 18: {
                DownloadCustomPresetFragment downloadCustomPresetFragment = new DownloadCustomPresetFragment(this);
                if(args != null) {
                    // More than one entry is read as preset id, name and author; a single entry is
                    // read as a Branch link, opened with the app's live key.
                    if (args.size() > 1) {
                        downloadCustomPresetFragment.setCustomPresetData(args.getString("custom_preset_id"), args.getString("custom_preset_name"), args.getString("author_name"));
                    } else {
                        String branchLink = args.getString("PARAM_BRANCH_LINK");
                        downloadCustomPresetFragment.setBranchLink(branchLink, getString(R.string.branch_sdk_live_key));
                    }
                    if(args.getBoolean("enable_auto_download", false)){
                        downloadCustomPresetFragment.enableAutoDownload();
                    }

                }
                fragment = downloadCustomPresetFragment;

                saveOldFragmentToBackstack = true;
                GoogleAnalyticsUtil.trackOpenPage(this, "Downloading Custom Preset");
            }break;

            case 19: {
                fragment = new FeedFragment(this);

                GoogleAnalyticsUtil.trackOpenPage(this, "Feed");
                clearFragmentTypeBackStackAndAddFragments(1);
                mMenuContainer.getNavigationView().setCheckedItem(R.id.navigation_view_feed);

                saveOldFragmentToBackstack = false;
            } break;

            case 22: {

                // saved to the backstack only when coming from another fragment type
                saveOldFragmentToBackstack =  (mCurrentFragmentType != fragmentType);
                String internalUserId = null;
                String authorName = "";
                String avatarUrl = "";

                if (args != null) {
                    internalUserId = args.getString("FeedConstants_PARAM_INTERNAL_USER_ID");
                    authorName = args.getString("FeedConstants_PARAM_POST_AUTHOR_NAME");
                    avatarUrl = args.getString("FeedConstants_PARAM_POST_AVATAR_URL");
                }

                fragment = new ForeignUserProfileFragment(this, internalUserId, authorName, avatarUrl);
            } break;

            case 23: {

                // saved to the backstack only when coming from another fragment type
                saveOldFragmentToBackstack =  (mCurrentFragmentType != fragmentType);

                String internalUserId = null;
                boolean isFollower = false;

                if(args != null) {
                    internalUserId = args.getString("internalUserId");
                    isFollower = args.getBoolean("isFollower");
                }

                fragment = new UserFollowersFragment(this, internalUserId, isFollower);
                break;
            }

            case 24: {
                fragment = new StoreSpecialOfferFragment(this);

                GoogleAnalyticsUtil.trackOpenPage(this, "Main Special Offer At Launch");
                saveOldFragmentToBackstack = true;
            } break;

            case 4: {
                // Without args the store opens from the side menu and resets the backstack to [1];
                // with args it opens for "presetIndex" and leaves the backstack alone.
                if(args == null) {
                    fragment = new StoreFragment(this, -1);

                    GoogleAnalyticsUtil.trackOpenPage(this, "Store");
                    mMenuContainer.getNavigationView().setCheckedItem(R.id.navigation_view_get_coins);
                    clearFragmentTypeBackStackAndAddFragments(1);

                    saveOldFragmentToBackstack = false;
                } else {
                    fragment = new StoreFragment(this, args.getInt("presetIndex"));

                    GoogleAnalyticsUtil.trackOpenPage(this, "Store");

                    saveOldFragmentToBackstack = false;
                }
            } break;

            default: {
                // Returns before the backstack and current fragment change; the steps before the
                // switch have already run.
                MiscUtils.log("Wrong fragment type in MainActivity.replaceFragment() " + fragmentType, true);
                return;
            }
        }

        if (mCurrentFragment != null) {
            // Event code 20 goes to the outgoing fragment after the new one is built.
            mCurrentFragment.onEventTriggered(20);
        }

        // The outgoing type is pushed only for types that ask for it; reaching type 0 empties the
        // stack. Example: from the menu (backstack []) opening type 7 pushes 1, giving [1], so
        // back returns to the menu.
        if (!restoringFromBackstack && saveOldFragmentToBackstack) {
            mFragmentTypeBackstack.add(mCurrentFragmentType);
            if (fragmentType == 0) {
                // Clearing stack when we move to the pads screen
                mFragmentTypeBackstack.clear();
                MiscUtils.log("Moved to main fragment, backstack was cleared", false);
            } else {
                String backstack = "Fragment " + mCurrentFragmentType + " added to backstack: ";
                for (int i = 0; i < mFragmentTypeBackstack.size(); i++) {
                    backstack += mFragmentTypeBackstack.get(i) + ", ";
                }
                MiscUtils.log(backstack, false);
            }
        }

        // Assigned before the deep link check so that check sees the new type.
        mCurrentFragmentType = fragmentType;

        if (mBranchAndDeepLinkWorker != null) {

            if (mCurrentFragmentType == 11
                    || SoundPoolPadsPlayer.getExistingInstanceNoReload() != null
                    && SoundPoolPadsPlayer.getExistingInstanceNoReload().isSoftRecreateDisabled()) {
                mBranchAndDeepLinkWorker.setAllowDeepLinkNavigation(false);
            } else {
                mBranchAndDeepLinkWorker.setAllowDeepLinkNavigation(true);
            }
        }

        mCurrentFragment = fragment;

        // AppStructure is told about every screen change with its type.
        mApp.setCurrentFragment(mCurrentFragment, fragmentType);

        // The drawer is closed after every switch, whether or not it was open.
        tryCloseDrawerMenu();

        updateDrawerMenuUserInfo();

        // False only for the animated return to type 0, where the posted runnable swaps the
        // container.
        if(isUpdateFragmentNeeded) {
            replaceMenuInContainer();
        }
    }

    /**
     * The container holds only the current fragment; type 0 removes the whole menu container from
     * the main container, every other type shows it.
     */
    private void replaceMenuInContainer() {
        mMenuContainer.getMenuContainer().removeAllViews();
        mMenuContainer.getMenuContainer().addView(mCurrentFragment);
        if (mCurrentFragmentType == 0) {
            mPanelsWorker.removeMenuContainer(mMainContainer, mMenuContainer);
        } else {
            mPanelsWorker.showMenuContainer(mMainContainer, mMenuContainer);
        }
    }

    private void setDrawerLayoutMode(final int fragmentType) {
        // Types 13, 14, 15, 7, 11, 17, 18, 20, 16 and 3 lock the drawer closed; all others unlock
        // it.
        switch (fragmentType) {
        case 13:
        case 14:
        case 15:
        case 7:
        case 11:
        case 17:
        case 18:
        case 20:
        case 16:
        case 3:
            lockDrawer();
            break;
        default:
            unlockDrawer();
        }
    }

    public void lockDrawer() {
        mMenuContainer.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public void unlockDrawer() {
        mMenuContainer.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    public void updateDrawerMenuUserInfo() {

        // Null-guarded because replaceFragment calls this for every screen, including before the
        // menu fragment exists.
        if(mNewMenuFragment != null) {

            mNewMenuFragment.updateLoginUi();

            mNewMenuFragment.updateUserInfo();
        }
    }

    /**
     * Clears the backstack and adds the given fragment types to it.
     * @param typesToSaveInBackstack fragment types to put into the backstack
     */
    public void clearFragmentTypeBackStackAndAddFragments(int... typesToSaveInBackstack) {
        // Called with no values it just empties the stack; values keep their order, so the last
        // one passed is popped first.
        mFragmentTypeBackstack.clear();

        for (int i = 0; i < typesToSaveInBackstack.length; i++) {
            mFragmentTypeBackstack.add(typesToSaveInBackstack[i]);
        }
    }

    public void openDrawerMenu() {
        mMenuContainer.getDrawerLayout().openDrawer(Gravity.LEFT, true);
    }

    /**
     * True only when an open drawer was closed, with animation; false leaves everything unchanged.
     */
    public boolean tryCloseDrawerMenu() {
        if(mMenuContainer.getDrawerLayout().isDrawerOpen(Gravity.LEFT)) {
            mMenuContainer.getDrawerLayout().closeDrawer(Gravity.LEFT, true);
            return true;
        }

        return false;
    }

    public boolean backStackHasArtistProfileFragment(){
        for (int i = 0; i < mFragmentTypeBackstack.size(); i++){
            if(mFragmentTypeBackstack.get(i) == 13){
                return true;
            }
        }
        return false;
    }

    /**
     * An empty stack returns 0, the type that builds EmptyFragment. Example: [1, 7] returns 7 and
     * leaves [1].
     */
    public int popPreviousFragmentType() {
        if(mFragmentTypeBackstack.size() == 0) {
            return 0;
        }

        int previousFragmentType = mFragmentTypeBackstack.get(mFragmentTypeBackstack.size() - 1);

        mFragmentTypeBackstack.remove(mFragmentTypeBackstack.size() - 1);

        String str="inside popPreviousFragmentType. Backstack is: ";
        for (int i = 0; i < mFragmentTypeBackstack.size(); i++) {
            str += mFragmentTypeBackstack.get(i) + ", ";
        }
        MiscUtils.log(str, false);
        return previousFragmentType;
    }

    public AbstractMenuFragment getCurrentFragment() {
        return mCurrentFragment;
    }

    public void updatePresetsList() {
        mPresetsListWorker.updatePresetsAndLessonsList();
    }

    public void updatePlaylist(boolean silent) {
        mVideoFeedWorker.updatePlaylist(silent);
    }

    public void showCreateNewPresetInMainMenu() {
        mNewMenuFragment.showCreateOrImportMenu();
    }

    public NewMenuFragment getMenuFragment() {
        return mNewMenuFragment;
    }

    public View getLoginButtonView(View oldView) {
        return null;
    }

    protected NewMenuFragment mNewMenuFragment;

    protected String mLastOpenedPresetId;

    /**
     * A missing "currentFragment" key reads as 0; the "backstack" string written by
     * onSaveInstanceState is not read here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mSavedInstanceState = savedInstanceState;
        mRestoredMenuType = -1;
        if (savedInstanceState != null) {
            mRestoredMenuType = savedInstanceState.getInt("currentFragment");
            mRestoredSaveRecordDialogFilePath = savedInstanceState.getString("saveRecordFileName");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle mainBundle) {
        super.onSaveInstanceState(mainBundle);

        mainBundle.putInt("currentFragment", mCurrentFragmentType);

        // Serialized as "a, b, c" with no trailing separator; [1, 7] becomes "1, 7".
        String s = "";
        for (int i = 0; i < mFragmentTypeBackstack.size(); ++i) {
            if (i < mFragmentTypeBackstack.size() - 1) {
                s += mFragmentTypeBackstack.get(i) + ", ";
            } else {
                s += mFragmentTypeBackstack.get(i);
            }
        }
        mainBundle.putString("backstack", s);

        AbstractCustomDialog abstractCustomDialog = mPanelsWorker.getCustomDialog();
        // The temp file path is kept only when the current dialog is a SaveShareRecordDialog.
        if (abstractCustomDialog != null && abstractCustomDialog instanceof SaveShareRecordDialog) {
            SaveShareRecordDialog savedShareDialog = (SaveShareRecordDialog) abstractCustomDialog;
            mainBundle.putString("saveRecordFileName", savedShareDialog.getTempFilePath());
        }

        if (getCurrentFragment() != null) {
            getCurrentFragment().onSaveInstanceState(mainBundle);
        }
    }

    /**
     * Stores the given list itself, so later changes through either reference affect the live
     * backstack.
     */
    public void restoreBackStack(ArrayList<Integer> backstack) {
        this.mFragmentTypeBackstack = backstack;
    }

    public DelayedActionWorker getDelayedActionWorker() {
        return mDelayedActionWorker;
    }

    public PanelsWorker getPanelsWorker() {
        return mPanelsWorker;
    }

    public boolean isWelcomeAnimationAllowed() {
        return !mIsWelcomeAnimationShown;
    }

    public void setWelcomeAnimationShown(boolean isShown) {
        mIsWelcomeAnimationShown = isShown;
    }

    public void updatePadsAnimationState() {
        mPadsScreen.updatePadsAnimationState();
    }

    public FrameByFrameAnimationView getSparklesAnimationContainer() {
        return null;
    }

    protected boolean tryHandleActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the account screen (type 3) gets a chance to handle results; other screens report
        // false.
        if(mCurrentFragment != null && mCurrentFragmentType == 3) {
            return ((AccountMenuBase)mCurrentFragment).tryHandleActivityResult(requestCode, resultCode, data);
        }

        return false;
    }

    public ServerWorker getServerWorker() {
        return mServerWorker;
    }

    public GoogleApiWorker getGoogleApiWorker() {
        return mGoogleApiWorker;
    }

    public int getUserCoins() {
        return LocalUserData.getCoins();
    }

    public boolean isOldAccountDataTransferred() {
        return LocalUserData.isOldAccountTransferredToServer();
    }

    /**
     * Runs once, guarded by a flag. The destination is cleared and then gets every Boolean, Float,
     * Integer, Long and String from the activity-private preferences; other value types, such as
     * string sets, are not copied.
     */
    private void transferOldSharedPreferences() {
        SharedPreferences applicationSharedPreferences = getSharedPreferences("drum_pads_24_shared_preferences", Context.MODE_PRIVATE);
        boolean areOldPreferencesTransferred = applicationSharedPreferences.getBoolean("are_old_preferences_transferred", false);

        if(areOldPreferencesTransferred) {
            return;
        }

        SharedPreferences oldSharedPreferences = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = applicationSharedPreferences.edit();

        // The platform applies clear() before the puts in the same editor, so the values written
        // afterwards survive.
        editor.clear();

        editor.putBoolean("are_old_preferences_transferred", true);
        for(Map.Entry<String, ?> entry: oldSharedPreferences.getAll().entrySet()) {

            Object value = entry.getValue();
            String key = entry.getKey();

            if(value instanceof Boolean) {
                editor.putBoolean(key, (Boolean)value);
            } else if(value instanceof Float) {
                editor.putFloat(key, (Float)value);
            } else if(value instanceof Integer) {
                editor.putInt(key, (Integer)value);
            } else if(value instanceof Long) {
                editor.putLong(key, (Long)value);
            } else if(value instanceof String) {
                editor.putString(key, (String)value);
            }
        }

        // Emulate Log Out for the old accounts
        editor.putString("user_id", "");
        editor.putBoolean("soft_logout_flag", false);

        editor.apply();

        MiscUtils.log("Old shared preferences successfully transferred!", false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Taken before super.onCreate so the first timing includes it.
        appStartTime = SystemClock.elapsedRealtime();
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        // Copies the old activity preferences into the shared preferences file once
        transferOldSharedPreferences();
        // Both pools are started here; MyThreadPool is recycled in onDestroy.
        MyThreadPool.init();

        AsyncUpdateTaskPool.init();

        // Runs after the preference transfer, so a migrated presets config counts as an earlier
        // launch.
        mIsFirstLaunch = checkFirstLaunch();

        MiscUtils.log ("TIME: onCreate super: " + (SystemClock.elapsedRealtime() - appStartTime), false);

        AdmobUtils.init(this);

        setupDebugUser();

        MiscUtils.log ("TIME: onCreate setupDebugUser: " + (SystemClock.elapsedRealtime() - appStartTime), false);

        setContentView(R.layout.activity_main);

        MiscUtils.log ("TIME: onCreate setContentView: " + (SystemClock.elapsedRealtime() - appStartTime), false);

        MiscUtils.logMemoryInfo();

        mMainContainer = findViewById(R.id.main_container);

        mFeedStatsServerWorker = new FeedStatsServerWorker(this);

        getSubclassInstance().showWaitPanel("");

        mServerWorker = new ServerWorker();

        MiscUtils.log ("TIME: onCreate ServerWorker: " + (SystemClock.elapsedRealtime() - appStartTime), false);

        // Anonymous AppStructure that forwards crashlytics, ads-removed, download-feedback and
        // download-error callbacks to this activity; showMenu, loadPresetAndLesson and
        // cancelLoadingPresetIntoSoundPool do nothing here.
        mApp = new AppStructure(this, mServerWorker) {
            @Override
            protected void crashlyticsSetString(String key, String value) {
                getSubclassInstance().crashlyticsSetString(key, value);
            }

            @Override
            public void showMenu(int menuType, Object... params) {

            }

            @Override
            public void onIsAdsRemovedValueReceived() {
                MainActivityBase.this.onIsAdsRemovedValueReceived();
            }

            @Override
            public void loadPresetAndLesson(String presetId, String lessonId) {

            }

            @Override
            public void addDownloadedPresetToFeedbackWorker() {
                // Needs mFeedbackWorker, which initMainActivity creates on the loading thread.
                mFeedbackWorker.addDownloadedPreset();
            }

            @Override
            public void notifyPresetDownloadDialogOnError(String filePath) {
                getSubclassInstance().notifyPresetDownloadDialogOnError(filePath);
            }

            @Override
            public void cancelLoadingPresetIntoSoundPool() {

            }
        };

        mCoinTasksWorker = new CoinTasksWorker(getSubclassInstance(), mServerWorker);

        MiscUtils.log ("TIME: onCreate CoinTasksWorker: " + (SystemClock.elapsedRealtime() - appStartTime), false);

        MiscUtils.log ("TIME: onCreate GooglePlayServicesWorker: " + (SystemClock.elapsedRealtime() - appStartTime), false);

        // After this, Realm.getDefaultInstance in this process opens the "artist_profile" database
        // limited to the artist profile module, which is set before the loading thread creates the
        // artist profile worker.
        Realm.init(this);
        RealmConfiguration realmConfiguration = new RealmConfiguration.Builder()
                .name("artist_profile")
                .modules(new ArtistProfileRealmLibraryModule())
                .build();

        // Use the config
        Realm.setDefaultConfiguration(realmConfiguration);

        ToastFactory.initToastFactory();

        mMenuContainer = new MenuContainer(this);

        mRewardedVideoWorker = new RewardedVideoWorker(mApp);

        mFirebaseLoginWorker = ((MainApplication)getApplication()).getFirebaseLoginWorker();
        mFirebaseLoginWorker.onActivityCreate(getSubclassInstance());
        mFirebaseLoginWorker.initLoginWorker(mApp);
        mGoogleApiWorker = new GoogleApiWorker(this);

        // Login restore runs only when nobody is logged in and no soft logout flag is set. Stored
        // Firebase user data is merged with the coins, no-ads flag, presets and transfer flag kept
        // in preferences, then fresh data is requested; otherwise a silent Google sign-in is tried
        // and, on success, handed to Firebase.
        if(!haveUserBeenLoggedIn() && !getSubclassInstance().isSoftLogoutPrefsFlagOnly()) {
            if (mFirebaseLoginWorker.hasLoggedInUserData()) {
                SharedPreferences sharedPreferences = mApp.getSharedPreferences();
                int coins = sharedPreferences.getInt("user_coins", 0);
                boolean isAdsRemoved = sharedPreferences.getInt("user_noads", 0) == 1;
                boolean isOldAccountDataTransferred = sharedPreferences.getBoolean("is_old_account_data_transferred_to_server", false);
                String userPresets = sharedPreferences.getString("user_presets", "");

                SharedPreferences.Editor editor = mFirebaseLoginWorker.updateLocalUserDataWithFirebaseData(false);

                LocalUserData.updateUserFinancialData(editor, coins, isAdsRemoved, userPresets, isOldAccountDataTransferred);

                editor.apply();

                mFirebaseLoginWorker.sendGetUserDataRequest(false, null);
            } else {
                mGoogleApiWorker.silentSignIn(new GoogleApiWorker.SilentSignInCallback() {
                    @Override
                    public void silentSignInCompletedSuccessfully(GoogleSignInAccount signInAccount) {
                        GoogleAnalyticsUtil.trackUserStartLoginGoogle(mApp.getContext(), "Automatically");
                        mFirebaseLoginWorker.startSignInWithGoogle(signInAccount, 0);
                    }
                });
            }
        }

        ((MainApplication)getApplication()).getFeedWorkersPool().runActionForAllFeedWorkers(new FeedWorkersPool.ActionForFeedWorker() {
            @Override
            public void runAction(FeedWorker worker) {
                worker.onActivityCreated((MainActivity)MainActivityBase.this);
            }
        });

        // Code -1 asks for mandatory storage access with no action to resume after the grant.
        checkExternalStoragePermissions(-1, null, true);

        startLoadingThread(); // the thread waits for the onboarding to complete
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only crop results are handled here: the image is decoded, cropped for a preset cover and
        // handed to the current fragment, and a decode failure is logged. A crop error is read and
        // dropped; every other request code goes to super.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();

                if(mCurrentFragment != null) {
                    try {
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), resultUri);
                        Bitmap croppedBitmap = PresetCoverUtils.INSTANCE.cropBitmapForPresetCover(bitmap);
                        mCurrentFragment.onPresetCoverImageProvidedByUser(croppedBitmap);
                    } catch (IOException e) {
                        MiscUtils.log("Failed to decode image provided by user :" + e, true);
                    }
                }

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                result.getError();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void initFavouritePresetsList() {
        SharedPreferences spSharedPreferences = getSharedPreferences("drum_pads_24_shared_preferences", Context.MODE_PRIVATE);
        String favouritePresetsString = spSharedPreferences.getString("favourite_presets", "");
        // Empty pieces are skipped, so "12;7;" and ";12;;7" both add "12" and "7".
        String[] favouritePresetIds = favouritePresetsString.split(";");
        for(int i=0; i<favouritePresetIds.length; i++) {
            if(!favouritePresetIds[i].equals("")) {
                mFavouritePresetIds.add(favouritePresetIds[i]);
            }
        }
    }

    public void saveFavouritePresetsList() {
        SharedPreferences spSharedPreferences = getSharedPreferences("drum_pads_24_shared_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = spSharedPreferences.edit();

        StringBuilder favouritePresetBuilder = new StringBuilder("");
        // Every id is followed by ";", so ["12", "7"] is saved as "12;7;" and an empty list as "".
        for(int i=0; i<mFavouritePresetIds.size(); i++) {
            favouritePresetBuilder.append(mFavouritePresetIds.get(i) + ";");
        }

        editor.putString("favourite_presets", favouritePresetBuilder.toString());
        editor.apply();
    }

    public boolean isPresetFavourite(String presetId) {
        // Exact string comparison; a null id is never found.
        for(int i=0; i<mFavouritePresetIds.size(); i++) {
            if(mFavouritePresetIds.get(i).equals(presetId)) {
                return true;
            }
        }
        return false;
    }

    public void addPresetToFavourites(String presetId) {
        // No duplicate check: adding an id twice stores it twice.
        mFavouritePresetIds.add(presetId);
        saveFavouritePresetsList();
    }

    public void removePresetFromFavourites(String presetId) {
        // ArrayList.remove(Object) drops only the first matching entry.
        mFavouritePresetIds.remove(presetId);
        saveFavouritePresetsList();
    }

    public ArtistProfileWorker getArtistProfileWorker() {
        return mArtistProfileWorker;
    }
    /**
     * Returns the live list, so callers' changes are not saved until saveFavouritePresetsList
     * runs.
     */
    public ArrayList<String> getFavouritePresets() {
        return mFavouritePresetIds;
    }

    /**
     * The dialog is built with the fixed change-filename titles, prefilled with reservedFileName,
     * given the listeners and title, and shown over the main container through the panels worker.
     */
    public void showChangeFileNameDialog(OnBooleanClickListener cancelListener, OnBooleanClickListener acceptListener,
                                                  OnInputProvidedListener inputListener, final String reservedFileName, final String title) {
        EnterTextDialog enterTextDialog = new EnterTextDialog(getSubclassInstance(), getString(R.string.dialog_change_filename_title), getString(R.string.dialog_change_filename_small_title));
        enterTextDialog.setEditorText(reservedFileName);
        enterTextDialog.setDialogParams(cancelListener, acceptListener, inputListener, title);
        mPanelsWorker.showCustomDialog(mMainContainer, enterTextDialog);
    }

    public void showChangeFileNameDialog(OnBooleanClickListener cancelListener, OnBooleanClickListener acceptListener,
                                         OnInputProvidedListener inputListener, String reservedFileName) {
        // Uses the change-filename title as the dialog title.
        showChangeFileNameDialog(cancelListener, acceptListener, inputListener, reservedFileName, getString(R.string.dialog_change_filename_title));
    }
}
