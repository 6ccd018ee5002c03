/*
 * Coordinates preset loading, dialogs, back navigation, coin and login bookkeeping, and
 * visited-preset tracking for the app's main screen, on top of the shared state held by
 * MainActivityBase. Preset loads enter through loadSoundPoolPlayerPresetAsync, which hops to the
 * UI thread and starts a PadsPlayerLoadingThread. That thread prepares storage, asks the audio
 * player to load, polls until the player and the pads screen are both ready, and then posts the
 * completion work back to the UI thread. The completion work hands the player to the pads screen,
 * stores the last opened preset, runs the optional callback, and replays restored state and
 * shortcut requests. Most persistent flags are read and written through one private preferences
 * file, and coin operations are first recorded there as pending, unconfirmed entries.
 */
package com.calrozo.sellebex24base.mainActivity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calrozo.FileSystemHelper;
import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.eventListeners.OnAnyEventListener;
import com.calrozo.sellebex24base.eventListeners.OnBooleanClickListener;
import com.calrozo.sellebex24base.eventListeners.OnInputProvidedListener;
import com.calrozo.sellebex24base.fragments.store.StoreSpecialOfferFragment;
import com.calrozo.sellebex24base.padsEditor.ProjectsEditorUtils;
import com.calrozo.sellebex24base.padsScreen.PadsScreenInterface;
import com.calrozo.sellebex24base.util.AdmobUtils;
import com.calrozo.sellebex24base.padsViews.TopMenuView;
import com.calrozo.sellebex24base.util.InitialPresetDataProvider;
import com.calrozo.sellebex24base.videoFeed.VideoFeedInfo;
import com.calrozo.sellebex24base.videoFeed.VideoFeedWorker;
import com.calrozo.sellebex24base.views.adapters.NewOpenPresetListAdapter;
import com.calrozo.sellebex24base.views.animations.AnimationHelper;
import com.calrozo.sellebex24base.views.dialogs.AbstractCustomDialog;
import com.calrozo.sellebex24base.views.dialogs.DownloadingDialog;
import com.calrozo.sellebex24base.views.dialogs.EnterTextDialog;
import com.calrozo.sellebex24base.views.dialogs.MessageDialog;
import com.calrozo.sellebex24base.views.dialogs.PromoCodeDialog;
import com.calrozo.sellebex24base.views.dialogs.SaveShareRecordDialog;
import com.calrozo.sellebex24base.workers.ShareCustomPresetWorker;
import com.calrozo.sellebex24base.workers.ShortcutsWorker;
import com.calrozo.sellebex24configs.AssetsToSdCardMover;
import com.calrozo.sellebex24configs.presetsEngine.PresetsDataSet;
import com.calrozo.sellebex24configs.presetsEngine.PresetsDataSetProvider;
import com.calrozo.sellebex24configs.util.BatchHelper;
import com.calrozo.sellebex24configs.util.SponsoredPresetUtils;
import com.calrozo.sellebex24constants.Constants;
import com.calrozo.sellebex24presets.PresetConfig;
import com.calrozo.sellebex24presets.PresetConfigInfo;
import com.calrozo.sellebex24soundlibrary.BundleParameterRunnable;
import com.calrozo.sellebex24soundlibrary.MemoryStorage;
import com.calrozo.sellebex24soundlibrary.SoundPoolPadsPlayer;
import com.calrozo.googleanalyticslibrary.GoogleAnalyticsUtil;
import com.calrozo.myutillibrary.VersionConfig;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.ParameterClickListener;
import com.calrozo.myutillibrary.otherUtils.ToastFactory;
import com.calrozo.myutillibrary.systemUtils.FileSystemUtils;

import drawerarrowdrawable.DrawerArrowDrawable;

import sellebex24.calrozo.com.localuserdata.LocalUserData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MainActivity extends MainActivityBase {

    /**
     * Static flag that carries a shortcut request across activity instances;
     * checkForShortcutAction consumes and clears it after a preset has loaded, and onDestroy also
     * resets it.
     */
    public static boolean shortcut_action_navigate_to_menu = false;
    public static String shortcut_action_navigate_to_preset_preview = "-1";//preset id to open in preview from a shortcut, "-1" if none
    /**
     * Fixed source directory that copyMixPresetDirToProjectsDir copies from.
     */
    public static final String MIX_AUTOCUT_DIR_PATH_TEST = "/storage/emulated/0/mix_autocut_test_dir";

    //flag to support reusing sound pool padsplayer instance
    protected boolean mAllowReuseSoundPoolPadsPlayerInstance = true;

    // True while a PadsPlayerLoadingThread runs; onDestroy of the base cancels the loading then.
    protected volatile boolean mIsPresetLoading = false;

    // The save-project dialog last shown, so hideSaveProjectDialog can close it
    protected EnterTextDialog mSaveProjectDialog = null;

    /**
     * Created lazily by getShareCustomPresetWorker; read it through that getter rather than
     * directly, because it stays null until the first call.
     */
    protected ShareCustomPresetWorker mShareCustomPresetWorker = null;

    /**
     * Validates the name typed into the save-project dialog; returning false keeps the dialog
     * open, and each rejection shows its own toast.
     */
    private OnInputProvidedListener mOnInputProvidedListener = new OnInputProvidedListener() {
        @Override
        public boolean onInputIsReadyToValidate(String input) {
            if (!MiscUtils.checkFileNameString(input)) {
                ToastFactory.makeText(MainActivity.this, getString(R.string.save_file_error), Toast.LENGTH_LONG).show();
                return false;
            }
            //Project names must not start with [MIX]
            if (input.startsWith("[MIX]")) {
                ToastFactory.makeText(MainActivity.this, getString(R.string.project_save_error), Toast.LENGTH_LONG).show();
                return false;
            }
            return true;
        }
    };

    /**
     * Passes false because here the sign-in was started by a real tap, not automatically; the flag
     * only goes to analytics in logInButtonClick.
     */
    protected View.OnClickListener mOnOnboardingSignInButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            logInButtonClick(false);
        }
    };

    //Activity to launch from shortcuts is provided by subclasses
    protected abstract Intent getLaunchIntentForShortcuts();


    /**
     * Background loader for one preset. The constructor runs on the calling UI thread and sets up
     * the shared activity state and the progress panel. run() does the blocking waits off the UI
     * thread and finishes with a runnable posted back to the UI thread.
     */
    private class PadsPlayerLoadingThread extends Thread {

        /**
         * Called by the audio player with a progress value in its bundle; it rebuilds the panel
         * text on the UI thread and keeps the same random second line that was chosen in the
         * constructor.
         */
        BundleParameterRunnable mUpdateLoadingPresetPanelRunnable = new BundleParameterRunnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The panel text view is set to null once loading completes, so a progress
                        // update that arrives late is ignored.
                        if (!isFinishing()) {
                            String presetLoadingString = getString(R.string.opening_preset, mInfo.getName(),
                                    "" + getBundle().getInt(Constants.LDP_BUNDLE_NAME_PROGRESS));
                            presetLoadingString += mPresetLoadingSecondString;
                            if (mLoadingPresetPanelText != null) {
                                mLoadingPresetPanelText.setText(presetLoadingString);
                            }
                        }
                    }
                });
            }
        };

        /**
         * Preset being loaded; it is also used after the load to store the last opened preset and
         * project name.
         */
        private PresetConfigInfo mInfo;
        private PresetsDataSet mDataSet;
        /**
         * Optional callback supplied by the caller, run on the UI thread after the pads screen has
         * the new player; may be null.
         */
        private Runnable mCustomOnCompleteRunnable;

        /**
         * True for the start-up load, whose completion also hides the start-up wait panel.
         */
        private boolean mIsInitialization;
        private boolean mOpenPadsEditor;

        /**
         * The panel this thread opened; at the end it is compared with the panel currently shown
         * so that a newer loader's panel is not removed.
         */
        private View mOpenPresetPanel;
        private TextView mLoadingPresetPanelText;
        private String mPresetLoadingSecondString;

        /**
         * Must run on the UI thread because it adds views and sets text. It also claims the
         * activity-wide loading state before the thread starts.
         */
        public PadsPlayerLoadingThread(PresetConfigInfo info, PresetsDataSet dataSet,
                                       Runnable customOnCompleteRunnable, boolean isInitialization,
                                       boolean openPadsEditor) {
            // Any load that was waiting for navigation to the pads screen is dropped, because this
            // load takes its place.
            mLoadPresetAfterNavigationToPadsScreen = false;
            // Set here rather than in run(), so the flag is already true between construction and
            // thread start; run() clears it in its finally block.
            mIsPresetLoading = true;
            mInfo = info;
            mDataSet = dataSet;
            // Records the id at once, so reloadPresetConfig can find this preset even before the
            // load completes.
            mLastOpenedPresetId = info.getId();

            if (VersionConfig.BUILD_VERSION == 0) {
                ShortcutsWorker.addPresetShortcut(MainActivity.this, info,
                        getLaunchIntentForShortcuts());
            }

            // A custom preset is a PresetConfigInfo of its own; the activity remembers it as the
            // open custom preset, any other preset clears that.
            mCurrentCustomPresetConfigInfo = info.isPresetCustom() ? info : null;
            mCustomOnCompleteRunnable = customOnCompleteRunnable;
            mOpenPadsEditor = openPadsEditor;

            MiscUtils.log("Loading preset: " + info.getName() + ", id: " + info.getId(), false);
            mOpenPresetPanel = mPanelsWorker.showOpenPresetPanel(mMainContainer);
            mLoadingPresetPanelText = (TextView) mOpenPresetPanel.findViewById(R.id.open_preset_panel_text);

            String presetName = info.getName();
            String presetLoadingString = getString(R.string.opening_preset, presetName, "0");
            //Choose random string for loading preset;
            String[] presetLoadingStrings = {getString(R.string.preset_load_1), getString(R.string.preset_load_2)};
            // Uses the current time as a cheap random pick between the two strings: an even
            // millisecond value picks the first and an odd one the second.
            mPresetLoadingSecondString = presetLoadingStrings[(int) (System.currentTimeMillis()
                    % presetLoadingStrings.length)];
            presetLoadingString += mPresetLoadingSecondString;
            mLoadingPresetPanelText.setText(presetLoadingString);

            //Release memory before loading next preset
            mAudioPlayer.recyclePlayer();

            // The previous preset's player is recycled before the new one loads, so two presets
            // are never held in memory at the same time.
            mIsInitialization = isInitialization;

            GoogleAnalyticsUtil.trackPreparePresetForPlayer(MainActivity.this, info.getName());
        }

        /**
         * Reads the destroyed flag and the screen under mDestroyMutex, so onDestroy cannot release
         * mPadsScreen in the middle of the check. A destroyed activity counts as ready, which lets
         * the waiting loop in loadPreset end.
         */
        private boolean checkScenesAreConfigured() {
            synchronized (mDestroyMutex) {
                boolean isReady;
                if (mIsDestroyed) {
                    isReady = true;
                } else {
                    isReady = mPadsScreen.isScreenReady();
                }
                return isReady;
            }
        }

        /**
         * The finally block clears mIsPresetLoading however loadPreset ends, including the early
         * return after a failed asset move and any exception.
         */
        @Override
        public void run() {
            try {
                loadPreset();
            } finally {
                mIsPresetLoading = false;
            }
        }

        private void loadPreset() {
            // Sets normal priority explicitly, because a thread otherwise inherits the priority of
            // the thread that created it.
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
            // The default preset is copied to external storage only when the storage permission is
            // granted; a failed copy reports an initialization failure on the UI thread and stops
            // the load.
            if (mPermissionReadWriteExternalStorageGranted) {
                MiscUtils.log("Moving assets to external storage... ", false);
                if (!moveAssetsToSdCard()) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            riseInitializationFailure("Couldn't move assets to external storage!");
                        }
                    });

                    return;
                }
            }

            MiscUtils.log("Loading preset. Entering synchronized section.", false);
            // Starts the load in the audio player and gives it the wait-panel, record-dialog and
            // progress runnables it calls back.
            mAudioPlayer.loadPreset(mPermissionReadWriteExternalStorageGranted, mWorkingDirectory,
                    mInfo, mShowWaitPanel, mHideWaitPanel, mUpdateWaitPanel, mShowSaveRecordDialogRunnable,
                    mAllowReuseSoundPoolPadsPlayerInstance,
                    mUpdateLoadingPresetPanelRunnable);
            // Reuse of an existing player instance is allowed only for the first load of this
            // activity; every later load gets a fresh instance.
            mAllowReuseSoundPoolPadsPlayerInstance = false;
            MiscUtils.log("Loading preset. Exiting synchronized section.", false);

            boolean done = false;
            // Polls every 250 ms until the player reports that the preset is loaded, and stops
            // early when the activity finishes or is destroyed. An interrupt is only logged and
            // does not end the loop.
            while (!done && !isFinishing() && !mIsDestroyed) {
                done = mAudioPlayer.isPresetLoaded();
                try {
                    sleep(250);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Both outcomes fall through to the same steps below; the abort case is stopped later
            // by the destroyed checks.
            if (!isFinishing() && !mIsDestroyed) {
                MiscUtils.log("Preset loaded completely.", false);
            } else {
                MiscUtils.log("Preset load aborted by onDestroy.", false);
            }

            //Wait if scenes and pads view are not yet initialized
            while (checkScenesAreConfigured() == false) {
                // Retries every 500 ms until the pads screen is ready; checkScenesAreConfigured
                // returns true once the activity is destroyed, so this loop cannot outlive the
                // activity.
                try {
                    MiscUtils.log("Waiting for scenes to be initialized...", false);
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            //Following block runs under the lock so that onDestroy cannot release
            //mPadsScreen between the check and posting the runnable
            synchronized (mDestroyMutex) {

                // Nothing is posted after destruction. The runnable also checks again, because it
                // may run after onDestroy has already happened.
                if (mIsDestroyed) {
                    return;
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        MiscUtils.log("Runnable for preset loaded in thread event", false);

                        // mPadsScreen is checked for null because it may have been released
                        // between posting this runnable and running it.
                        if (isFinishing() == false && mPadsScreen != null && mIsDestroyed == false) {
                            mPadsScreen.onPresetLoaded(mAudioPlayer.getAudioPlayerInstance(),
                                    mStartRecordRunnable, mStopRecordRunnable);
                            // The first-time hook runs once for each activity instance, on the
                            // first preset that finishes loading.
                            if (mIsFirstLaunch) {
                                mPadsScreen.onPresetLoadedFirstTime();
                                mIsFirstLaunch = false;
                            }

                            //Save last opened preset only if user granted storage permissions
                            if (isExternalStoragePermissionAlreadyGranted()) {
                                // A project name is stored only for a custom preset that loaded
                                // successfully; any other preset stores an empty name.
                                // showSaveRecordDialog treats the empty name as "no project".
                                InitialPresetDataProvider.setLastOpenedPresetId(MainActivity.this, mInfo.getId());
                                //Save currently loaded custom project name, empty if none
                                if (mInfo.isPresetCustom() && mInfo.isLoadedSuccessfully()) {
                                    InitialPresetDataProvider.setLastOpenedProjectName(MainActivity.this,
                                            mInfo.getName());
                                } else {
                                    InitialPresetDataProvider.setLastOpenedProjectName(MainActivity.this, "");
                                }
                            }

                            // Only this loader's own panel is removed; if a later load has already
                            // replaced it, the newer panel stays on screen.
                            if (mPanelsWorker.getOpenPresetPanel() == mOpenPresetPanel) {
                                mPanelsWorker.removeOpenPresetPanel(mMainContainer);
                            }
                            mOpenPresetPanel = null;
                            mLoadingPresetPanelText = null;

                            // The wait panel shown by onCreate stays until the first preset is up
                            if (mIsInitialization) {
                                hideWaitPanel(false);
                            }

                            //Run custom on complete runnable if any
                            if (mCustomOnCompleteRunnable != null) {
                                // Runs after the pads screen has the new player, so the callback
                                // can rely on the loaded preset.
                                mCustomOnCompleteRunnable.run();
                            }

                            if (mOpenPadsEditor) {
                                mPadsScreen.showPadsEditor();
                            }

                            // Restored fragments and dialogs and shortcut requests are replayed
                            // only now, after a preset is loaded, because they may depend on it.
                            checkForSavedInstanceState();
                            checkForShortcutAction();
                            onLoadingPresetDone();

                            MiscUtils.log("Runnable for preset loaded in thread event DONE", false);
                        }
                    }
                });

            }//END sync
        }
    }

    /**
     * Gives the base class this concrete instance.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected MainActivity getSubclassInstance() {
        return MainActivity.this;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();


        // Resets the static shortcut flags, so a request that was never handled does not carry
        // over to the next activity instance.
        shortcut_action_navigate_to_menu = false;
        shortcut_action_navigate_to_preset_preview = "-1";
    }

    /**
     * Replays the state saved before a restart: the fragment type that was open and a pending
     * save-record dialog. Each is reset after use so it is replayed only once.
     */
    private void checkForSavedInstanceState() {

        if (mRestoredMenuType != -1) {
            replaceFragment(mRestoredMenuType, false);
            // The fragment has to be replaced first, so that getCurrentFragment returns the
            // restored fragment before it receives the saved bundle.
            getCurrentFragment().onRestoreInstanceState(mSavedInstanceState);
            mRestoredMenuType = -1;
        }

        if (mRestoredSaveRecordDialogFilePath != null) {
            showSaveRecordDialog(mRestoredSaveRecordDialogFilePath);
            mRestoredSaveRecordDialogFilePath = null;
        }

    }

    /**
     * Runs after each completed preset load; each request is cleared right after it is handled, so
     * it runs once.
     */
    private void checkForShortcutAction() {
        if (shortcut_action_navigate_to_menu) {
            shortcut_action_navigate_to_menu = false;
            replaceFragment(1, false);
        }

        // "-1" is the marker for no pending preset preview, matching the field's initial value and
        // the reset in onDestroy.
        if (!shortcut_action_navigate_to_preset_preview.equals("-1")) {
            moveToPresetPreviewFragment(shortcut_action_navigate_to_preset_preview);
            shortcut_action_navigate_to_preset_preview = "-1";
        }
    }

    private void onLoadingPresetDone() {
        // Only the first completed load after onCreate counts as the start-up load; every later
        // load skips the start-up-only steps below.
        boolean isStartUpLoad = !mIsLoadingCompletedAfterOnCreate;
        mIsLoadingCompletedAfterOnCreate = true;

        // Checked after every load, but it acts only while the unlock flag is set.
        completeBatchApiRedeem();

        // After the start-up load only: the launch message stored by the last download is shown, and a new one is
        // fetched for the next start; without a subscription the special offer (type 24) opens, at most once a day.
        if (isStartUpLoad) {
            ((MainApplication) getApplication()).getRhythmsLinkManager().showPopup(this);
            ((MainApplication) getApplication()).getRhythmsLinkManager().updatePopupConfig();
            // Both conditions must hold for the special offer to open: no active subscription, and
            // the offer's manager reports that it is ready according to the default preferences.
            if (!haveActiveSubscription()
                    && StoreSpecialOfferFragment.Manager.isReadyToShow(PreferenceManager.getDefaultSharedPreferences(this))) {
                replaceFragment(24, false);
            }
        }
    }

    /**
     * Announces an unlock that a Batch offer stored in preferences, once.
     */
    protected void completeBatchApiRedeem() {

        MiscUtils.log("completeBatchApiRedeem was called", false);

        // Reads a separate preferences file, not the main one used by the rest of this class.
        SharedPreferences sp = getSharedPreferences("batch_shared_preferences", MODE_PRIVATE);
        if (sp.getBoolean("batch_has_unlock", false)) {

            MiscUtils.log("batch has unlock", false);

            // The flag is cleared and committed before the unlock is announced, so a crash or a
            // repeated call cannot show the same message twice.
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("batch_has_unlock", false);
            editor.commit();

            // Refreshes the ads-removed state, which the unlock may have changed.
            onIsAdsRemovedValueReceived();

            // The message text comes from the same preferences; if none is stored, the dialog is
            // shown with an empty message.
            showMessageDialog(getString(R.string.congratulations), sp.getString("batch_message", ""));
        }
    }

    // The activity's data lives in the application-wide preferences file (see transferOldSharedPreferences)
    private SharedPreferences getMainSharedPreferences() {
        return getSharedPreferences("drum_pads_24_shared_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Copies the bundled default preset into the working directory as preset "1". Returns false
     * only when the copy fails; a copy that already happened counts as success.
     */
    @Override
    protected boolean moveAssetsToSdCard() {

        boolean moved = false;

        SharedPreferences sp = getMainSharedPreferences();

        boolean isDefaultPresetMoved = sp
                .getBoolean("is_default_preset_transferred", false);

        // The copy is skipped only when the preference flag is set and the preset files are
        // actually present, so files deleted from storage are copied again.
        if(isDefaultPresetMoved  && FileSystemHelper.isPresetDownloaded(this, "1", true)){
            MiscUtils
                    .log("LDP_IS_DEFAULT_PRESET_MOVED is already set. Skipping operation",
                            false);
        } else {
            AssetsToSdCardMover mover = new AssetsToSdCardMover("defaultPreset", mWorkingDirectory
                    + "/1");
            // Copies the "defaultPreset" asset folder into the working directory's "/1" folder.
            int result = mover.copy(getAssets(), true);
            if (result == AssetsToSdCardMover.ASSETSMOVER_ERROR) {
                MiscUtils.log("Error while moving default preset to sd card.", true);
                return moved;
            }

            // The flag is written only after a successful copy, so a failed copy is tried again on
            // the next load.
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("is_default_preset_transferred", true);
            editor.commit();
            MiscUtils.log("Moved default preset to sd card", false);
        }

        return true;

    }

    /**
     * forceCloseMenu: the user opened the preset from a menu (the caller then shows the pads screen), so
     * the sponsored-preset screen may come first. shouldStartInitHelper: the start-up load, which hides
     * the start-up wait panel when done.
     */
    @Override
    public void loadSoundPoolPlayerPresetAsync(final PresetConfigInfo info,
                                               final PresetsDataSet dataSet,
                                               final boolean forceCloseMenu,
                                               final boolean shouldStartInitHelper) {
        // The arguments are renamed here to the meaning they have in this method.
        final boolean checkForSponsoredPreset = forceCloseMenu;
        final boolean isInitialization = shouldStartInitHelper;
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Without the sponsored check the preset loads directly. Otherwise either a
                // sponsored screen comes first, or the load goes ahead and counts one more view of
                // a sponsored preset.
                if (!checkForSponsoredPreset) {
                    MiscUtils.log("loadSoundPoolPlayerPresetAsync. Preset is not sponsored", false);

                    soundPoolLoadPresetActionAsync(info, dataSet, null, isInitialization, false);
                } else {
                    if (SponsoredPresetUtils.shouldShowSponsoredScreen(MainActivity.this, info)) {
                        MiscUtils.log("loadSoundPoolPlayerPresetAsync. shouldShowSponsoredScreen", false);

                        // Integer.parseInt requires this preset's id to be a numeric string; a
                        // non-numeric id throws here.
                        SponsoredPresetUtils.saveShownSponsoredScreen(MainActivity.this,
                                Integer.parseInt(info.getId()));
                        // On this path the load starts only from the dialog's OK click, so
                        // dismissing the dialog in any other way leaves the current preset in
                        // place.
                        AdmobUtils.getInstance().showAlertAndAd(MainActivity.this, info,
                                new ParameterClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        SharedPreferences sp = getMainSharedPreferences();
                                        SharedPreferences.Editor editor = sp.edit();
                                        // Remembers which sponsored preset the user asked for
                                        // before the load starts.
                                        editor.putString("requested_sponsored_preset", info.getId());
                                        editor.commit();

                                        MiscUtils.log("loadSoundPoolPlayerPresetAsync. showAlertAndAd ok button click", false);

                                        soundPoolLoadPresetActionAsync(info, dataSet, null, isInitialization, false);
                                    }
                                });
                    } else {
                        if (info.isSponsored()) {
                            // The counter goes up only for sponsored presets that load without the
                            // sponsored screen.
                            SponsoredPresetUtils.incSponsoredPresetCounter(MainActivity.this,
                                    Integer.parseInt(info.getId()));
                        }

                        MiscUtils.log("loadSoundPoolPlayerPresetAsync. not shouldShowSponsoredScreen", false);

                        soundPoolLoadPresetActionAsync(info, dataSet, null, isInitialization, false);
                    }
                }
            }
        });
    }

    //Launch preset loading from main thread; the pads editor opens after the load when openPadsEditor is set
    public void loadSoundPoolPlayerPresetAsync(final PresetConfigInfo info,
                                               final PresetsDataSet dataSet,
                                               final Runnable customOnCompleteRunnable,
                                               final boolean isInitialization,
                                               final boolean openPadsEditor) {
        // Runs on the UI thread because the loading thread's constructor touches views.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                soundPoolLoadPresetActionAsync(info, dataSet,
                        customOnCompleteRunnable, isInitialization, openPadsEditor);
            }
        });
    }

    private void soundPoolLoadPresetActionAsync(PresetConfigInfo info, PresetsDataSet dataSet,
                                                Runnable customOnCompleteRunnable,
                                                boolean isInitialization, boolean openPadsEditor) {
        // Nothing to load into once the activity is going away
        if (isFinishing() || mIsDestroyed) {
            // Returning here means no loader starts and the pads screen is not told that a load
            // began.
            return;
        }
        // The constructor runs on this UI thread and claims the shared loading state before
        // start() hands the blocking work to the background thread.
        PadsPlayerLoadingThread padsPlayerLoadingThread = new PadsPlayerLoadingThread(info, dataSet,
                customOnCompleteRunnable, isInitialization, openPadsEditor);
        padsPlayerLoadingThread.start();
        // Called after start(), so the pads screen learns about the load once the loader is
        // already running.
        mPadsScreen.onPresetStartedToLoad();
    }

    /**
     * No-op when no measuring thread exists.
     */
    public void stopMemoryMeasuringThread() {
        if (mMemoryMeasuringThread != null) {
            mMemoryMeasuringThread.stopMemoryMeasuringThread();
        }
    }

    /**
     * An error for a failed download is passed on only when the dialog on top is a
     * DownloadingDialog; otherwise it is dropped.
     */
    public void notifyPresetDownloadDialogOnError(String failedPresetId) {
        AbstractCustomDialog dialog = mPanelsWorker.getCustomDialog();
        if (dialog instanceof DownloadingDialog) {
            dialog.onError(failedPresetId);
        }
    }

    /**
     * Same pattern: the result reaches the promo-code dialog only while that dialog is the one
     * shown.
     */
    public void notifyPromoCodeDialogOnResult(boolean isSuccess) {
        AbstractCustomDialog dialog = mPanelsWorker.getCustomDialog();
        if (dialog instanceof PromoCodeDialog) {
            dialog.onReceiveMessage(isSuccess);
        }
    }

    /**
     * Shows the save/share dialog for a recording. A null tempFilePath means the player's own
     * temporary recording file; a non-null path is a recording restored after a restart, and its
     * file name is kept.
     */
    @Override
    protected void showSaveRecordDialog(String tempFilePath) {
        String recordsDirectory = mAudioPlayer.getRecordDirectoryPath();
        File tempFile;
        // A restored path is used directly; otherwise the player's current temporary recording is
        // used.
        if (tempFilePath != null) {
            tempFile = new File(tempFilePath);
        } else {
            tempFile = mAudioPlayer.getTempRecordFile();
        }

        File[] files = new File(recordsDirectory).listFiles();

        // The name suggestion is based on the stored last opened preset and project, not on the
        // player.
        String presetId = InitialPresetDataProvider.getLastOpenedPresetId(this);
        String projectName = InitialPresetDataProvider.getLastOpenedProjectName(this);

        PresetsDataSet dataSet = PresetsDataSetProvider.getDataSetFromStoredPresetsConfig(this);
        assert dataSet != null;
        PresetConfigInfo info = dataSet.getPresetConfigInfoById(presetId);
        String presetName = info.getName();

        // Picks the first free "<base> <n>" name, where the base is the project name when one is
        // stored and the preset name otherwise. For example, with "Trap 1.wav" and "Trap 2.wav"
        // already in the records directory, the suggestion is "Trap 3".
        int counter = 1;

        String suggestedName = presetName + " " + counter;

        if (!projectName.equals("")) {
            suggestedName = projectName + " " + counter;
        }

        while (MiscUtils.doesFileExist(files, suggestedName + ".wav")) {
            ++counter;
            suggestedName = (projectName.equals("") ? presetName : projectName) + " " + counter;
        }

        // A restored recording keeps its own file name without extension, which replaces the
        // numbered suggestion.
        if (tempFilePath != null) {
            suggestedName = MiscUtils.getFileNameWithoutExtension(new File(tempFilePath).getName());
        }

        Bitmap coverImageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_menu_cover_default);
        // The video records folder is created up front, so the dialog can write there.
        String videoRecordsDir = MemoryStorage.getSdCardPath() + "/" + getString(R.string.records_directory_video);
        new File(videoRecordsDir).mkdirs();

        SaveShareRecordDialog saveRecordDialog = new SaveShareRecordDialog(this);
        // The last argument is false here and true in showSaveRecordDialogForOldRecord, which
        // distinguishes a fresh recording from an existing one.
        saveRecordDialog.setFileParams(
                tempFile,
                recordsDirectory,
                videoRecordsDir,
                suggestedName,
                mAudioPlayer.getLoadedPresetName(),
                coverImageBitmap,
                getString(R.string.app_share_description, "" +
                        "http://www.app.example/?utm_source=video_sharing&utm_medium=android&utm_term=video&utm_campaign=video_sharing"),
                getString(R.string.app_share_tag),
                info.getCoverImage(),
                false);
        mPanelsWorker.showCustomDialog(mMainContainer, saveRecordDialog);
    }

    /**
     * Opens the same save/share dialog for a recording that already exists on disk, using its file
     * name as the name and calling onDismissListener when it closes.
     */
    public void showSaveRecordDialogForOldRecord(String filePath, String presetId, OnAnyEventListener onDismissListener) {
        String recordsDirectory = mAudioPlayer.getRecordDirectoryPath();

        String videoRecordsDir = MemoryStorage.getSdCardPath() + "/" + getString(R.string.records_directory_video);
        File videoRecordsFile = new File(videoRecordsDir);
        videoRecordsFile.mkdirs();

        PresetsDataSet dataSet = PresetsDataSetProvider.getDataSetFromStoredPresetsConfig(this);
        assert dataSet != null;
        // An unknown preset id gives null; the dialog then uses the app's share tag as the name
        // and no cover image.
        PresetConfigInfo info = dataSet.getPresetConfigInfoById(presetId);

        Bitmap coverImageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_menu_cover_default);

        SaveShareRecordDialog saveRecordDialog = new SaveShareRecordDialog(this);
        saveRecordDialog.setOnDismissListener(onDismissListener);
        saveRecordDialog.setFileParams(
                new File(filePath),
                recordsDirectory,
                videoRecordsDir,
                MiscUtils.getFileNameWithoutExtension(new File(filePath).getName()),
                info != null ? info.getName() : getString(R.string.app_share_tag),
                coverImageBitmap,
                getString(R.string.app_share_description, "" +
                        "http://www.app.example/?utm_source=video_sharing&utm_medium=android&utm_term=video&utm_campaign=video_sharing"),
                getString(R.string.app_share_tag),
                info != null ? info.getCoverImage() : null,
                true);
        mPanelsWorker.showCustomDialog(mMainContainer, saveRecordDialog);
    }

    /**
     * Opens the name prompt for saving a project. A null suggestedName is replaced by a name
     * derived from the loaded preset. The input is validated by mOnInputProvidedListener before
     * onSaveClickListener is called.
     */
    public void showSaveProjectDialog(OnBooleanClickListener onSaveClickListener,
                                      OnBooleanClickListener onDontSaveClickListener,
                                      String suggestedName) {
        // The new dialog replaces any earlier reference, so hideSaveProjectDialog acts only on
        // this latest one.
        mSaveProjectDialog = new EnterTextDialog(this, getString(R.string.dialog_save_project_title),
                getString(R.string.dialog_name));
        if (suggestedName == null) {
            mSaveProjectDialog.setEditorText(ProjectsEditorUtils
                    .getSuggestedProjectFileName(mAudioPlayer.getLoadedPresetName()));

        } else {
            mSaveProjectDialog.setEditorText(suggestedName);
        }
        mSaveProjectDialog.setDialogParams(onSaveClickListener,
                onDontSaveClickListener,
                mOnInputProvidedListener,
                getString(R.string.dialog_save_project_title));
        mPanelsWorker.showCustomDialog(mMainContainer, mSaveProjectDialog);
    }

    /**
     * Closes the save-project dialog if it is still shown.
     */
    public void hideSaveProjectDialog() {
        // Dismisses the dialog only while it is still attached and is the dialog currently shown;
        // in every case the reference is cleared, so a later call does nothing.
        if (mSaveProjectDialog != null && mSaveProjectDialog.getParent() != null
                && mPanelsWorker.getCustomDialog() == mSaveProjectDialog) {
            mSaveProjectDialog.dismiss();
        }
        mSaveProjectDialog = null;
    }

    public VideoFeedWorker getVideoFeedWorker() {
        return mVideoFeedWorker;
    }

    /**
     * Back is handled in order: the open dialog, then the current fragment, then the system
     * default.
     */
    @Override
    public void onBackPressed() {

        // The dialog shown on top gets the back press first.
        AbstractCustomDialog dialog = mPanelsWorker.getCustomDialog();
        // A dialog that returns true has consumed the back press.
        if (dialog != null && dialog.onBackPressed()) {
            return;
        }

        // Fragment type 0 skips the fragment and goes straight to the default handling.
        if (mCurrentFragment != null && mCurrentFragmentType != 0) {
            // The fragment receives the previous type popped from the back stack and returns false
            // when it does not handle the press itself, which lets the system back run.
            if (mCurrentFragment.onBackPressed(popPreviousFragmentType()) == false) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }

    }

    /**
     * Appends the type at the end of the back stack and logs the whole stack, for example
     * "Fragment 5 returned to backstack: 1, 5, ".
     */
    public void returnFragmentToBackStack(int fragmentType) {
        mFragmentTypeBackstack.add(fragmentType);
        String message = "Fragment " + fragmentType + " returned to backstack: ";
        for (int i = 0; i < mFragmentTypeBackstack.size(); ++i) {
            message += String.valueOf(mFragmentTypeBackstack.get(i)) + ", ";
        }
        MiscUtils.log(message, false);
    }

    public void addPresetDownloadToQueue(PresetConfigInfo info) {
        mPresetsDownloadQueue.addDownload(info);
    }

    public void cancelPresetDownload(String presetId) {
        mPresetsDownloadQueue.cancelDownload(presetId);
    }

    /**
     * Type 1 always creates a new promo-code dialog. Type 2 reuses the save-project dialog kept by
     * showSaveProjectDialog when one exists, and otherwise creates a bare one. Any other type is
     * only logged.
     */
    public void showSelleBexDialog(int dialogType, String... params) {
        switch (dialogType) {
            case 1:
                mPanelsWorker.showCustomDialog(mMainContainer, new PromoCodeDialog(this));
                break;
            case 2:
                if (mSaveProjectDialog == null) {
                    mSaveProjectDialog = new EnterTextDialog(this, getString(R.string.dialog_save_project_title),
                            getString(R.string.dialog_name));
                }
                mPanelsWorker.showCustomDialog(mMainContainer, mSaveProjectDialog);
                break;
            default:
                MiscUtils.log("Wrong dialog type: " + dialogType, true);
        }
    }

    public void showDownloadingDialog(PresetConfigInfo info) {
        mPanelsWorker.showCustomDialog(mMainContainer, new DownloadingDialog(this, mPresetsDownloadQueue, info));
    }

    @Override
    public void showMessageDialog(String title, String message) {
        MessageDialog messageDialog = new MessageDialog(this);
        messageDialog.setMessage(title, message);
        mPanelsWorker.showCustomDialog(mMainContainer, messageDialog);
    }

    //    *********************************** SERVER INTERACTION ******************************

    public void logInButtonClick(boolean isAutoClick) {
        // Only analytics and navigation happen here.
        GoogleAnalyticsUtil.trackUserStartedToLogIn(MainActivity.this, isAutoClick);
        // Signing in happens on the account screen
        replaceFragment(3, false);
    }

    /**
     * Both calls hand the work to the coin task worker, which runs it asynchronously.
     */
    public void applyPromoCode(String promoCode) {
        mCoinTasksWorker.runApplyPromoCodeProcess(promoCode);
    }

    public void purchasePreset(String price, String presetId, String presetName) {
        mCoinTasksWorker.runSpendCoinsProcess(price, presetId, presetName);
    }

    // @param resetBranchPendingBonus resets the number of pending branch bonus coins
    @Override
    public void addCoinsOnServer(int numCoins, int isAdsRemoved, boolean isPromoCode,
                                 boolean resetBranchPendingBonus) {
        // Records the purchase as a pending, unconfirmed entry in preferences before the server
        // call starts, so hadLastAddCoinsOperationFailed reports it and addCoinsOnServerTryAgain
        // can send it again if the app stops or the call fails.
        SharedPreferences sp = getMainSharedPreferences();

        String userId = LocalUserData.getId();

        SharedPreferences.Editor editor = sp.edit();
        editor.putString("user_id_pending_inapp", userId);
        // The coin count and the ads flag are stored as strings.
        editor.putString("coins_pending_inapp", "" + numCoins);

        if (resetBranchPendingBonus) {
            editor.putInt("branch_bonus_coins_pending", 0);
        }

        // The transaction id is the current time in milliseconds, with "_promo" added for promo
        // codes, for example "1700000000000_promo".
        String transactionId = "" + System.currentTimeMillis();
        if (isPromoCode) {
            transactionId += "_promo";
        }

        editor.putString("purchase_id_pending_inapp", transactionId);
        editor.putString("is_ads_removed_pending_inapp",
                "" + isAdsRemoved);

        //Mark operation as not confirmed yet
        editor.putBoolean("confirmed_pending_inapp", false);

        // commit() writes synchronously, so the pending entry is on disk before the async task
        // reads it.
        editor.commit();
        MiscUtils.log("Added pending operation to SP. UserID = "
                + userId + ", coins: " + numCoins, false);

        //Run async AddCoins task
        mCoinTasksWorker.runAddCoinsProcess();
    }

    //Run add coins task again in case of error
    public void addCoinsOnServerTryAgain() {
        // Runs the same task again, which reads the pending entry already stored in preferences.
        MiscUtils.log("Retrying register last inapp on the server after error", false);
        mCoinTasksWorker.runAddCoinsProcess();
    }

    //Run add earned coins process again in case of error
    public void addEarnedCoinsOnServerOrRetry() {
        MiscUtils.log("Trying to register last earned coins on the server after error", false);
        mCoinTasksWorker.runAddEarnedCoinsProcess();
    }

    /**
     * A nonzero reward amount left in the rewarded-video preferences counts as an earned-coins
     * operation still pending.
     */
    public boolean hadLastAddEarnedCoinsOperationFailed() {
        SharedPreferences prefs =getApplicationContext().
                getSharedPreferences("rewardedVideoValues",
                        android.content.Context.MODE_PRIVATE);
        int amount = prefs.getInt("rewardedCoinsAmount", 0);
        return amount == 0 ? false : true;
    }

    /**
     * A missing entry defaults to confirmed, so only an entry written by addCoinsOnServer and not
     * yet confirmed counts as a failure, along with a failure the worker reports itself.
     */
    @Override
    public boolean hadLastAddCoinsOperationFailed() {
        SharedPreferences sp = getMainSharedPreferences();
        boolean isConfirmed = sp.
                getBoolean("confirmed_pending_inapp", true);
        MiscUtils.log("Reading pending operation from SP. isConfirmed = " + isConfirmed, false);
        return mCoinTasksWorker.hasLastAddCoinsOperationFailed() || !isConfirmed;
    }

    public boolean isUserLoginTaskInProcess() {
        return mFirebaseLoginWorker.isLoginTaskInProgress();
    }

    public boolean isPresetsUpdateTaskInProgress() {
        return mPresetsListWorker.isUpdateInProgress();
    }

    public boolean isVideoFeedUpdateTaskInProgress() {
        return mVideoFeedWorker.isUpdateInProgress();
    }

    public ArrayList<VideoFeedInfo> getVideoFeedInfo() {
        return mVideoFeedWorker.getVideoFeedInfo();
    }

    public boolean isCoinsPurchaseTaskInProcess() {
        return mCoinTasksWorker.isCoinsTaskInProcess();
    }

    /**
     * True while either a login or a coin task is running.
     */
    public boolean isServerWorkerTaskInProgress() {
        return mFirebaseLoginWorker.isLoginTaskInProgress() || mCoinTasksWorker.isCoinsTaskInProcess();
    }

    /**
     * Sets the local flag first, then signs out of the account service.
     */
    public void logOutFromAccountFragment() {
        softLogout();
        mFirebaseLoginWorker.signOut();

        // The account screen shown then switches back to its sign-in state
        getCurrentFragment().onUserLoggedOut();
    }

    public boolean hadLastLoginOperationFailed() {
        return mFirebaseLoginWorker.didLastLoginOperationFailed();
    }

    /**
     * Marks the user as logged out locally; isSoftLogout then returns true until the flag is
     * cleared.
     */
    public void softLogout() {
        SharedPreferences sp = getMainSharedPreferences();
        SharedPreferences.Editor editor = sp.edit();

        editor.putBoolean("soft_logout_flag", true);
        editor.commit();

        GoogleAnalyticsUtil.trackUserLoggedOut(mApp.getContext());
    }

    /**
     * Only the stored value 1 means ads are removed; 0, the default, and any other value mean they
     * are not.
     */
    public boolean isAdsRemoved() {
        SharedPreferences sp = getMainSharedPreferences();
        int userAds = sp.getInt("user_noads", 0);
        return (userAds == 1);
    }

    /**
     * Adds the id to the semicolon-separated list of visited presets, for example "3;7;" becomes
     * "3;7;12;". An id already present returns at once without writing.
     */
    @Override
    public void markPresetVisited(String presetId) {

        SharedPreferences sp = getMainSharedPreferences();

        String visitedPresets;

        // The in-memory copy takes precedence over preferences once it is set, so preferences are
        // read only until the first write.
        if (mVisitedPresetsString != null) {
            visitedPresets = mVisitedPresetsString;
        } else {
            visitedPresets = sp.getString("user_checked_presets", "");
        }

        String[] presetsArray = visitedPresets.split(";");

        for (String preset : presetsArray) {
            if (preset.equals(presetId)) {
                return;
            }
        }

        SharedPreferences.Editor editor = sp.edit();
        visitedPresets += presetId + ";";
        editor.putString("user_checked_presets", visitedPresets);
        editor.commit();

        // The cache and the new-presets label on the pads screen are updated only after the new
        // list is committed.
        mVisitedPresetsString = visitedPresets;
        if (getPadsScreen() != null) {
            getPadsScreen().updateTopMenuNewPresetsLabel(getNewPresetsCount());
        }
    }

    /**
     * Searches the same semicolon list that markPresetVisited writes, using the cache when it is
     * set.
     */
    public boolean isPresetVisited(String presetId) {

        //Preset shown by default must not be marked as "new"
        if (!presetId.equals("1")) {
            // Preset "1" always counts as visited, so it never shows as new.
            String visitedPresets;

            if (mVisitedPresetsString != null) {
                visitedPresets = mVisitedPresetsString;
            } else {
                SharedPreferences sp = getMainSharedPreferences();
                visitedPresets = sp.getString("user_checked_presets", "");

            }

            String[] presetsArray = visitedPresets.split(";");

            for (String preset : presetsArray) {
                if (preset.equals(presetId)) {
                    return true;
                }
            }
            return false;
        }

        return true;
    }

    /**
     * Counts the presets in the stored config and subtracts the number of entries in the visited
     * list; for example, 20 presets and "3;7;" give 18.
     */
    public int getNewPresetsCount() {

        PresetsDataSet dataSet = PresetsDataSetProvider
                .getDataSetFromStoredPresetsConfig(this);
        int count = dataSet.getPresetCount();

        String visitedPresets;

        if (mVisitedPresetsString != null) {
            visitedPresets = mVisitedPresetsString;
        } else {
            SharedPreferences sp = getMainSharedPreferences();
            visitedPresets = sp.getString("user_checked_presets", "");
        }

        String[] presetsArray = visitedPresets.split(";");

        return count - presetsArray.length;
    }


    public String getCoinsItemPrice(String inappId) {
        return null;
    }


    public boolean isBillingAvailable() {
        return false;
    }

    public void purchaseCoins(String productId) {

    }

    public boolean isBillingWorkerInitializationCompleted() {
        return false;
    }


    public void crashlyticsSetBool(String tag, boolean value) {

    }

    public void crashlyticsSetString(String tag, String value) {

    }


    /**
     * Drives the drawable's parameter from 0 to 1 over the animation; the animation is skipped
     * when BUILD_VERSION is 1.
     */
    public void animateHamburgerToArrow(final View button, final DrawerArrowDrawable drawerArrowDrawable) {
        if (VersionConfig.BUILD_VERSION != 1) {
            Animation animation = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    drawerArrowDrawable.setParameter(interpolatedTime);
                }
            };
            animation.setDuration((long) (float) Constants.LDP_HAMBURGER_ANIM_DURATION);
            // Clears any running animation on the button first, so two animations do not drive the
            // drawable at the same time.
            button.clearAnimation();
            button.setAnimation(animation);
            animation.start();
        }
    }

    /**
     * Reverse of animateHamburgerToArrow on the pads screen's own button: the parameter goes from
     * 1 back to 0.
     */
    public void animateArrowToHamburger() {
        if (VersionConfig.BUILD_VERSION != 1) {
            Animation animation = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    mPadsScreen.getDrawerArrowDrawable().setParameter(1.0f - interpolatedTime);
                }
            };
            animation.setDuration((long) (float) Constants.LDP_HAMBURGER_ANIM_DURATION);
            mPadsScreen.getHamburgerMenuButton().clearAnimation();
            mPadsScreen.getHamburgerMenuButton().setAnimation(animation);
            animation.start();
        }
    }

    /**
     * Mixes each ARGB channel linearly, from color1 at percent 0 to color2 at percent 1. For
     * example, with red channels 200 and 100 at percent 0.5, the result is (int)(100 + 50) = 150.
     */
    public int blendColor(int color1, int color2, float percent){

        float r1 = Color.red(color1);
        float g1 = Color.green(color1);
        float b1 = Color.blue(color1);
        float a1 = Color.alpha(color1);

        float r2 = Color.red(color2);
        float g2 = Color.green(color2);
        float b2 = Color.blue(color2);
        float a2 = Color.alpha(color2);

        int color = Color.argb((int)(a1 * (1 - percent) + a2 * percent),
                (int)(r1 * (1 - percent) + r2 * percent),
                (int)(g1 * (1 - percent) + g2 * percent),
                (int)(b1 * (1 - percent) + b2 * percent));

        return color;
    }

    /**
     * Copies the fixed mix directory into the projects directory under the first free name
     * "<mediaName> edition <n>", writes a config with that name, and opens it as a custom preset.
     */
    public void copyMixPresetDirToProjectsDir(String mediaName) {
        int counter = 1;
        // The trailing space in the prefix gives names such as "Song edition 1"; if that folder
        // exists, the loop tries "Song edition 2", and so on.
        String projectName = mediaName + " edition ";
        String suggestedName = projectName + counter;

        File outFile = new File(mProjectsDir + "/" + suggestedName);

        while (outFile.exists()) {
            ++counter;
            suggestedName = projectName + counter;
            outFile = new File(mProjectsDir + "/" + suggestedName);
        }

        // A copy failure only shows a toast; the steps below still run.
        try {
            FileSystemUtils.copyDir(new File(MIX_AUTOCUT_DIR_PATH_TEST), outFile);
        } catch (IOException e) {
            ToastFactory.makeText(this, "Failed to copy directory with new preset to app's presets directory.", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }

        //Give the debug project config the new project name
        try {
            // The config template comes from the app's assets; only its "name" field is replaced
            // before it is written into the new project folder.
            JSONObject config = new JSONObject(FileSystemUtils.readFileFromAssets(this, "debugProjectConfig.json"));
            config.put("name", suggestedName);
            FileSystemUtils.writeStringAsFile(mProjectsDir + "/" + suggestedName + "/" + Constants.LDP_CUSTOM_PRESET_CONFIG_INFO_FILENAME, config.toString());
        } catch (JSONException e) {
            ToastFactory.makeText(this, "Failed to copy " + Constants.LDP_CUSTOM_PRESET_CONFIG_INFO_FILENAME + " from assets to app's presets directory.", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }

        // Opened by absolute path, so the project loads from the new folder.
        NewOpenPresetListAdapter.loadCustomPreset(this, outFile.getAbsolutePath(), false);

    }

    /**
     * Stores the callback; it replaces any callback registered before.
     */
    public void registerCallbackForIdolMusicFilePicker(OnAnyEventListener callback) {
        mIdolFilePickerCallback = callback;
    }

    public PadsScreenInterface getPadsScreen() {
        return mPadsScreen;
    }

    // Directory of the user's presets (the older screens' name for getCustomPresetsDir)
    public String getProjectsDir() {
        return mProjectsDir;
    }

    /**
     * Only the soft-logout flag in preferences, without looking at the stored user.
     */
    public boolean isSoftLogoutPrefsFlagOnly() {
        // Defaults to false when the flag was never written.
        return getMainSharedPreferences().getBoolean("soft_logout_flag", false);
    }

    /**
     * True when no user counts as signed in: after a soft logout, or when no user data is stored.
     */
    public boolean isSoftLogout() {
        // True when either source says the user is signed out.
        return isSoftLogoutPrefsFlagOnly() || !haveUserBeenLoggedIn();
    }

    /**
     * True when the signed-in user's subscription, as the subscriptions repository last stored it, is active.
     */
    public boolean haveActiveSubscription() {
        // A soft-logged-out user never counts as subscribed, even if the repository still holds a
        // subscription.
        if (isSoftLogout()) {
            return false;
        }
        return ((MainApplication) getApplication()).getSubscriptionsRepository().getActiveSubscription() != null;
    }

    /**
     * A preset may be opened when it is free, purchased, unlocked by a Batch bonus or covered by an
     * active subscription.
     */
    public boolean isPresetAccessGranted(PresetConfigInfo info) {
        // An empty paid-preset id or an empty price means the preset is free.
        if (info.getPaidPresetId().equals("") || info.getPrice().equals("")) {
            return true;
        }
        // Checked in order: purchase, then unlock bonus, then subscription; the first match grants
        // access.
        return PresetsDataSet.isPresetPurchased(this, info)
                || BatchHelper.isPresetUnlockedByBatchBonus(this, info.getPaidPresetId())
                || haveActiveSubscription();
    }

    public ShareCustomPresetWorker getShareCustomPresetWorker() {
        if (mShareCustomPresetWorker == null) {
            // Built once with the application context and shared by every later caller.
            mShareCustomPresetWorker = new ShareCustomPresetWorker(getApplicationContext());
        }
        return mShareCustomPresetWorker;
    }

    /**
     * Tells whether a running custom preset upload blocks an action; returns true when it does.
     * @param presetName preset the action concerns ("" for none)
     * @param onlyForThisPreset block only while this very preset is being uploaded (edit, rename, delete)
     * @param showShareProgress when blocked, open the upload progress screen
     * @param showMessage when blocked, say so in a toast
     */
    public boolean checkPresetShareState(String presetName, boolean onlyForThisPreset,
                                         boolean showShareProgress, boolean showMessage) {
        ShareCustomPresetWorker worker = getShareCustomPresetWorker();
        // An idle worker never blocks anything, whatever the other arguments are.
        if (worker.isIdle()) {
            return false;
        }
        if (onlyForThisPreset) {
            String uploadedPresetDirectory = worker.getPresetDirectory();
            // Compares the last path segment of the uploading directory with presetName. For
            // example, an upload of ".../My Beat" blocks "My Beat" but not "Other". A null on
            // either side does not block.
            if (uploadedPresetDirectory == null || presetName == null
                    || !new File(uploadedPresetDirectory).getName().equals(presetName)) {
                return false;
            }
        }
        // Both side effects happen only on the blocking path, and they happen before the method
        // returns true.
        if (showShareProgress) {
            replaceFragment(17, false);
        }
        if (showMessage) {
            ToastFactory.makeText(this, getString(R.string.share_custom_preset_uploading_description),
                    Toast.LENGTH_LONG).show();
        }
        return true;
    }

    /**
     * Each of these menu calls does nothing while the main menu fragment is not set;
     * isMainMenuAppBarExpanded then returns false.
     */
    public void expandAppbarInMainMenu(boolean expand) {
        if (mNewMenuFragment != null) {
            mNewMenuFragment.expandAppbarInMainMenu(expand);
        }
    }

    public boolean isMainMenuAppBarExpanded() {
        return mNewMenuFragment != null && mNewMenuFragment.isAppbarFullyExpanded();
    }

    public void selectMyPresetsTab() {
        if (mNewMenuFragment != null) {
            mNewMenuFragment.selectMyPresetsTab();
        }
    }

    public void showOverlayMessage(String message) {
        mPanelsWorker.showOverlayMessage(mMainContainer, message);
    }

    /**
     * Shows scene A (true) or B (false) of the pads screen.
     */
    public void switchToScene(boolean isSceneA) {
        // Nothing happens when the top menu view is not in the current layout.
        TopMenuView topMenuView = (TopMenuView) findViewById(R.id.top_menu_view);
        if (topMenuView != null) {
            topMenuView.switchToScene(isSceneA);
        }
    }

    /**
     * Same as the three-argument form, without forcing a full reload.
     */
    public void reloadPresetConfig(boolean reloadSoundsChangedByEditor, boolean applyConfig) {
        reloadPresetConfig(reloadSoundsChangedByEditor, applyConfig, false);
    }

    /**
     * Reads again the config of the preset that is open (the last opened custom preset, else the last
     * opened preset), after the pads editor or a rename changed it on disk.
     * @param reloadSoundsChangedByEditor load the preset again when the editor replaced sounds in the player or
     *                                    left it holding another preset (a new one given up)
     * @param applyConfig hand the config to the player and the pads screen without loading sounds
     * @param reloadPreset load the preset again with all its sounds
     */
    public void reloadPresetConfig(boolean reloadSoundsChangedByEditor, boolean applyConfig, boolean reloadPreset) {
        PresetsDataSet dataSet = PresetsDataSetProvider.getDataSetFromStoredPresetsConfig(this);
        // A stored custom project config is used only when it loaded successfully; otherwise the
        // preset is looked up by mLastOpenedPresetId in the stored data set.
        PresetConfigInfo info = InitialPresetDataProvider.getLastOpenedProjectConfig(this);
        if (info != null && info.isLoadedSuccessfully()) {
            mCurrentCustomPresetConfigInfo = info;
        } else {
            mCurrentCustomPresetConfigInfo = null;
            info = dataSet != null ? dataSet.getPresetConfigInfoById(mLastOpenedPresetId) : null;
        }
        // With neither config available, the error is logged and nothing is changed.
        if (info == null) {
            MiscUtils.log("reloadPresetConfig: no config of the open preset", true);
            return;
        }

        // The cast assumes the audio player wraps a SoundPoolPadsPlayer; without an audio player
        // the result is null, which forces a full load below.
        SoundPoolPadsPlayer player = mAudioPlayer != null ? (SoundPoolPadsPlayer) mAudioPlayer.getAudioPlayerInstance() : null;

        // A full load happens when it is asked for, when there is no player, or when the editor
        // changed sounds or left the player holding a preset of another name. Otherwise
        // applyConfig only pushes the new config to the existing player and the pads screen.
        if (reloadPreset || player == null
                || (reloadSoundsChangedByEditor && (player.isSoundChangedByEditor()
                        || !info.getName().equals(player.getPresetConfigInfo().getName())))) {
            loadSoundPoolPlayerPresetAsync(info, dataSet, (Runnable) null, false, false);
        } else if (applyConfig) {
            // Updates the config in place without reloading sounds; the pads screen is then
            // refreshed through the same onPresetLoaded path that a full load uses.
            player.setPresetConfigs(info, new PresetConfig(info), false);
            if (mPadsScreen != null) {
                mPadsScreen.onPresetLoaded(player, mStartRecordRunnable, mStopRecordRunnable);
            }
        }
    }
}
